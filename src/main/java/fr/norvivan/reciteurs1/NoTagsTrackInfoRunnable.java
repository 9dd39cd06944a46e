/*
 * A Runnable that shows the track-info dialog for an item without tags. It closes the wait dialog,
 * clears the pending request and resets the dialog. It then fills the activity's fields with the
 * item's title and description, leaving artist, album, year and stream data empty, refreshes the
 * views and shows the dialog.
 */
package fr.norvivan.reciteurs1;

final class NoTagsTrackInfoRunnable implements Runnable {

  final Audio28622 activity;
  final AudioItem   audioItem;

  NoTagsTrackInfoRunnable(Audio28622 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem  = audioItem;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(Audio28622.DIALOG_WAITFORTRACKINFO_ID);
    Audio28622.clearPendingTrackInfoFor(this.activity);
    Audio28622.resetTrackInfoDialogFor(this.activity);
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    Audio28622.updateTrackInfoViewsFor(this.activity);
    // The flag is set before showDialog, so the activity's state already says track info is
    // showing when the dialog is created.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio28622.DIALOG_TRACKINFO_ID);
  }
}
