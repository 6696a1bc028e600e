/*
 * Checks Audio279815 where it differs from Audio279814, using the same ScreenHost harness: the
 * first tone playing, tapping rows, the time blinking only while paused, track info for a tone
 * without tags, and reopening. Every test starts from the home screen with SMS Tune already
 * playing.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Audio279815 where its code differs from Audio279814's, driven as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio279815Test {
    private ScreenHost host;
    private ActivityController<Audio279815> controller;
    private Audio279815 screen;

    @Before
    public void openFromHome() throws Exception {
        host = new ScreenHost();
        controller = host.openFromHome(Audio279815.class);
        screen = controller.get();
        host.waitUntilPlaying();
    }

    @Test
    public void opensFromHomeAndPlaysATappedTone() throws Exception {
        assertEquals("SMS Tune", host.player.getCurrentItem().title);
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Beep Once", host.player.getCurrentItem().title);
        assertEquals("Beep Once", ((TextView) screen.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void aFreshScreenWhoseListComesBeforeThePlayerLeavesTheToneOn() throws Exception {
        ScreenHost.row(screen, 1).performClick();
        host.run();
        // Reopening with the list loaded before the player connects must keep Beep Once, the tone
        // tapped before, instead of starting over at the first row.
        host.reopenWithTheListBeforeThePlayer(controller, Audio279815.class);
        assertEquals("Beep Once", host.player.getCurrentItem().title);
    }

    @Test
    public void theTimeBlinksWhilePausedOnly() throws Exception {
        View time = screen.findViewById(R.id.time_current);
        // While playing, a full second of idling leaves the time visible, so blinking happens only
        // while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        // Two readings 500 ms apart differ, so the time toggles while paused; pressing play makes
        // it steady and visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoOfAToneWithoutTagsTellsSoThenShowsWhatTheListHas() throws Exception {
        // A tone without tags gets the toast that media info is unavailable. The dialog still
        // shows the title and description the list holds.
        Dialog dialog = host.trackInfo(screen, 0);
        assertEquals(screen.getString(R.string.unable_to_get_media_info), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("SMS Tune", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("The message tone in Morse: S M S.", ((TextView) dialog.findViewById(R.id.description_text)).getText());
    }

    @Test
    public void turningTheScreenWhileTrackInfoLoadsStillShowsIt() throws Exception {
        // Group 6 starts the track info load, and the screen is recreated before the load can
        // finish.
        screen.onContextItemSelected(ScreenHost.entry(ScreenHost.longPress(screen, 0), 6));
        controller.recreate();
        // Android shows and prepares the saved progress dialog again; Robolectric keeps no
        // managed dialogs across a recreate, so the test does it.
        controller.get().showDialog(3);
        // After the recreate, the info dialog still shows the tone that was asked for.
        assertEquals("SMS Tune", ((TextView) host.infoDialog().findViewById(R.id.title_text)).getText());
    }
}
