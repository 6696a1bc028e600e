package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Context;

/**
 * The label a screen names itself by where nothing better is at hand, such as a share text with
 * no track: by default the app's name.
 */
final class LabelResolver {
    private LabelResolver() {
    }

    static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
