/*
 * Writes a cache map to disk. It takes the map parcelled in the intent, writes its JSON as UTF-8
 * over the named private file, and reports by broadcast. The action is built from the result
 * string, and FILENAME is echoed so the sender can match the reply.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the download cache's map (extra AUDIO_CACHE) to a file in the app's files (extra
 * FILENAME), and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.beldavan.ringthonenokiajadul.terlengkap.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Stays ERROR when either extra is missing or the JSON or write step fails.
        String result = "ERROR";
        if (cache != null && filename != null) {
            // MODE_PRIVATE replaces any earlier content of the file, and try-with-resources closes
            // the stream even when the write throws.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(cache.toJson().toString().getBytes("UTF-8"));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", filename));
    }
}
