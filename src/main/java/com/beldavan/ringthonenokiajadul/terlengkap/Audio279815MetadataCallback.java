package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * Receives the stream metadata result and passes it on to the activity's track info display.
 */
final class Audio279815MetadataCallback implements MetadataTask.Callback {
    final Audio279815 activity;
    final AudioItem item;

    Audio279815MetadataCallback(Audio279815 audio, AudioItem audioItem) {
        super();
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; all other codes are
        // dropped.
        switch (i) {
            default:
                return;
            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
        }
    }
}
