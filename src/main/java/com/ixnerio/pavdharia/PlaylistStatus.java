package com.ixnerio.pavdharia;

/**
 * What Audio309325_PlaylistManager is doing, or last did.
 */
public enum PlaylistStatus {
	/**
	 * Loading, saving and expanding each have their own running, done, failed and, for loading and
	 * expanding, cancelled values.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
