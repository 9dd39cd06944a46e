/*
 * Lists the states of a playlist manager's loading, saving and expanding jobs, including their
 * cancelled and error outcomes.
 */
package fr.norvivan.reciteurs1;

/** State of a playlist manager's last job; the managers store it by name() and read it back with valueOf. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
