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
		Audio279817	activity,
		AudioItem	item
		)
	{
		this.activity = activity;
		this.item = item;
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
		String	address,
		int		error
		)
	{
		switch (error)
		{
			// Only a malformed or unreachable status page keeps the stream's address on the
			// activity; a cancel is ignored.
			case MetadataTask.ERROR_MALFORMED:	// fall through
			case MetadataTask.ERROR_UNREACHABLE:
				activity.lastBadHtml = address;
				break;
		}
	}
	
} // End of class Audio279817MetadataCallback
