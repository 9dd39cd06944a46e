/*
 * Declares only the nested callback type; the outer interface has no methods to implement.
 */
package fr.norvivan.reciteurs1;

/** Marks a party told of cache events; its StatusCallback hears each item's state change. */
public interface CacheEventListener {

    /** Told when the state of the item having the key changes. */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
