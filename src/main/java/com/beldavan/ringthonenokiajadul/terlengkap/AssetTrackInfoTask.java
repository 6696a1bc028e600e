/*
 * Reads the tags of a bundled tone away from the main thread. doInBackground fills a TrackInfo
 * from the first descriptor passed in, and onPostExecute hands that result, or null when reading
 * failed, to the callback.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a tone in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor's offset and length pick out the tone inside the larger file that the
            // asset descriptor points into.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return TrackInfo.read(retriever);
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed here; the caller must not reuse the descriptor.
            TrackInfo.release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
