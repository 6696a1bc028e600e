/*
 * Runs downloads one after another on the IntentService worker thread, while cancels are handled
 * on arrival in onStartCommand; the two sides share the volatile downloading and cancelled fields.
 * Each request reads a source address and a target path, skips the network when the target already
 * exists, checks the HTTP status and content type, and copies the body into a side file. Every
 * outcome is broadcast with the source address and the target path.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED (after the CANCEL action for that address) or ERROR. The file is written
 * beside its path and renamed when complete, so a file at the path is always whole.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.beldavan.ringthonenokiajadul.terlengkap.";
    private static final String EXTRA = PREFIX + "extra.";

    /**
     * The address being fetched, or null between downloads; a cancel only counts when it names
     * this address.
     */
    private volatile String downloading;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel cannot wait behind the download it stops.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel naming a download that is still queued does not match, and its own queued
            // intent returns at once in onHandleIntent.
            if (fromURI != null && fromURI.equals(downloading)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File target = new File(toPath);
        // An existing file is reported as downloaded without fetching, unless OVERWRITE is set;
        // AUTOPLAY is passed on either way.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendBroadcast(broadcast("DOWNLOADED", fromURI, toPath).putExtra(EXTRA + "AUTOPLAY", autoPlay));
            return;
        }
        downloading = fromURI;
        // Reset for each request, so a cancel aimed at an earlier download cannot stop this one.
        cancelled = false;
        File part = new File(toPath + ".part");
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(fromURI).openConnection();
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.unable_to_download, fromURI));
            }
            // Parameters are dropped before the check, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg".
            String type = http.getContentType() != null ? http.getContentType().replaceFirst(";.*", "").trim() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException(getString(R.string.unable_to_download, fromURI));
            }
            sendBroadcast(broadcast("DOWNLOADING", fromURI, toPath));
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // The flag is checked before every read, so a cancel takes effect after at most
                // one 8 KB buffer, or once a blocked read returns or times out.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (cancelled) {
                part.delete();
                sendBroadcast(broadcast("CANCELLED", fromURI, toPath));
            } else if (part.renameTo(target)) {
                sendBroadcast(broadcast("DOWNLOADED", fromURI, toPath).putExtra(EXTRA + "AUTOPLAY", autoPlay));
            } else {
                throw new IOException(getString(R.string.unable_to_download, fromURI));
            }
        } catch (IOException e) {
            part.delete();
            // Exceptions thrown in this method carry the download message; any other IO failure
            // without a message falls back to the same text.
            sendBroadcast(broadcast("ERROR", fromURI, toPath).putExtra(EXTRA + "ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : getString(R.string.unable_to_download, fromURI)));
        } finally {
            // Cleared in every outcome, so a cancel that arrives after the download ended matches
            // nothing.
            downloading = null;
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private static Intent broadcast(String name, String fromURI, String toPath) {
        return new Intent(PREFIX + "FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", fromURI)
                .putExtra(EXTRA + "TO_PATH", toPath);
    }
}
