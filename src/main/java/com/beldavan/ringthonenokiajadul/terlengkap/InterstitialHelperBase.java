/*
 * Base class for interstitial ad helpers that runs a caller's action at a point set by the display
 * mode each subclass reports from getState. show stores the action, calls the subclass's tryShow,
 * and then either runs the action at once or leaves it for onAdFailed or onAdDismissed, which
 * subclasses call from their ad callbacks. Each place that finishes an ad reports to
 * AdManager.onInterstitialFinished. Separately, one static broadcast receiver listens for playback
 * state changes and stores the paused item in currentItem when awaitingCurrentItem is set.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * Held statically so a single receiver is shared by the whole process, whichever helper or
     * context registered it.
     */
    private static AudioServiceReceiver stateReceiver;

    private Runnable pendingAction;
    boolean ready = true;

    /**
     * Static state shared across helpers and with the receiver below; the receiver writes
     * currentItem and clears awaitingCurrentItem.
     */
    static Context appContext;
    static boolean awaitingCurrentItem;
    static AudioItem currentItem;
    static boolean hasPendingItem;

    /**
     * A second call while a receiver exists does nothing, so repeated registration from several
     * screens cannot stack receivers.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            // Cleared even when unregistering throws, so a later registerReceiver always creates a
            // new receiver.
            stateReceiver = null;
        }
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract int getState();

    protected abstract boolean isReady();


    protected abstract void load();

    protected void onAdShown() {
        /* EMPTY */
    }

    /**
     * Example: in ON_FAILURE mode, a tryShow that returns false runs the action here; one that
     * returns true leaves it pending until onAdFailed. A dismissed ad in that mode finishes
     * without running the action.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == AdDisplayMode.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        boolean result = tryShow(activity);
        // A failed show or AFTER_SHOW mode runs the action right away; other modes wait for
        // onAdFailed or onAdDismissed. BEFORE_SHOW has already reported its finish.
        if ((!result && getState() != AdDisplayMode.BEFORE_SHOW) || getState() == AdDisplayMode.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return result;
    }

    protected abstract boolean tryShow(Activity activity);

    /**
     * Clearing the field after running it means each stored action runs at most once, however many
     * callbacks arrive.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected final void onAdFailed() {
        if (getState() == AdDisplayMode.ON_FAILURE || getState() == AdDisplayMode.ON_FAILURE_OR_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onAdDismissed() {
        if (getState() == AdDisplayMode.ON_FAILURE_OR_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.STATE");
                // valueOf throws if the extra is absent or names no PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Paused:
                        // Wait for paused event in order to retrieve the current item
                        if (awaitingCurrentItem) {
                            // Only the first pause after awaitingCurrentItem is set is stored;
                            // later pauses leave currentItem unchanged until the flag is set
                            // again.
                            currentItem = intent.getParcelableExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
