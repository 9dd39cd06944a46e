/*
 * Fallback step of the Audio71094 track-info lookup for a track without tags. It replaces the
 * activity's track-info fields with the item's own text and opens the info dialog.
 */
package fr.norvivan.reciteurs1;

// Shows the track info dialog with only the title and description of the track
final class Audio28677NoTagsRunnable implements Runnable {

	final Audio71094 activity;
	final AudioItem audioItem;
	
	Audio28677NoTagsRunnable(Audio71094 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Every info field is reset, with artist, album and year blanked, so nothing from a previously
	 * shown track remains. showingTrackInfo is set before the dialog opens.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio71094.DIALOG_GETTING_TRACK_INFO);
		
		// Both static helpers run before any field is written, so the values assigned below are
		// the last change to those fields.
		Audio71094.clearPendingTrackInfoFor(activity);
		Audio71094.resetTrackInfoDialogFor(activity);
		
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum  = "";
		activity.trackInfoYear   = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Runs after every field is assigned, so the views pick up this track's values.
		Audio71094.updateTrackInfoViewsFor(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio71094.DIALOG_TRACK_INFO);
	}
}
