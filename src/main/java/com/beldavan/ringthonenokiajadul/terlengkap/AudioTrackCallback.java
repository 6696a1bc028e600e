package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * Forwards metadata results to its owner for one item. A malformed or unreachable status page
 * keeps the stream's address on the owner; a cancel is ignored.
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
	public final void onLoadError(String address, int error) {
		switch(error) {
			case MetadataTask.ERROR_MALFORMED:
			case MetadataTask.ERROR_UNREACHABLE:
				this.owner.lastBadHtml = address;
				break;
			default:
				break;
		}

	}
}
