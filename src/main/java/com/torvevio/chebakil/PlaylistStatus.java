package com.torvevio.chebakil;

/**
 * Where a playlist manager stands with its last request; stored by name in its preferences.
 */
enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant strands values already saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
