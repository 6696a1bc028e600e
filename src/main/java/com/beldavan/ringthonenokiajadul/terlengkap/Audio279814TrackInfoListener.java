/*
 * Receives a track-info lookup result for one AudioItem and turns it into the activity's
 * track-info dialog. It closes dialog 3 and the loading indicator, and fills the trackInfo fields
 * from the item and the result. It then refreshes the view, cancels the request and shows dialog
 * 2.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

final class Audio279814TrackInfoListener implements TrackInfoCallback {
    final Audio279814 activity;
    final AudioItem item;

    Audio279814TrackInfoListener(Audio279814 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.hideLoadingIndicator();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year and only the
        // item's title and description filled in.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are complete before the running request is cancelled and dialog 2 shows.
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.cancelTrackInfoRequest();
        activity.showDialog(2);
    }
}
