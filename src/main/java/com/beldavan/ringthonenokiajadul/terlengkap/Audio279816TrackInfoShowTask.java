package com.beldavan.ringthonenokiajadul.terlengkap;

final class Audio279816TrackInfoShowTask implements Runnable {
    final Audio279816 audio;
    final AudioItem item;
    
    Audio279816TrackInfoShowTask(final Audio279816 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback used when no track info is fetched: the dialog shows only the item's title and
        // description.
        audio.removeDialog(Audio279816.PROGRESS_DIALOG_ID);
        // show the track info dialog with the item's own information only
        audio.hideLoadingIndicator();
        audio.cancelTrackInfoRequest();
        // Every track info field is set before the info dialog shows, so no value from an earlier
        // item remains.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio279816.INFO_DIALOG_ID);
    }
}
