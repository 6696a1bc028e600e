/*
 * Opens the Audio279816 screen through ScreenHost before each test and checks three things: it
 * does not start playing by itself, tapping row 1 plays that tone and shows its title, and the
 * track-info dialog for row 0 shows that tone's title and description.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio279816 where its code differs from Audio279814's, driven as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio279816Test {
    private ScreenHost host;
    private Audio279816 screen;

    @Before
    public void openFromHome() throws Exception {
        host = new ScreenHost();
        screen = host.openFromHome(Audio279816.class).get();
    }

    @Test
    public void opensFromHomeWithoutStartingAndPlaysATappedTone() throws Exception {
        // The not-playing check comes after host.run(), so it holds once the host's queued work
        // has run, not only at the moment the screen opens.
        host.run();
        assertFalse(host.player.isPlaying());
        // The title is checked in two places, the player's current item and the screen's
        // track_title view.
        ScreenHost.row(screen, 1).performClick();
        host.waitUntilPlaying();
        assertEquals("Wake Up", host.player.getCurrentItem().title);
        assertEquals("Wake Up", ((TextView) screen.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void trackInfoOfAToneGoesThroughTheScreensHelpers() throws Exception {
        assertEquals("Alarm Bell", ScreenHost.longPress(screen, 0).getHeaderTitle());
        Dialog dialog = host.trackInfo(screen, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Alarm Bell", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("A fast two-note bell.", ((TextView) dialog.findViewById(R.id.description_text)).getText());
        // Once the dialog is showing, the screen's pending track-info item is expected to have
        // been cleared to null.
        assertEquals(null, screen.pendingTrackInfoItem);
    }
}
