/*
 * A tag-read callback that fills the activity's track-info fields and shows the dialog. The title
 * and description come from the audio item, while artist, album and year come from the tags that
 * were read. It closes the wait dialog first and resets the dialog just before showing it.
 */
package fr.norvivan.reciteurs1;

final class TagTrackInfoCallback implements TagCallback {

  final Audio28622 activity;
  final AudioItem   audioItem;

  TagTrackInfoCallback(Audio28622 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem  = audioItem;
  }

  @Override
  public final void onTagsRead(TrackTags tags) {
    this.activity.removeDialog(Audio28622.DIALOG_WAITFORTRACKINFO_ID);
    Audio28622.clearPendingTrackInfoFor(this.activity);
    this.activity.trackInfoTitle = this.audioItem.title;
    // Null tags fall back to empty strings, as in the no-tags case. The stream field is always
    // empty for file tags.
    if (tags != null) {
      this.activity.trackInfoArtist = tags.artist;
      this.activity.trackInfoAlbum = tags.album;
      this.activity.trackInfoYear = tags.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    Audio28622.updateTrackInfoViewsFor(this.activity);
    this.activity.showingTrackInfo = true;
    Audio28622.resetTrackInfoDialogFor(this.activity);
    this.activity.showDialog(Audio28622.DIALOG_TRACKINFO_ID);
  }
}
