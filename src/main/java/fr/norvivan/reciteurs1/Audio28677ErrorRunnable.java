package fr.norvivan.reciteurs1;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be retrieved
final class Audio28677ErrorRunnable implements Runnable {

	final Audio71094 this$0;
	
	Audio28677ErrorRunnable(Audio71094 audio28677) {
		this$0 = audio28677;
	}

	/**
	 * Only dialog 3 is removed. No info dialog is shown, just a long toast.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
