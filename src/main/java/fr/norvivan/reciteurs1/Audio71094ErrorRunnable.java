/*
 * Failure step of a track-info lookup: it closes the progress dialog and shows a long toast.
 */
package fr.norvivan.reciteurs1;

import android.widget.Toast;

final class Audio71094ErrorRunnable implements Runnable {
    /**
     * The activity whose dialog is removed; it is also the Context for the toast.
     */
    final Audio71094 activity;

    Audio71094ErrorRunnable(Audio71094 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast so it does not stay open after the failure.
        this.activity.removeDialog(Audio71094.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
