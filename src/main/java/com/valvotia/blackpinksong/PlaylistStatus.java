package com.valvotia.blackpinksong;

/**
 * Status of the playlist manager's last load, save or expand, kept in shared prefs and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Renaming or reordering a constant can change the meaning of values already kept in shared
	 * prefs.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
