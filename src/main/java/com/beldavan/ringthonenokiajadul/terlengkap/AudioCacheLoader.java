/*
 * Loads a cache map on the IntentService's worker thread. Each intent names a file; the file is
 * read whole into memory, parsed as JSON into an AudioCacheMap and sent back in a broadcast. The
 * broadcast always carries the requested FILENAME, so a receiver can tell which cache the answer
 * belongs to.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a download cache's map from a file in the app's files (extra FILENAME) and broadcasts it
 * with LOADED, or ERROR. A cache file that does not exist yet is an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Same prefix as in AudioCacheSaver, so the FILENAME and AUDIO_CACHE extra keys match between
     * the two services.
     */
    private static final String EXTRA = "com.beldavan.ringthonenokiajadul.terlengkap.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Starts as the error broadcast and is replaced only after a completed read. A missing
        // FILENAME, an IOException or a JSONException therefore all end in ERROR.
        Intent result = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheLoader.broadcast.ERROR");
        if (filename != null) {
            File file = getFileStreamPath(filename);
            try {
                AudioCacheMap cache = new AudioCacheMap();
                if (file.exists()) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            content.write(buffer, 0, n);
                        }
                    }
                    cache = AudioCacheMap.fromJson(new JSONObject(content.toString("UTF-8")));
                }
                result = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheLoader.broadcast.LOADED")
                        .putExtra(EXTRA + "AUDIO_CACHE", cache);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The FILENAME extra is added on both paths, and may be null when the request had none.
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename));
    }
}
