package fr.norvivan.reciteurs1;

// Shows the track info dialog with only the title and description of the track
final class Audio28677NoTagsRunnable implements Runnable {

	final Audio71094 this$0;
	final AudioItem val$item;
	
	Audio28677NoTagsRunnable(Audio71094 audio28677, AudioItem audioitem) {
		this$0 = audio28677;
		val$item = audioitem;
	}

	/**
	 * Every info field is reset, with artist, album and year blanked, so nothing from a previously
	 * shown track remains. showingTrackInfo is set before the dialog opens.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		
		Audio71094.clearPendingTrackInfoFor(this$0);
		Audio71094.resetTrackInfoDialogFor(this$0);
		
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum  = "";
		this$0.trackInfoYear   = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio71094.updateTrackInfoViewsFor(this$0);
		
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
