// Stand-in for the ad service, which is not rebuilt: it shows no ads and only takes the calls the
// app makes.
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void init(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onInterstitialFinished() {
    }
}
