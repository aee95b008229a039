/*
 * The states a playlist request passes through while loading, expanding and saving.
 */
package com.ixbeto.faresabadquranmp3full;

/**
 * The state of the playlist manager's latest request.
 */
enum PlaylistStatus {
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
