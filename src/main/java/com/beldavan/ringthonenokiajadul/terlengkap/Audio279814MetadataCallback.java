package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * Receives the stream metadata result and passes it on to the activity's track info display.
 */
final class Audio279814MetadataCallback implements MetadataTask.Callback {
    final Audio279814 activity;
    final AudioItem item;

    Audio279814MetadataCallback(Audio279814 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        activity.showTrackInfo(item, streamMetadata);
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
