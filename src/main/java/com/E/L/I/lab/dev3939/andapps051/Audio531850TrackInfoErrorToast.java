/*
 * Runnable that closes the getting-track-info dialog on the given Audio531850 and shows a long
 * error toast in its place.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.widget.Toast;

final class Audio531850TrackInfoErrorToast implements Runnable {

  final Audio531850 audio;

  Audio531850TrackInfoErrorToast(Audio531850 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {

    this.audio.removeDialog(Audio531850.DIALOG_GETTING_TRACK_INFO);
        
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
