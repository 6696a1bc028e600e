package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Audio279814 driven as a user drives it, from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio279814Test {
    private ScreenHost host;
    private Audio279814 screen;

    @Before
    public void openFromHome() throws Exception {
        host = new ScreenHost();
        screen = host.openFromHome(Audio279814.class).get();
    }

    @Test
    public void opensWithItsListAndPlaysTheFirstTone() throws Exception {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio279814_activity_title), toolbar.getTitle());
        assertEquals("Nokia Tune", ((TextView) ScreenHost.row(screen, 0).findViewById(R.id.row_title)).getText());
        assertEquals("http://localhost:8642/tones/14_2.wav", host.player.getPlaylist().getUri(4));
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.player.isPlaying();
            }
        });
        assertEquals("Nokia Tune", host.player.getCurrentItem().title);
        assertTrue(screen.findViewById(R.id.pause).isShown());
    }
}
