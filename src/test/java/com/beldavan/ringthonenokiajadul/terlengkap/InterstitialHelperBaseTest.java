/*
 * Tests InterstitialHelperBase through a subclass whose hooks all report ready, and whose mode and
 * tryShow result are set at construction. One test counts how many times the show action runs for
 * each display mode under given failure and dismiss callbacks. The other sends a Paused
 * STATE_CHANGED broadcast to the helper's static receiver and checks that the item it carries
 * becomes the helper's currentItem.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /** An interstitial whose show succeeds or fails as told. */
    static class TestInterstitial extends InterstitialHelperBase {
        /**
         * Returned by getState as the display mode the base class acts on.
         */
        final int mode;
        final boolean shows;

        TestInterstitial(int mode, boolean shows) {
            this.mode = mode;
            this.shows = shows;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        @Override
        protected int getState() {
            return mode;
        }

        @Override
        protected boolean isReady() {
            return true;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean tryShow(Activity activity) {
            return shows;
        }
    }

    /**
     * A one-element array so the anonymous Runnable can count its runs.
     */
    private final int[] runs = new int[1];
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs[0]++;
        }
    };

    /**
     * Resets the count, calls show with a null activity, then calls onAdFailed and onAdDismissed
     * if asked, in that order, and returns how many times the action ran.
     */
    private int runsAfter(int mode, boolean shows, boolean fails, boolean dismissed) {
        runs[0] = 0;
        TestInterstitial interstitial = new TestInterstitial(mode, shows);
        interstitial.show(null, action);
        if (fails) {
            interstitial.onAdFailed();
        }
        if (dismissed) {
            interstitial.onAdDismissed();
        }
        return runs[0];
    }

    @Test
    public void theActionRunsOnceAtTheMomentItsModeSets() {
        // BEFORE_SHOW runs once even when the show fails and is dismissed. AFTER_SHOW runs once
        // after a shown ad is dismissed. ON_FAILURE never runs for a clean show and dismiss, runs
        // once (not twice) when a failure is followed by a dismiss, and runs once when tryShow
        // fails. ON_FAILURE_OR_DISMISS runs once on a dismiss alone.
        assertEquals(1, runsAfter(AdDisplayMode.BEFORE_SHOW, false, true, true));
        assertEquals(1, runsAfter(AdDisplayMode.AFTER_SHOW, true, false, true));
        assertEquals(0, runsAfter(AdDisplayMode.ON_FAILURE, true, false, true));
        assertEquals(1, runsAfter(AdDisplayMode.ON_FAILURE, true, true, true));
        assertEquals(1, runsAfter(AdDisplayMode.ON_FAILURE, false, true, false));
        assertEquals(1, runsAfter(AdDisplayMode.ON_FAILURE_OR_DISMISS, true, false, true));
    }

    @Test
    public void thePlayersPauseHandsOverTheCurrentItem() {
        Application app = RuntimeEnvironment.getApplication();
        AudioItem item = new Playlist.PlaylistExpander("Audio279814/test", "test")
                .expand(new String[]{"nokia_tune.wav"}, new String[]{"Nokia Tune"}, new String[]{""}, new String[]{"asset"})
                .build().getItem(0);
        // The receiver is registered before the flag is raised and the broadcast is sent. The idle
        // delivers the broadcast before the receiver is removed.
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.awaitingCurrentItem = true;

        app.sendBroadcast(new Intent("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.STATE", AudioService.PlaybackState.Paused.name())
                .putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.CURRENT_ITEM", item));
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialHelperBase.unregisterReceiver(app);

        assertTrue(item.isSameTrack(InterstitialHelperBase.currentItem));
    }
}
