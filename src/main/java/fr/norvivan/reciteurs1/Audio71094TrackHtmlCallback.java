/*
 * Ties one track to a LiveStreamInfoTask request and hands the outcome of that request to the
 * activity.
 */
package fr.norvivan.reciteurs1;

final class Audio71094TrackHtmlCallback implements LiveStreamInfoTask.ResultCallback {
    final AudioItem audioItem;
    final Audio71094 activity;

    Audio71094TrackHtmlCallback(Audio71094 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        // The metadata is paired with the track stored at construction.
        activity.showTrackInfo(this.audioItem, streamMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only failure codes -3 and -1 record the string in lastFailedHtml. Other codes are
        // ignored.
        if (code == -3 || code == -1) {
            activity.lastFailedHtml = html;
        }
    }
}
