package com.E.L.I.lab.dev3939.andapps051;

final class TrackInfoErrorRunnable implements java.lang.Runnable {

    final Audio531217 activity;

    TrackInfoErrorRunnable(Audio531217 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info,
                android.widget.Toast.LENGTH_LONG).show();
    }

}
