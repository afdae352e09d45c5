/*
 * Pairs each in-progress phase (LOADING, EXPANDING, SAVING) with its outcomes, so a stored value
 * tells both what ran and how it ended.
 */
package cloud.torviria.abdulrahmansudais;

/**
 * The phase of Podcast25492_PlaylistManager's last request, stored in its preferences.
 */
public enum LoadStatus
{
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
