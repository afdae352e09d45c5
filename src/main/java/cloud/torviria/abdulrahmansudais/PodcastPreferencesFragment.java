/*
 * Shows the settings from the podcast_preferences XML and keeps each list preference's summary
 * equal to its chosen entry. The change listener is registered in onResume and removed in onPause,
 * so summaries update only while the screen is visible.
 */
package cloud.torviria.abdulrahmansudais;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;
	
	@Override
	public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
	{
		// Install the preference screen from its XML
		addPreferencesFromResource(R.xml.podcast_preferences);
		
		// Keeps the play-mode preference so onResume can set its summary; the key must match the
		// one getDefaultPlayMode reads.
		this.playModePreference				=
				(ListPreference) findPreference("DEFAULT_PLAY_MODE");
			
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		final SharedPreferences common_prefs;
		
		common_prefs						= PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (common_prefs != null)
		{
			// Unregistering here pairs with the registration in onResume, so the default
			// preferences never hold this fragment as a listener after it pauses.
			common_prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// playModePreference is assigned in onCreatePreferences(), which has to run before onResume.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
		final SharedPreferences common_prefs;
		
		common_prefs						= PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (common_prefs != null)
		{
			common_prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	/**
	 * Runs for any changed key; keys without a preference on this screen, or preferences that are
	 * not lists, are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, String key)
	{
		final Preference pref;
		
		pref										= findPreference(key);

		if (pref != null
				&& pref instanceof ListPreference)
		{
			final ListPreference list_pref;
			
			list_pref								= (ListPreference) pref;
			
			pref.setSummary(list_pref.getEntry());
		}
	}
}
