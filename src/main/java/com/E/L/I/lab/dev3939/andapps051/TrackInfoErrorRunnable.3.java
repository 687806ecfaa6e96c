package com.E.L.I.lab.dev3939.andapps051;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio174615 outer;

    TrackInfoErrorRunnable(Audio174615 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, com.E.L.I.lab.dev3939.andapps051.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
