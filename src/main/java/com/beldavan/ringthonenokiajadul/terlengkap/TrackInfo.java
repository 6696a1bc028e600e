/*
 * Reads the artist, album and year tags of a tone from a MediaMetadataRetriever that the caller
 * has already pointed at a source, and releases that retriever afterwards. The tag(...) helper
 * turns each absent tag into an empty string, so read leaves no tag field null. The caller must
 * call release once it is done with the retriever.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A tone's tags. Tags hold no description and no stream status, so those stay empty.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public StreamMetadata streamInfo = StreamMetadata.empty();

    /**
     * Only the three tags count. A tone that has just a description, or just a stream status,
     * reports no track info.
     */
    public boolean hasTrackInfo() {
        return artist.length() > 0 || album.length() > 0 || year.length() > 0;
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failure to release is printed and swallowed, so callers can release without handling
        // it.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a tag the source does not carry.
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
