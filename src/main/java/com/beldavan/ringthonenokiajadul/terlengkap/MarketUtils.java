package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. Whether this build is for the Amazon store, and a store override (a URI
 * prefix that the app's id is appended to), are settings of the app, off by default.
 */
final class MarketUtils {
    static boolean amazonStore = false;
    static String storeOverride = "";

    private MarketUtils() {
    }

    static boolean isAmazonStore() {
        return amazonStore;
    }

    static boolean hasStoreOverride() {
        return storeOverride != null && storeOverride.length() > 0;
    }

    /**
     * Amazon's form of a "details?id=..." link, or "" for any other link.
     */
    static String getAmazonAppId(String link) {
        String id = getAppId(link);
        return id != null ? "android?p=" + id : "";
    }

    /**
     * The override prefix followed by the link's app id, or this app's package when the link
     * names none.
     */
    static String getStoreOverrideUri(Context context, String link) {
        String id = getAppId(link);
        return storeOverride + (id != null ? id : context.getPackageName());
    }

    private static String getAppId(String link) {
        if (link == null || !link.startsWith("details?id=")) {
            return null;
        }
        String id = link.substring("details?id=".length());
        int end = id.indexOf('&');
        return end >= 0 ? id.substring(0, end) : id;
    }

    /**
     * Views uri, or fallbackUri when nothing on the device handles uri.
     */
    static void openLink(Context context, String uri, String fallbackUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
