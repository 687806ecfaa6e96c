/*
 * Removes dialog 3 from the owner, then shows a long toast saying track info could not be
 * obtained.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio104405 owner;

	TrackInfoErrorTask(final Audio104405 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
