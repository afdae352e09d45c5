/*
 * One static hook shared by every screen, so each onStop passes only itself along and holds no
 * state of its own.
 */
package cloud.torviria.abdulrahmansudais;

import android.app.Activity;

/**
 * Called from each screen's onStop.
 */
public class ActivityStopHandler
{
	/**
	 * Asks the audio cache to save itself if it changed while the screen was shown.
	 */
	public static void onActivityStopped(final Activity activity)
	{
		AudioCacheService.requestSave(activity, null);
	}
}
