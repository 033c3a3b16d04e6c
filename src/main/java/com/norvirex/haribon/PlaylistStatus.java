/*
 * Results of loading, expanding and saving playlists, covering both success and failure.
 */
package com.norvirex.haribon;

/**
 * Last outcome of the playlist manager, sent by name in its ERROR broadcasts.
 */
public enum PlaylistStatus {
    LOADED,
    NOT_LOADED,
    EXPANDED,
    SAVED,
    ERROR_SAVING,
    ERROR_LOADING,
    ERROR_EXPANDING
}
