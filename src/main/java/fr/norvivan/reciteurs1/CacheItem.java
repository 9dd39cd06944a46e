/*
 * A plain mutable record with no logic; a new record starts in state NONE, not cached, with no
 * file and zero progress and position.
 */
package fr.norvivan.reciteurs1;

/** The cache record of one audio item: its state, whether it is downloaded, its stored file and resume position. */
public class CacheItem {

    /** The states an item goes through; AudioCacheService broadcasts and stores them by name. */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /// The item's file is downloaded
    public boolean cached;
    /// The stored file (resolved with AudioCacheService.getLocalPath)
    public String fileName;
    /// The download progress
    int progress;
    /// The resume position, in ms
    int position;

    /** A fresh item that matches nothing, returned for unknown keys. */
    public static CacheItem emptyItem() {
        // A new instance on every call, so a caller that changes it affects no other lookup.
        return new CacheItem();
    }
}
