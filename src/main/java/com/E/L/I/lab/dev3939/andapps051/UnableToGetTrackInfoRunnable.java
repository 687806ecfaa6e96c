/*
 * Removes dialog 3 from the outer Audio105775 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio105775 outer;

    UnableToGetTrackInfoRunnable(final Audio105775 outerClassInstance) {

        this.outer = outerClassInstance;

    }

    @Override
    public final void run() {

        this.outer.removeDialog(3);
        // The outer instance serves as the Context for the toast.
        Toast.makeText(this.outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
             .show();

    }

}
