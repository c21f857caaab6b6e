/*
 * Enumerates playlist states in three phases, loading, expanding and saving, each with an
 * in-progress and an error constant, and cancellation only for loading and expanding.
 */
package id.pritafen.laguminangoffline;

/**
 * Where a playlist manager is with its playlist. The managers store the status by name() in
 * their SharedPreferences, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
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
