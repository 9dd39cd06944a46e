/*
 * Passes a live-stream info lookup back to the owner: a result goes to showTrackInfo along with
 * the item, and an error may keep the fetched HTML.
 */
package fr.norvivan.reciteurs1;

/*package*/ final class Audio28634TrackHtmlCallback
        implements LiveStreamInfoTask.ResultCallback {

    private final Audio28634 owner;
    private final AudioItem item;

    Audio28634TrackHtmlCallback(final Audio28634 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata result) {
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int msgId) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other error code is dropped
        // without a trace.
        if (msgId == -3 || msgId == -1) {
            owner.lastBadHtml = html;
        }
    }
}
