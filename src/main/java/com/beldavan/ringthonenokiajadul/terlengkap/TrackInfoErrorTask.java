/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio279818 owner;

	TrackInfoErrorTask(Audio279818 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
