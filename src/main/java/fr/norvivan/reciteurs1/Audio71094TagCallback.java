/*
 * Receives the tags of one track and copies them, with the item's title and description, into the
 * activity's info fields. It then refreshes the views and opens the info dialog.
 */
package fr.norvivan.reciteurs1;

final class Audio71094TagCallback implements TagCallback {
    /**
     * The track given at construction; it supplies the title and description whatever tags arrive.
     */
    final AudioItem audioItem;
    final Audio71094 activity;

    Audio71094TagCallback(Audio71094 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTagsRead(TrackTags trackTags) {
        // The progress dialog is removed first, so it is gone before the info dialog appears.
        activity.removeDialog(Audio71094.DIALOG_GETTING_TRACK_INFO);
        Audio71094.clearPendingTrackInfoFor(activity);
        activity.trackInfoTitle = this.audioItem.title;
        // Missing tags leave artist, album and year empty rather than keeping values from the
        // previous track.
        if (trackTags != null) {
            activity.trackInfoArtist = trackTags.artist;
            activity.trackInfoAlbum = trackTags.album;
            activity.trackInfoYear = trackTags.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared on every call, so no value from an earlier track is shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.audioItem.description;
        // The views are refreshed only once every field holds this track's values.
        Audio71094.updateTrackInfoViewsFor(activity);
        // Set before showDialog(DIALOG_TRACK_INFO) so the dialog opens in track-info state.
        activity.showingTrackInfo = true;
        // Runs after the fields and the flag are set, just before showDialog.
        Audio71094.resetTrackInfoDialogFor(activity);
        activity.showDialog(Audio71094.DIALOG_TRACK_INFO);
    }
}
