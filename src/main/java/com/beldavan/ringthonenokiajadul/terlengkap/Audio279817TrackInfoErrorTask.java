/*
 * Runs as a task on the Audio279817 activity: it removes dialog 3 and shows a long toast saying
 * the track info could not be fetched.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.widget.Toast;

final class Audio279817TrackInfoErrorTask
	implements Runnable
{
	
// Fields
	
	final Audio279817	activity;
	
// Constructor
	
	Audio279817TrackInfoErrorTask (
		Audio279817	activity
		)
	{
		this.activity = activity;
	}
	
// Methods
	
	@Override
	public final void run (
		)
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
} // End of class Audio279817TrackInfoErrorTask
