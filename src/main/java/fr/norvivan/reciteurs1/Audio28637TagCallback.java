/*
 * Receives the tags read for one item and shows them in the owner's track-info dialog, replacing
 * the getting-info dialog with the show-info dialog.
 */
package fr.norvivan.reciteurs1;

/*package*/ final class Audio28637TagCallback implements TagCallback {

    private final Audio28637 owner;
    private final AudioItem item;

    Audio28637TagCallback(final Audio28637 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagsRead(final TrackTags result) {
        owner.removeDialog(Audio28637.DIALOG_GETTING_INFO);
        Audio28637.clearPendingTrackInfoFor(owner);

        owner.trackInfoTitle = this.item.title;
        // A null result is handled like a track with no tags: artist, album and year become empty
        // strings, while the title and description still come from the item.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        Audio28637.updateTrackInfoViewsFor(owner);

        owner.showingTrackInfo = true;
        // The dialog is reset after the views are updated and the flag is set, just before it is
        // shown.
        Audio28637.resetTrackInfoDialogFor(owner);
        owner.showDialog(Audio28637.DIALOG_SHOW_INFO);
    }
}
