/*
 * Opens the Audio279817 screen through ScreenHost and keeps its controller. One test checks that
 * the first tone plays with no tap and that a tapped row replaces it. Another checks that the
 * chosen tone is still current when the screen is rebuilt with its list ready before the player. A
 * third checks the track-info dialog for row 0.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio279817 where its code differs from Audio279814's, driven as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio279817Test {
    private ScreenHost host;
    /**
     * Kept as a field because reopenWithTheListBeforeThePlayer needs the controller of the screen
     * that is already open.
     */
    private ActivityController<Audio279817> controller;
    private Audio279817 screen;

    @Before
    public void openFromHome() throws Exception {
        host = new ScreenHost();
        controller = host.openFromHome(Audio279817.class);
        screen = controller.get();
    }

    @Test
    public void opensFromHomePlaysTheFirstToneThenATappedOne() throws Exception {
        // No tap comes before this wait, so reaching the playing state and "Low Tone" shows that
        // this screen starts playback itself, unlike Audio279816.
        host.waitUntilPlaying();
        assertEquals("Low Tone", host.player.getCurrentItem().title);
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertEquals("High Tone", host.player.getCurrentItem().title);
        assertEquals("High Tone", ((TextView) screen.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void aFreshScreenWhoseListComesBeforeThePlayerLeavesTheToneOn() throws Exception {
        host.waitUntilPlaying();
        ScreenHost.row(screen, 1).performClick();
        host.run();
        // The tone on row 1 is chosen before the reopen. After it, that tone must still be the
        // player's current item rather than the list's first tone.
        host.reopenWithTheListBeforeThePlayer(controller, Audio279817.class);
        assertEquals("High Tone", host.player.getCurrentItem().title);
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
