package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * Receives the stream metadata result and passes it on to the activity's track info display.
 */
final class Audio279815MetadataCallback implements MetadataTask.Callback {
    final Audio279815 activity;
    final AudioItem item;

    Audio279815MetadataCallback(Audio279815 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onLoadError(String address, int error) {
        // Only a malformed or unreachable status page keeps the stream's address in lastBadHtml; a
        // cancel is dropped.
        switch (error) {
            default:
                return;
            case MetadataTask.ERROR_MALFORMED:
            case MetadataTask.ERROR_UNREACHABLE:
                activity.lastBadHtml = address;
                break;
        }
    }
}
