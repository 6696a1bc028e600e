package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * Callback for a metadata lookup: on success it shows track info for the item that was captured.
 */
final class Audio279817MetadataCallback
	implements MetadataTask.Callback
{
	
// Fields
	
	final Audio279817	activity;
	
	final AudioItem		item;
	
// Constructor
	
	Audio279817MetadataCallback (
		Audio279817	topNavigatorActivity,
		AudioItem	trackInfoItem
		)
	{
		activity = topNavigatorActivity;
		item = trackInfoItem;
	}
	
// Methods
	
	@Override
	public final void onLoaded (
		StreamMetadata	metadata
		)
	{
		activity.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onLoadError (
		String	html,
		int		errorCode
		)
	{
		switch (errorCode)
		{
			// Only codes -3 and -1 keep the returned HTML on the activity; all other errors are
			// ignored.
			case -3:	// fall through
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}
	
} // End of class Audio279817MetadataCallback
