package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * Forwards metadata results to its owner for one item. Errors -3 and -1 keep the message on the
 * owner; all other errors are ignored.
 */
final class AudioTrackCallback implements MetadataTask.Callback {
	final Audio279818 owner;
	final AudioItem item;
	
	AudioTrackCallback(Audio279818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onLoadError(String message, int error) {
		switch(error) {
			case -3:
			case -1:
				this.owner.lastBadHtml = message;
				break;
			default:
				break;
		}

	}
}
