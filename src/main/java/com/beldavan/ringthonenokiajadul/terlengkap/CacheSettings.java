package com.beldavan.ringthonenokiajadul.terlengkap;

import android.os.Environment;

/**
 * The download cache's settings: whether tracks are cached at all (and the storage that holds the
 * cache is there), and whether queued downloads start by themselves.
 */
final class CacheSettings {
    static boolean cacheEnabled = true;
    static boolean autoDownload = false;

    private CacheSettings() {
    }

    static boolean isStorageAvailable() {
        return cacheEnabled && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isAutoDownload() {
        return autoDownload;
    }
}
