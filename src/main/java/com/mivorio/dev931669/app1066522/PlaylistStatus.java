package com.mivorio.dev931669.app1066522;

// State of a screen's playlist in its PlaylistManager; persisted and broadcast by name
public enum PlaylistStatus {
    /**
     * Statuses are stored and sent by name, so renaming a constant loses the statuses already
     * saved under the old name.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
