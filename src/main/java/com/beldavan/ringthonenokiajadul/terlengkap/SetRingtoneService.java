/*
 * Handles each request on the IntentService's worker thread, one at a time. The extras name a
 * tone, an optional asset folder and a RingtoneManager type; the tone is opened from the app's
 * assets, over HTTP or from a file path, then save writes and registers it, and the returned
 * media-store URI becomes the default for that type. A caught IO or runtime failure leaves the
 * action as ERROR, and a broadcast follows both success and caught failure.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a tone the phone's ringtone, notification or alarm sound: copies it into the public
 * folder for that kind of sound, registers it with the media store as that kind of sound and
 * sets it as the default, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra key and the broadcast action, so senders and receivers must build names
     * from this exact string.
     */
    private static final String PREFIX = "com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Falls back to ringtone when the extra is absent.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "ERROR";
        HttpURLConnection http = null;
        try {
            // A missing item skips all work and only ERROR is broadcast.
            if (item != null) {
                InputStream in;
                // With folder "tones" and uri "a.mp3", the asset opened is "tones/a.mp3"; a null
                // or empty folder uses the uri alone.
                if (item.isAsset()) {
                    in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                } else if (item.isDownloadable()) {
                    // Kept in a field so the finally block can disconnect it; connecting and each
                    // read are limited to ten seconds.
                    http = (HttpURLConnection) new URL(item.uri).openConnection();
                    http.setConnectTimeout(10000);
                    http.setReadTimeout(10000);
                    in = http.getInputStream();
                } else {
                    in = new FileInputStream(item.uri);
                }
                // Closes the source whether save succeeds or throws.
                try (InputStream tone = in) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, save(tone, item, type));
                }
                action = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Failures are only logged; the caller learns of them through the ERROR action.
            e.printStackTrace();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        sendBroadcast(new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Writes the tone into the public folder for its kind of sound and returns its media store
     * entry.
     */
    private Uri save(InputStream tone, AudioItem item, int type) throws IOException {
        // Notification and alarm get their own folders; any other type goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The extension is kept only when the last dot follows the last slash: "x/tone.mp3" gives
        // ".mp3", "v1.2/tone" gives "".
        String extension = item.uri.lastIndexOf('.') > item.uri.lastIndexOf('/') ? item.uri.substring(item.uri.lastIndexOf('.')) : "";
        // Anything but letters, digits, space, dot, underscore and hyphen becomes an underscore:
        // "Old: Tune?" becomes "Old_ Tune_".
        String name = item.title.replaceAll("[^\\p{L}\\p{N} ._-]", "_") + extension;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The match is case-sensitive, so ".WAV", like any other extension or none, is labelled
        // MPEG.
        values.put(MediaStore.MediaColumns.MIME_TYPE, ".wav".equals(extension) ? "audio/x-wav" : "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        // From Android 10 the file is written through the media store; earlier versions write the
        // file directly, then register its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(table, values);
            // A null insert counts as failure, so no default is set.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            copy(tone, resolver.openOutputStream(uri));
        } else {
            File target = Environment.getExternalStoragePublicDirectory(directory);
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            File file = new File(target, name);
            copy(tone, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Read after copy has closed the stream, so it covers the whole file.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // Removing rows with this path first leaves the new insert as the only one.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
        }
        return uri;
    }

    /**
     * Closes the output but not the input, which the caller owns.
     */
    private static void copy(InputStream in, OutputStream target) throws IOException {
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream, so every chunk up to then is written.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
