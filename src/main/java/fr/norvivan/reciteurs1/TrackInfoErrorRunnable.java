/*
 * A Runnable that closes the activity's wait dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package fr.norvivan.reciteurs1;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  final Audio28622 activity;

  TrackInfoErrorRunnable(Audio28622 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(Audio28622.DIALOG_WAITFORTRACKINFO_ID);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
