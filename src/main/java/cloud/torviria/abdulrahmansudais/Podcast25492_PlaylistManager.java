/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through local broadcasts. The intent's action selects the job, and onHandleIntent handles one
 * intent at a time on the IntentService worker thread. onStartCommand reacts to a cancel intent at
 * once on the main thread by flagging the running loader or expander. Each stage writes a
 * LoadStatus to a field and to a private preferences file, so static helpers such as readStatus
 * can report progress without a service instance. A successful load or expand replaces the static
 * current playlist, which the expand and save jobs then use.
 */
package cloud.torviria.abdulrahmansudais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import cloud.torviria.abdulrahmansudais.Playlist.PlaylistExpander;
import cloud.torviria.abdulrahmansudais.Playlist.PlaylistExpander.ExpanderState;
import cloud.torviria.abdulrahmansudais.Playlist.PlaylistLoader;
import cloud.torviria.abdulrahmansudais.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25492_PlaylistManager extends IntentService
{
	/**
	 * Prefix shared by the four request actions and the five broadcast actions; getActionPrefix
	 * returns it to other code.
	 */
	private final static String			action_prefix		=
																"cloud.torviria.abdulrahmansudais.Podcast25492.PlaylistManager.";
	
	private final static String			action_load			= action_prefix + "action.LOAD";
	
	private final static String			action_save			= action_prefix + "action.SAVE";
	
	private final static String			action_expand		= action_prefix + "action.EXPAND";
	
	private final static String			action_cancel		= action_prefix + "action.CANCEL";
	
	/**
	 * Extras use their own prefix, which lacks the Podcast25492 segment of the action prefix, so
	 * senders and receivers must use these exact constants.
	 */
	private final static String			extra_prefix		=
																"cloud.torviria.abdulrahmansudais.PlaylistManager.extra.";
	
	private final static String			extra_status		= extra_prefix + "STATUS";
	
	private final static String			extra_filename		= extra_prefix + "FILENAME";
	
	private final static String			extra_playlist_id	= extra_prefix + "PLAYLIST_ID";
	
	/**
	 * Maximum accepted file age in milliseconds; a value of zero or less makes loadPlaylist accept
	 * a file of any age.
	 */
	private final static String			extra_max_age		=
																extra_prefix + "MAX_AGE_MILLISECS";
	
	private final static String			extra_files_res_id	= extra_prefix
																	+ "FILES_RES_ID";
	
	private final static String			extra_titles_res_id	= extra_prefix
																	+ "TITLES_RES_ID";
	
	private final static String			extra_descriptions_res_id	= extra_prefix
																			+ "DESCRIPTIONS_RES_ID";
	
	private final static String			extra_track_types_res_id	= extra_prefix
																			+ "TRACK_TYPES_RES_ID";
	
	private final static String			extra_save_after_expanding	= extra_prefix
																			+ "SAVE_AFTER_EXPANDING";
	
	private final static String			bc_action_playlist_loaded	= action_prefix
																			+ "broadcast.PLAYLIST_LOADED";
	
	private final static String			bc_action_playlist_not_loaded	=
																				action_prefix
																						+ "broadcast.PLAYLIST_NOT_LOADED";
	
	private final static String			bc_action_playlist_saved	= action_prefix
																			+ "broadcast.PLAYLIST_SAVED";
	
	private final static String			bc_action_playlist_expanded	= action_prefix
																			+ "broadcast.PLAYLIST_EXPANDED";
	
	private final static String			bc_action_error				= action_prefix
																			+ "broadcast.ERROR";
	
	private final static String			prefs_name					=
																			"cloud.torviria.abdulrahmansudais.Podcast25492.PlaylistManager";
	
	/**
	 * Key under which setStatus stores the LoadStatus name in the prefs_name file, and which
	 * readStatus reads back.
	 */
	private final static String			pref_status					= "STATUS";
	
	/**
	 * Static, so it outlives any single service instance; it is written by a successful load or
	 * expand and by setCurrentPlaylist, and read by the expand and save jobs.
	 */
	private static Playlist				current_playlist			= null;
	
	private LocalBroadcastManager		broadcast_manager;
	
	/**
	 * Volatile because onHandleIntent writes these fields on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile LoadStatus			status						= LoadStatus.UNKNOWN;
	
	private volatile PlaylistLoader		loader;
	
	private volatile PlaylistExpander	expander;
	
	/**
	 * Set only by a cancel intent and never cleared, so every later job this instance handles is
	 * treated as cancelled.
	 */
	private volatile boolean			cancelled;
	
	public Podcast25492_PlaylistManager()
	{
		super("Podcast25492_PlaylistManager");
	}
	
	/**
	 * Puts a max age of zero so the load accepts the file whatever its timestamp, rather than the
	 * one-day default onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent;
		
		intent = new Intent(action_load, null, context,
			Podcast25492_PlaylistManager.class);
		
		intent.putExtra(extra_filename, filename);
		
		intent.putExtra(extra_max_age, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a Playlist only when the loader finished uncancelled, did not fail, and the file is
	 * young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves the status unchanged when the loader was cancelled or reports FAILED.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_millisecs)
	{
		Playlist playlist												= null;
				
		loader															= new PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before loading so the age reflects when the load began; e.g. load_time
				// 100,000 and loader.timestamp 40,000 give an age of 60,000.
				final long load_time									= System.currentTimeMillis();
								
				loader.load(this, filename);
				
				if (!loader.isCancelled()
						&& loader.state != LoaderState.FAILED)
				{
					final long age										= load_time	- loader.timestamp;
					
					// A negative age, meaning the stored timestamp is later than load_time, fails
					// this test whenever a positive max age is set and yields STALE.
					if (max_age_millisecs <= 0 || (age >= 0 && age <= max_age_millisecs))
					{
						playlist										= new Playlist(loader, this);
						
						setStatus(LoadStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(LoadStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
	
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * even while no service instance exists; UNKNOWN when nothing was stored yet.
	 */
	static LoadStatus readStatus(final ContextWrapper context)
	{
		LoadStatus status_result											= LoadStatus.UNKNOWN;
	
		final SharedPreferences common_prefs;
		
		common_prefs														= context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		
		if (common_prefs != null
				&& common_prefs.contains(pref_status))
		{
			// Enum.valueOf throws IllegalArgumentException if the stored string matches no
			// LoadStatus constant.
			status_result													= LoadStatus.valueOf(common_prefs.getString(pref_status, LoadStatus.UNKNOWN.name()));
		}
		
		return status_result;
	}
	
	public static String getActionPrefix()
	{
		return action_prefix;
	}

	static void setCurrentPlaylist(Playlist current_playlist)
	{
		Podcast25492_PlaylistManager.current_playlist						= current_playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
	 * an error broadcast; only a save that completes without IOException reaches SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		LoadStatus load_status												= LoadStatus.ERROR_SAVING;
		
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(LoadStatus.SAVING);
			
			// Reuses the loader field, so onDestroy sees this saving loader; the SAVING status set
			// just before keeps onDestroy from marking it cancelled.
			loader															= new PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					load_status												= LoadStatus.SAVED;
					
					setStatus(load_status);
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Reached on every failure path, including the rejected-input case where SAVING was never
		// set.
		if (load_status != LoadStatus.SAVED)
		{
			setStatus(load_status);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field must be set before broadcastError runs, because the error broadcast carries
	 * status.name() from this field.
	 */
	private void setStatus(final LoadStatus status)
	{
		this.status															= status;
		
		saveStatus(pref_status, status);
	}
	
	private void saveStatus(final String pref_key, final LoadStatus status)
	{
		final SharedPreferences status_prefs								= 
								getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		
		if (status_prefs != null)
		{
			final SharedPreferences.Editor editor							= status_prefs.edit();
			
			if (editor != null)
			{
				editor.putString(pref_key, status.name());
				// commit writes synchronously on this worker thread, so a readStatus call made
				// afterwards from elsewhere sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent;
		
		intent																= new Intent();
		
		intent.setAction(bc_action_playlist_saved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_filename, filename);

		broadcast_manager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcast_manager													= LocalBroadcastManager
										.getInstance(this);
	}

	/**
	 * Sends the current status, plus the filename and playlist id only when they are non-null, so
	 * receivers must treat both extras as optional.
	 */
	private void broadcastError(final String filename, final String playlist_id)
	{
		final Intent intent;
		
		intent																= new Intent();

		intent.setAction(bc_action_error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_status, status.name());

		if (filename != null)
		{
			intent.putExtra(extra_filename, filename);
		}
		
		if (playlist_id != null)
		{
			intent.putExtra(extra_playlist_id, playlist_id);
		}
		
		broadcast_manager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return current_playlist;
	}
	
	/**
	 * These three helpers compare the persisted status, so they reflect the last stage any
	 * instance reached, not whether a service is alive.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final LoadStatus load_status;
		
		load_status														= readStatus(context);
		
		return load_status == LoadStatus.LOADING
				|| load_status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final LoadStatus load_status;
		
		load_status														= readStatus(context);
		
		return load_status == LoadStatus.SAVING
				|| load_status == LoadStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action												= intent.getAction();
			
			if (action_load.equals(action))
			{
				final String filename;
				
				setStatus(LoadStatus.LOADING);
				
				filename													= intent.getStringExtra(extra_filename);

				// The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) applies only when
				// the intent lacks the extra; createLoadIntent always sets it to 0.
				final long max_age_millisecs								= intent.getLongExtra(
						extra_max_age, 1000 * 60 * 60 * 24);

				// The status was already set to LOADING above; this overwrites it before the error
				// broadcast so receivers get ERROR_LOADING.
				if (filename == null
						|| "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				final Playlist playlist;
				
				playlist													= loadPlaylist(filename, max_age_millisecs);
				
				// The load may have been cancelled in the meantime
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcast;
						
						broadcast										= new Intent();
						
						broadcast.setAction(bc_action_playlist_loaded);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before sending so a receiver that calls getCurrentPlaylist sees
						// the newly loaded playlist.
						current_playlist								= playlist;
						
						broadcast.putExtra(extra_filename, filename);
						broadcast.putExtra(extra_playlist_id, playlist.id);
						broadcast_manager.sendBroadcast(broadcast);
					}
				}
				else
				{
					final Intent broadcast;
					
					broadcast = new Intent();
					broadcast.setAction(bc_action_playlist_not_loaded);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader reported FAILED.
					broadcast.putExtra(extra_status, status.name());
					broadcast.putExtra(extra_filename, filename);
					broadcast_manager.sendBroadcast(broadcast);
				}
			}
			else if (action_expand.equals(action))
			{
				final Playlist expanded_playlist;
				
				setStatus(LoadStatus.EXPANDING);
				
				// Expanding works on whatever playlist a previous load, expand or
				// setCurrentPlaylist left here; with none it fails at once.
				expanded_playlist = current_playlist;
				
				if (expanded_playlist == null)
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// All four ids default to 0, which is never a valid resource id, so getStringArray
				// would throw Resources.NotFoundException unless the caller supplies every one.
				final int files_res_id										= 
						intent.getIntExtra(extra_files_res_id, 0);
					
				final int titles_res_id										=
						intent.getIntExtra(extra_titles_res_id, 0);
				
				final int descriptions_res_id								=
						intent.getIntExtra(extra_descriptions_res_id, 0);
				
				final int track_types_res_id								=
						intent.getIntExtra(extra_track_types_res_id, 0);
				
				final String filename										=
						intent.getStringExtra(extra_filename);
				
				// A null filename counts as not empty here, so save can be true; savePlaylist then
				// rejects it and reports ERROR_SAVING.
				final boolean save											=
						!"".equals(filename) 
							&& intent.getBooleanExtra(
									extra_save_after_expanding, false);
				
				final Playlist result;
				
				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the expansion entirely.
				if (cancelled == false)
				{
					if (expanded_playlist != null)
					{
						final Resources resources;
						
						resources										= getResources();
						
						if (resources != null)
						{
							expander									= new PlaylistExpander(expanded_playlist.id, expanded_playlist.source);
									
							if (expander != null)
							{
								final String[] files, titles;
								final String[] descriptions, track_types;
											
								files										= resources.getStringArray(files_res_id);
								titles										= resources.getStringArray(titles_res_id);
								descriptions								= resources.getStringArray(descriptions_res_id);
								track_types									= resources.getStringArray(track_types_res_id);

								expander.title								= expanded_playlist.title;
								expander.author								= expanded_playlist.author;
								expander.description						= expanded_playlist.description;
								expander.artwork							= expanded_playlist.artwork;
										
								// The expander copies the source playlist's metadata above and
								// builds a new Playlist with the resource-array tracks added; the
								// source object is not modified.
								result										= expander.addTracks(files, titles, descriptions, track_types).build();
							}
							else
							{
								result										= null;
							}
						}
						else
						{
							result											= null;
						}
					}
					else
					{
						result												= null;
					}
				}
				else
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, expanded_playlist.id);
					
					return;
				}
				
				// We check these states, because we may have been interrupted  
				if (expander != null
						&& expander.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, expanded_playlist.id);
					
					return;
				}

				if (result != null)
				{
					setStatus(LoadStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(result);
					
					if (result != null)
					{
						final Intent broadcast;
						
						broadcast						 			= new Intent();
						
						broadcast.setAction(bc_action_playlist_expanded);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers and any later save see it.
						current_playlist								= result;
						
						broadcast.putExtra(extra_playlist_id, result.id);
						broadcast_manager.sendBroadcast(broadcast);
					}
					
					// Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
					// first and then either PLAYLIST_SAVED or an error.
					if (save)
					{
						savePlaylist(result, filename);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					
					broadcastError(null, expanded_playlist.id);
				}
			}
			else if (action_save.equals(action))
			{
				// Saves the static current playlist; savePlaylist reports an error when none has
				// been loaded or no filename extra was sent.
				setStatus(LoadStatus.SAVING);
				
				savePlaylist(current_playlist, 
						intent.getStringExtra(extra_filename));
			}
			else if (action_cancel.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null
				&& action_cancel.equals(intent.getAction()))
		{
			cancelled														= true;

			if (loader != null)
			{
				loader.state								= LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			// Requests the service stop; IntentService calls onDestroy only after the job running
			// on the worker thread returns.
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued; its onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running; only a loader that is still loading and an
		// expander that is still active are cancelled when the service is destroyed.
		if (status != LoadStatus.SAVING
				&& loader != null
				&& (loader.state == LoaderState.STARTED
						|| loader.state == LoaderState.RUNNING))
		{
			loader.state								= LoaderState.CANCELLED;
		}
		
		if (expander != null
				&& (expander.state == ExpanderState.STARTED
						|| expander.state == ExpanderState.RUNNING))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
