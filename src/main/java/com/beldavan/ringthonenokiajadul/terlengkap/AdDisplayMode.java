package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * When InterstitialHelperBase runs its caller's action, relative to the interstitial.
 */
final class AdDisplayMode {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_FAILURE = 2;
    static final int ON_FAILURE_OR_DISMISS = 3;
}
