package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * Receives what a tag-reading task read: the track's info, or null when it could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
