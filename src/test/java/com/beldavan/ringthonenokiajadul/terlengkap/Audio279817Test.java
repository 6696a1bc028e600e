package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio279817 where its code differs from Audio279814's, driven as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio279817Test {
    private ScreenHost host;
    private Audio279817 screen;

    @Before
    public void openFromHome() throws Exception {
        host = new ScreenHost();
        screen = host.openFromHome(Audio279817.class).get();
    }

    @Test
    public void opensFromHomePlaysTheFirstToneThenATappedOne() throws Exception {
        host.waitUntilPlaying();
        assertEquals("Low Tone", host.player.getCurrentItem().title);
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertEquals("High Tone", host.player.getCurrentItem().title);
        assertEquals("High Tone", ((TextView) screen.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void trackInfoOfAToneGoesThroughTheScreensHelpers() throws Exception {
        assertEquals("Low Tone", ScreenHost.longPress(screen, 0).getHeaderTitle());
        Dialog dialog = host.trackInfo(screen, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Low Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("A low four-note run.", ((TextView) dialog.findViewById(R.id.description_text)).getText());
        assertEquals(null, screen.pendingTrackInfoItem);
    }
}
