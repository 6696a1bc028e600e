/*
 * Receives track info for one item and fills the owner's track-info fields from it, using empty
 * artist, album and year when the result is null. Title and description come from the item; it
 * then clears the pending request and shows dialog 2.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

final class TrackInfoListener implements TrackInfoCallback {
	final Audio279818 owner;
	final AudioItem item;

	TrackInfoListener(Audio279818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.hideLoadingIndicator();
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.cancelTrackInfoRequest();
		this.owner.showDialog(2);
	}
}
