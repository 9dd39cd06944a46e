/*
 * Posted to the activity when track info can't be fetched: it removes dialog 3 and shows a long
 * toast saying the track info is unavailable.
 */
package fr.norvivan.reciteurs1;

import android.widget.Toast;

/*package*/ final class Audio28634ErrorRunnable implements Runnable {

    private final Audio28634 owner;

    Audio28634ErrorRunnable(final Audio28634 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
