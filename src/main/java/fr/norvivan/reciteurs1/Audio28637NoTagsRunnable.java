/*
 * Fallback for an item whose tags can't be read: it removes the getting-info dialog, clears the
 * owner's pending request and resets the info dialog. It then fills the track-info fields from the
 * item's title and description with the rest blank, refreshes the views and shows the info dialog.
 */
package fr.norvivan.reciteurs1;

/*package*/ final class Audio28637NoTagsRunnable implements Runnable {

    private final Audio28637 owner;
    private final AudioItem item;

    Audio28637NoTagsRunnable(final Audio28637 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio28637.DIALOG_GETTING_INFO);
        Audio28637.clearPendingTrackInfoFor(owner);

        Audio28637.resetTrackInfoDialogFor(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio28637.updateTrackInfoViewsFor(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio28637.DIALOG_SHOW_INFO);
    }
}
