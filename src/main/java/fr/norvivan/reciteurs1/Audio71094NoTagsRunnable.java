/*
 * Step of a track-info lookup for a track with no tags. The activity's info fields get the item's
 * title and description, the other fields are blanked, and the info dialog opens.
 */
package fr.norvivan.reciteurs1;

final class Audio71094NoTagsRunnable implements Runnable {
    /**
     * The track given at construction; its title and description fill the dialog.
     */
    final AudioItem audioItem;
    final Audio71094 activity;

    Audio71094NoTagsRunnable(Audio71094 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the tag callback but with no tag data, so artist, album, year
        // and shoutcast are all empty.
        activity.removeDialog(Audio71094.DIALOG_GETTING_TRACK_INFO);
        // Both helpers run before the fields are written, so the assignments below are the last
        // change to those fields.
        Audio71094.clearPendingTrackInfoFor(activity);
        Audio71094.resetTrackInfoDialogFor(activity);
        activity.trackInfoTitle = this.audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.audioItem.description;
        Audio71094.updateTrackInfoViewsFor(activity);
        // Set before showDialog(DIALOG_TRACK_INFO) so the dialog opens in track-info state.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio71094.DIALOG_TRACK_INFO);
    }
}
