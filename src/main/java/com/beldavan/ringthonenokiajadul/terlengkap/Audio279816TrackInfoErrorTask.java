/*
 * Runnable that, when run, closes the activity's progress dialog and shows a long toast saying
 * track info could not be fetched.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.widget.Toast;

final class Audio279816TrackInfoErrorTask implements Runnable {
    final Audio279816 audio;

    Audio279816TrackInfoErrorTask(final Audio279816 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        // The progress dialog is dismissed first, so only the toast remains on screen.
        audio.removeDialog(Audio279816.PROGRESS_DIALOG_ID);
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
