/*
 * Posted to the activity when track info can't be fetched: it removes the getting-info dialog and
 * shows a long toast saying the info is unavailable.
 */
package fr.norvivan.reciteurs1;

import android.widget.Toast;

/*package*/ final class Audio28637ErrorRunnable implements Runnable {

    private final Audio28637 owner;

    Audio28637ErrorRunnable(final Audio28637 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio28637.DIALOG_GETTING_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
