/*
 * Drives the PodcastPreferences screen under Robolectric. One test walks the activity from setup
 * through a play-mode change, the home button and stop, checking the toolbar, the stored
 * preference, the list summary and the cache-save service request. The other checks the static
 * getDefaultPlayMode lookup against the default shared preferences, before and after a value is
 * written.
 */
package cloud.torviria.abdulrahmansudais;

import static cloud.torviria.abdulrahmansudais.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void screenShowsAndStoresThePlayModeAndSavesTheCacheOnStop() {
        // setup() takes the activity through create, start and resume, so the toolbar and fragment
        // exist before they are looked up.
        final ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        final PodcastPreferences activity = controller.get();

        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());

        final PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        final ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Nothing is stored yet under DEFAULT_PLAY_MODE, so the summary shows the Stream entry.
        assertEquals("Stream", playMode.getSummary().toString());

        // Setting the value writes it through to the default shared preferences under the same key
        // and refreshes the summary to the matching entry label.
        playMode.setValue("DOWNLOAD");
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(app()).getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download", playMode.getSummary().toString());

        // A home item stands in for the toolbar's navigation button and must finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());

        // Pausing and stopping are what start the save service; the intent must carry
        // ONLY_IF_CHANGED set to true.
        controller.pause().stop();
        final Intent save = shadowOf(app()).getNextStartedService();
        assertEquals("cloud.torviria.abdulrahmansudais.AudioCache.action.SAVE_CACHE", save.getAction());
        assertTrue(save.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.ONLY_IF_CHANGED", false));
    }

    @Test
    public void defaultPlayModeIsStreamUntilAnotherIsStored() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app()));
        // commit() writes synchronously, so the next lookup already sees DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app()));
    }
}
