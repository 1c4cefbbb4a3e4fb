/*
 * The constants group by operation: loading (including NOT_FOUND, FRESH and STALE), expanding and
 * saving each have progress, result and error values.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

/**
 * The state of a playlist manager's last operation. The names are kept in shared preferences
 * (key "STATUS") and sent as strings in the managers' broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
