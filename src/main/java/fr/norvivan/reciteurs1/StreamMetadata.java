/*
 * Immutable snapshot of one stream status reading: a song title, an online flag, and the listener
 * counts and bitrate. All values are set once in the constructor. A single shared instance with
 * zero counts serves as the no-status value, and callers recognise it by identity rather than by
 * its fields.
 */
package fr.norvivan.reciteurs1;

/** Status of a live stream as its Shoutcast server reports it; empty() stands for "no status". */
class StreamMetadata {

    /**
     * Created once when the class loads. Because callers compare by identity, another instance
     * built with the same zero values would not count as empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    /** Not 0 when the stream's source is connected (online). */
    final int status;
    /**
     * Stored as passed in. The constructor does no range checks, so zero or negative counts come
     * through unchanged.
     */
    final int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    StreamMetadata(String songTitle, int status, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The one "no status" instance; callers compare by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title now playing, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
