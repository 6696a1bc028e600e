/*
 * Loads a track's tags through MediaMetadataRetriever in doInBackground and hands the result, or
 * null when the source cannot be read, to the callback in onPostExecute.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a tone at a file path or web address.
 */
public class LocalTrackInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public LocalTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses go through the overload that takes request headers, here an empty map;
            // anything else is treated as a local path.
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return TrackInfo.read(retriever);
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Released in every case, including when setDataSource throws.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
