package com.E.L.I.lab.dev3939.andapps051;

import android.widget.Toast;

/**
 * Removes dialog 3, as the success paths do, and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio174432 owner;
    TrackInfoErrorRunnable(Audio174432 theOwner) {
        owner = theOwner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
