/*
 * Success step of the Audio71094 track-info lookup. It writes the tags it read and the item's text
 * into the activity's fields, refreshes the views and opens the info dialog.
 */
package fr.norvivan.reciteurs1;

// Shows the track info dialog once the track tags have been retrieved
final class Audio28677TagCallback implements TagCallback {

	final Audio71094 activity;
	final AudioItem audioItem;
	
	Audio28677TagCallback(Audio71094 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown. Missing tags become empty strings so values
	 * from an earlier track do not show. The shoutcast field is always cleared.
	 */
	@Override
	public final void onTagsRead(TrackTags tags) {
		activity.removeDialog(Audio71094.DIALOG_GETTING_TRACK_INFO);
		
		Audio71094.clearPendingTrackInfoFor(activity);
		
		activity.trackInfoTitle = audioItem.title;
		// tags is null when no tags could be read; the title and description come from audioItem
		// in both cases.
		if (tags != null) {
			activity.trackInfoArtist = tags.artist;
			activity.trackInfoAlbum  = tags.album;
			activity.trackInfoYear   = tags.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum  = "";
			activity.trackInfoYear   = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
			
		Audio71094.updateTrackInfoViewsFor(activity);
		
		activity.showingTrackInfo = true;
		
		// resetTrackInfoDialogFor runs after the fields, views and flag are set, just before the
		// dialog is shown.
		Audio71094.resetTrackInfoDialogFor(activity);
				
		activity.showDialog(Audio71094.DIALOG_TRACK_INFO);
	}
}
