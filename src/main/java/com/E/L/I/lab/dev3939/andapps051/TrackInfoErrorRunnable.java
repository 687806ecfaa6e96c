package com.E.L.I.lab.dev3939.andapps051;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio106110 activity;
	
	TrackInfoErrorRunnable (Audio106110 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog (3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText (this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
