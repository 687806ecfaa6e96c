/*
 * The state is saved by constant name, so renaming or removing a constant means an earlier saved
 * name no longer matches any constant.
 */
package com.E.L.I.lab.dev3939.andapps051;

/**
 * State of a playlist manager, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
