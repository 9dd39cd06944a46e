package fr.norvivan.reciteurs1;

// Shows the track info dialog once the track tags have been retrieved
final class Audio28677TagCallback implements TagCallback {

	final Audio71094 this$0;
	final AudioItem val$item;
	
	Audio28677TagCallback(Audio71094 audio28677, AudioItem audioitem) {
		this$0 = audio28677;
		val$item = audioitem;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown. Missing tags become empty strings so values
	 * from an earlier track do not show. The shoutcast field is always cleared.
	 */
	@Override
	public final void onTagsRead(TrackTags tags) {
		this$0.removeDialog(3);
		
		Audio71094.clearPendingTrackInfoFor(this$0);
		
		this$0.trackInfoTitle = val$item.title;
		if (tags != null) {
			this$0.trackInfoArtist = tags.artist;
			this$0.trackInfoAlbum  = tags.album;
			this$0.trackInfoYear   = tags.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum  = "";
			this$0.trackInfoYear   = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
			
		Audio71094.updateTrackInfoViewsFor(this$0);
		
		this$0.showingTrackInfo = true;
		
		Audio71094.resetTrackInfoDialogFor(this$0);
				
		this$0.showDialog(2);
	}
}
