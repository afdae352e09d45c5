/*
 * Hosts the podcast settings screen: it inflates a layout, places a PodcastPreferencesFragment in
 * its content container and sets a toolbar as the action bar with an up arrow that closes the
 * screen. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the fragment's list
 * preference writes.
 */
package cloud.torviria.abdulrahmansudais;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	protected Toolbar toolbar;
	
	/**
	 * Falls back to STREAM when the key is missing; PlayMode.valueOf throws
	 * IllegalArgumentException if the stored string matches no constant.
	 */
	public static PlayMode getDefaultPlayMode(final Context context)
	{
		PlayMode play_mode;
		
		play_mode			=			PlayMode.STREAM;
		
		final SharedPreferences common_prefs;
		
		common_prefs		=			PreferenceManager.getDefaultSharedPreferences(context);
		
		if (common_prefs != null)
		{
			final String default_play_mode_value;
			
			default_play_mode_value	= common_prefs.getString("DEFAULT_PLAY_MODE", 
					PlayMode.STREAM.name());
			
			play_mode	=	PlayMode.valueOf(default_play_mode_value);
		}
		
		return play_mode;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        
		// replace, not add, so a recreated activity swaps in a fresh fragment instead of stacking
		// a second one.
		getSupportFragmentManager().beginTransaction().replace(
				R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
        
        toolbar								= findViewById(R.id.toolbar);

        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        
        final ActionBar action_bar			= getSupportActionBar();
        
        if (action_bar != null)
        {
			action_bar.show();

			// Hides the app icon while keeping the up arrow, whose android.R.id.home selection
			// finishes the activity.
			action_bar.setDisplayShowHomeEnabled(false);

			action_bar.setDisplayHomeAsUpEnabled(true);
			action_bar.setHomeButtonEnabled(true);
			action_bar.setTitle(R.string.options_menu_preferences);
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
													
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Notifies ActivityStopHandler after the framework has stopped this activity.
		ActivityStopHandler.onActivityStopped(this);
	}
}
