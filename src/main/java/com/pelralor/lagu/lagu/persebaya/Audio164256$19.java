package com.pelralor.lagu.lagu.persebaya;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio164256$19 implements Runnable {
	final Audio164256 activity;
	
	Audio164256$19(Audio164256 activity) { this.activity = activity; }
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
