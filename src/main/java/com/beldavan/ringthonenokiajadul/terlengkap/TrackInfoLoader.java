package com.beldavan.ringthonenokiajadul.terlengkap;

import android.os.AsyncTask;

/**
 * A background fetch of a track's info, which a screen holds (and cancels) while its progress
 * dialog shows: MetadataTask for a live stream, AssetTrackInfoTask and LocalTrackInfoTask for
 * the tags of a tone.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
