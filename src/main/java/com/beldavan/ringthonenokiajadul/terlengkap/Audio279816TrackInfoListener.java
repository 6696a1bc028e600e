/*
 * Receives fetched track info for an item, fills the activity's track info fields from it and the
 * item, then opens the info dialog.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

final class Audio279816TrackInfoListener implements TrackInfoCallback {
    final Audio279816 audio;
    final AudioItem item;
    
    Audio279816TrackInfoListener(final Audio279816 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // remove the loading dialog and show the track info dialog
        audio.removeDialog(Audio279816.PROGRESS_DIALOG_ID);
        audio.hideLoadingIndicator();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks artist, album and year, so no values from an earlier item stay
            // in the dialog.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before refreshing and showing the dialog, so it reads this item's
        // values.
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.cancelTrackInfoRequest();
        audio.showDialog(Audio279816.INFO_DIALOG_ID);
    }
}
