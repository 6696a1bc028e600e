/*
 * Receives fetched track info for one AudioItem and copies it onto the activity's track-info
 * fields, then refreshes the view and shows dialog 2. It clears the loading UI before the fields
 * are set and cancels the request only after they are set.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

final class Audio279817TrackInfoListener
	implements TrackInfoCallback
{
	
// Fields
	
	final Audio279817	activity;
	
	final AudioItem		item;
	
// Constructor
	
	Audio279817TrackInfoListener (
		Audio279817	activity,
		AudioItem	item
		)
	{
		this.activity = activity;
		this.item = item;
	}
	
// Methods
	
	@Override
	public final void onTrackInfo (
		TrackInfo	trackInfo
		)
	{
		activity.removeDialog(3);
		activity.hideLoadingIndicator();
		activity.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with the artist, album and year left empty.
		if (trackInfo != null)
		{
			activity.trackInfoArtist	= trackInfo.artist;
			activity.trackInfoAlbum	= trackInfo.album;
			activity.trackInfoYear		= trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist	= "";
			activity.trackInfoAlbum	= "";
			activity.trackInfoYear		= "";
		}
		
		// Always blank on this path; only title and description come from the item.
		activity.trackInfoShoutcast	= "";
		activity.trackInfoDescription	= item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.cancelTrackInfoRequest();
		activity.showDialog(2);
	}
	
} // End of class Audio279817TrackInfoListener
