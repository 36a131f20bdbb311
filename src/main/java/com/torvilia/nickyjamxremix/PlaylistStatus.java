package com.torvilia.nickyjamxremix;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING,
    CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, SAVED
}
