package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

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
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.player.isPlaying();
            }
        });
        assertEquals("Low Tone", host.player.getCurrentItem().title);
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertEquals("High Tone", host.player.getCurrentItem().title);
        assertEquals("High Tone", ((TextView) screen.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void trackInfoOfAToneGoesThroughTheScreensHelpers() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenHost.row(screen, 0).createContextMenu(menu);
        assertEquals("Low Tone", menu.getHeaderTitle());
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("A low four-note run.", ((TextView) dialog.findViewById(R.id.description_text)).getText());
        assertEquals(null, screen.pendingTrackInfoItem);
    }
}
