/*
 * Failure step of the Audio71094 track-info lookup, run with the activity it was built for.
 */
package fr.norvivan.reciteurs1;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be retrieved
final class Audio28677ErrorRunnable implements Runnable {

	/**
	 * The activity whose dialog is removed; it is also the Context for the toast.
	 */
	final Audio71094 activity;
	
	Audio28677ErrorRunnable(Audio71094 activity) {
		this.activity = activity;
	}

	/**
	 * Only dialog 3 is removed. No info dialog is shown, just a long toast.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio71094.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
