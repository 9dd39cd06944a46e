package fr.norvivan.reciteurs1;

/** Receives the tags read from a track's file. */
interface TagCallback {

    /** The tags are ready; null means no tags. */
    void onTagsRead(TrackTags tags);
}
