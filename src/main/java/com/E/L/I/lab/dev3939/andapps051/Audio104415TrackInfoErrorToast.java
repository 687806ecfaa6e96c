package com.E.L.I.lab.dev3939.andapps051;

import android.widget.Toast;

/**
 * Error path of the lookup: closes the looking-up dialog and shows a long toast instead of the
 * track dialog.
 */
final class Audio104415TrackInfoErrorToast implements Runnable {
  final Audio104415 owner;

  /**
   * Constructor.
   *
   * @param owner the player activity that the callback belongs to
   */
  Audio104415TrackInfoErrorToast(final Audio104415 owner) {
    this.owner = owner;
  }

  /**
   * Removes the looking-up dialog and tells the user that the track
   * information could not be retrieved.
   */
  @Override
  public final void run() {
    owner.removeDialog(Audio104415.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
