package cloud.torviria.abdulrahmansudais;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the play-mode preferences and refreshes a list preference's summary whenever its stored
 * value changes.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;
	
	@Override
	public final void a()
	{
		if (this.a == null)
		{
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

		// Install the preference screen and post a message to the handler if it changed
		boolean changed = false;
		PreferenceScreen prefScreen = this.a.a(
				d_3, b());
		PreferenceManager preferenceManager = this.a;
		if (prefScreen != preferenceManager.c)
		{
			if (preferenceManager.c != null)
				preferenceManager.c.l();
			preferenceManager.c = prefScreen;
			changed = true;
		}

		if (changed && prefScreen != null)
		{
			this.b = true;
			if (this.c && !e.hasMessages(
					1))
			{
				e.obtainMessage(
						1).sendToTarget();
			}
		}
		
		// The key must match the one read by PodcastPreferences.getDefaultPlayMode.
		this.playModePreference				=
				(ListPreference) b().c("DEFAULT_PLAY_MODE");
			
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		final SharedPreferences common_prefs;
		
		common_prefs						= PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (common_prefs != null)
		{
			// The listener is only registered between onResume and onPause, so changes made while
			// paused don't reach it.
			common_prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// playModePreference is assigned in a(), which has to run before onResume.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		
		final SharedPreferences common_prefs;
		
		common_prefs						= PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (common_prefs != null)
		{
			common_prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, String key)
	{
		final Preference pref;
		
		pref										= a(key);

		if (pref != null
				&& pref instanceof ListPreference)
		{
			final ListPreference list_pref;
			
			list_pref								= (ListPreference) pref;
			
			pref.a(list_pref.f());
		}
	}
}
