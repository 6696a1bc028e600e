/*
 * Fetches the status page in doInBackground and records the reason for a failure in the error
 * field. The callback is then called once: onLoaded with the parsed metadata, or onLoadError with
 * the address and a code on failure or cancellation.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html on the stream's host.
 */
public class MetadataTask extends TrackInfoLoader<String, StreamMetadata> {

    /**
     * onLoadError gets the stream's address and a code: ERROR_UNREACHABLE, ERROR_CANCELLED or
     * ERROR_MALFORMED.
     */
    public interface Callback {
        void onLoaded(StreamMetadata metadata);

        void onLoadError(String address, int error);
    }

    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_MALFORMED = -3;

    private final Callback callback;
    private String address;
    /**
     * Set in doInBackground before it returns null, and read by onPostExecute.
     */
    private int error;

    public MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... addresses) {
        address = addresses[0];
        try {
            URL stream = new URL(address);
            HttpURLConnection http = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_UNREACHABLE;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = http.getInputStream();
                byte[] buffer = new byte[1024];
                // Reading stops early once the task is cancelled.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                // The page bytes are decoded as UTF-8 before parsing.
                return StreamMetadata.parse(page.toString("UTF-8"));
            } finally {
                http.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
        } catch (IllegalArgumentException e) {
            error = ERROR_MALFORMED;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            callback.onLoaded(metadata);
        } else {
            callback.onLoadError(address, error);
        }
    }

    @Override
    protected void onCancelled() {
        callback.onLoadError(address, ERROR_CANCELLED);
    }
}
