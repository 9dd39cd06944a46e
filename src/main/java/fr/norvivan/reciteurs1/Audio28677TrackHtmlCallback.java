/*
 * Routes a LiveStreamInfoTask result for one track back to the activity: metadata goes to
 * showTrackInfo, and some failures keep the server's response.
 */
package fr.norvivan.reciteurs1;

// Receives the result of a stream info request for a track
final class Audio28677TrackHtmlCallback implements LiveStreamInfoTask.ResultCallback {

	final Audio71094 activity;
	final AudioItem audioItem;
	
	Audio28677TrackHtmlCallback(Audio71094 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Runs for the one track that was captured when the request was made.
	 */
	@Override
	public final void onResult(StreamMetadata streamMetadata) {
		activity.showTrackInfo(audioItem, streamMetadata);
	}
	
	/**
	 * Only codes -3 and -1 keep the response in lastFailedHtml. Other errors are ignored.
	 */
	@Override
	public final void onError(String lastBadResponse, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				// For any other code, the response stored earlier stays in place.
				activity.lastFailedHtml = lastBadResponse;
				break;
		}
	}
}
