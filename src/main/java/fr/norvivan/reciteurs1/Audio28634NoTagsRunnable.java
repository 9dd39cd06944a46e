/*
 * Fallback for an item whose tags can't be read: it removes dialog 3, clears the owner's pending
 * request and resets the info dialog. It then fills the track-info fields from the item's own
 * title and description, leaving the other fields blank, refreshes the views and shows dialog 2.
 */
package fr.norvivan.reciteurs1;

/*package*/ final class Audio28634NoTagsRunnable implements Runnable {

    private final Audio28634 owner;
    private final AudioItem item;

    Audio28634NoTagsRunnable(final Audio28634 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio28634.clearPendingTrackInfoFor(owner);

        Audio28634.resetTrackInfoDialogFor(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio28634.updateTrackInfoViewsFor(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
