/*
 * Closes dialog 3 and the loading indicator, cancels the pending request, and shows dialog 2 with
 * only the item's title and description, leaving artist, album, year and shoutcast fields empty.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

final class TrackInfoShowTask implements Runnable {
	final Audio279818 owner;
	final AudioItem item;

	TrackInfoShowTask(Audio279818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideLoadingIndicator();
		this.owner.cancelTrackInfoRequest();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
