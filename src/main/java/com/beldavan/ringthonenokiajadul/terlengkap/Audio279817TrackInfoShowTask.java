package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * Fallback that opens the track info dialog with only the item's own title and description.
 */
final class Audio279817TrackInfoShowTask
	implements Runnable
{
	
// Fields
	
	final Audio279817	activity;
	
	final AudioItem		item;
	
// Constructor
	
	Audio279817TrackInfoShowTask (
		Audio279817	activity,
		AudioItem	item
		)
	{
		this.activity = activity;
		this.item = item;
	}
	
// Methods
	
	@Override
	public final void run (
		)
	{
		activity.removeDialog(3);
		activity.hideLoadingIndicator();
		// Unlike the listener path, the running request is cancelled before the fields are set.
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
	
} // End of class Audio279817TrackInfoShowTask
