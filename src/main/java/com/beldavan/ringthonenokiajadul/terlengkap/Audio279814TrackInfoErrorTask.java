/*
 * Runnable that closes dialog 3 on the activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.widget.Toast;

final class Audio279814TrackInfoErrorTask implements Runnable {
    final Audio279814 activity;

    Audio279814TrackInfoErrorTask(Audio279814 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
