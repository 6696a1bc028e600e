package com.beldavan.ringthonenokiajadul.terlengkap;

final class Audio279816$17 implements TrackInfoCallback {
    final Audio279816 audio;
    final AudioItem item;
    
    Audio279816$17(final Audio279816 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // remove the loading dialog (3) and show the track info dialog (2)
        audio.removeDialog(3);
        Audio279816.access$5100(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio279816.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio279816.access$5300(audio);
        audio.showDialog(2);
    }
}
