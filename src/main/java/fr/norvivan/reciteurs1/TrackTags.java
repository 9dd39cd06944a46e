/*
 * Snapshot of a retriever's title, artist, album and year, read once in the constructor.
 * description is the only field that is not final, so callers may set it later.
 */
package fr.norvivan.reciteurs1;

import android.media.MediaMetadataRetriever;

/** Tags read from an audio file; any of them may be null or empty. */
class TrackTags {

    final String title, artist, album, year;
    /** MediaMetadataRetriever has no comment key, so this stays null. */
    String description;

    /** Reads the tags of the retriever's data source. */
    TrackTags(MediaMetadataRetriever retriever) {
        // Each key is read on its own. extractMetadata returns null for a key the source lacks, so
        // any of these fields may be null.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
