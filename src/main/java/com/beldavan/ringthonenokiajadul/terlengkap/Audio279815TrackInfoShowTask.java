/*
 * Runnable that shows the track-info dialog for one AudioItem with no looked-up details. It closes
 * dialog 3 and the loading indicator and cancels the request first. It then fills only title and
 * description, clears the other fields, refreshes the view and opens dialog 2.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

final class Audio279815TrackInfoShowTask implements Runnable {
    final Audio279815 activity;
    final AudioItem item;

    Audio279815TrackInfoShowTask(Audio279815 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideLoadingIndicator();
        activity.cancelTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
