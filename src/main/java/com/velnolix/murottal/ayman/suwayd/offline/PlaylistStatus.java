package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * The playlist manager's last outcome. Stored by name in preferences, so names must not change.
 */
public enum PlaylistStatus {
    /** Nothing has been recorded yet. */
    UNKNOWN,
    /** A LOAD is reading the saved file. */
    LOADING,
    /** The saved file was read and is within its maximum age. */
    FRESH,
    /** The saved file was read but is too old, or dated in the future. */
    STALE,
    /** There is no saved file. */
    NOT_FOUND,
    /** The saved file could not be read or parsed. */
    ERROR_LOADING,
    /** A CANCEL stopped the LOAD. */
    CANCELLED_LOADING,
    /** An EXPAND is building the list from the resource arrays. */
    EXPANDING,
    /** The list was built and published. */
    EXPANDED,
    /** A CANCEL stopped the EXPAND. */
    CANCELLED_EXPANDING,
    /** There was no playlist to expand, or nothing was built. */
    ERROR_EXPANDING,
    /** A SAVE is writing the file. */
    SAVING,
    /** The file was written. */
    SAVED,
    /** There was nothing to save, or the write failed. */
    ERROR_SAVING
}
