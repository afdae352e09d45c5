/*
 * An immutable playlist whose constructor copies the track list. It is built either by
 * PlaylistLoader after reading its JSON file or by PlaylistExpander from parallel arrays. Both
 * helpers keep a volatile state that another thread may set to CANCELLED, and their loops check it
 * between tracks. PlaylistLoader also works the other way, taking a Playlist's fields and saving
 * them back as JSON with a fresh timestamp.
 */
package cloud.torviria.abdulrahmansudais;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's playlist: where it came from, what it is, and its tracks in order. Playlists are
 * stored as JSON files in the app's private storage.
 */
public class Playlist
{
	public static class Track
	{
		final String					file;
		
		final String					title;
		
		final String					description;
		
		final String					track_type;
		
		Track(final String file, final String title, final String description,
				final String track_type)
		{
			this.file					= file;
			this.title					= title;
			this.description			= description;
			this.track_type				= track_type;
		}
	}
	
	final String						id;
	
	final String						source;
	
	final String						title;
	
	final String						author;
	
	final String						description;
	
	final String						artwork;
	
	final List<Track>					tracks;
	
	Playlist(final PlaylistLoader loader, final Context context)
	{
		// The context is not used; the private constructor copies the list, so later changes to
		// the loader's tracks don't reach the playlist.
		this(loader.id, loader.source, loader.title, loader.author, loader.description,
				loader.artwork, loader.tracks);
	}
	
	private Playlist(final String id, final String source, final String title,
			final String author, final String description, final String artwork,
			final List<Track> tracks)
	{
		this.id							= id;
		this.source						= source;
		this.title						= title;
		this.author						= author;
		this.description				= description;
		this.artwork					= artwork;
		this.tracks						= new ArrayList<Track>(tracks);
	}
	
	/**
	 * Reads a playlist file, or writes one with the time of saving. Another thread may cancel a
	 * load by setting state to CANCELLED; the load stops at the next track.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			STARTED,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}
		
		/**
		 * Volatile, so a cancel set on another thread is seen by the loop at its next check.
		 */
		volatile LoaderState			state			= LoaderState.STARTED;
		
		/**
		 * Milliseconds since the epoch: set by System.currentTimeMillis on save and taken from the
		 * file on load.
		 */
		long							timestamp;
		
		String							id;
		
		String							source;
		
		String							title;
		
		String							author;
		
		String							description;
		
		String							artwork;
		
		final List<Track>				tracks			= new ArrayList<Track>();
		
		public PlaylistLoader()
		{
		}
		
		public PlaylistLoader(final Playlist playlist)
		{
			id							= playlist.id;
			source						= playlist.source;
			title						= playlist.title;
			author						= playlist.author;
			description					= playlist.description;
			artwork						= playlist.artwork;
			// The Track objects themselves are shared; their fields are final.
			tracks.addAll(playlist.tracks);
		}
		
		boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}
		
		/**
		 * A missing file throws FileNotFoundException; content that isn't a playlist ends in
		 * FAILED.
		 */
		void load(final Context context, final String filename) throws IOException
		{
			// A loader cancelled before it starts reads nothing and stays CANCELLED.
			if (isCancelled())
			{
				return;
			}
			
			state						= LoaderState.RUNNING;
			
			final StringBuilder text	= new StringBuilder();
			
			try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8"))
			{
				final char[] buffer		= new char[4096];
				int count;
				
				while ((count = reader.read(buffer)) > 0)
				{
					text.append(buffer, 0, count);
				}
			}
			
			try
			{
				final JSONObject json	= new JSONObject(text.toString());
				
				// timestamp, id and tracks are required; a missing one throws JSONException and
				// ends in FAILED.
				timestamp				= json.getLong("timestamp");
				id						= json.getString("id");
				// optString with a null fallback gives null for an absent key, and save's put with
				// a null value leaves that key out again.
				source					= json.optString("source", null);
				title					= json.optString("title", null);
				author					= json.optString("author", null);
				description				= json.optString("description", null);
				artwork					= json.optString("artwork", null);
				
				final JSONArray items	= json.getJSONArray("tracks");
				
				for (int i = 0; i < items.length(); i++)
				{
					if (isCancelled())
					{
						// Returns with state CANCELLED, keeping the tracks read so far in the
						// list.
						return;
					}
					
					final JSONObject item	= items.getJSONObject(i);
					
					// Each track must have a file; its other fields may be absent.
					tracks.add(new Track(item.getString("file"), item.optString("title", null),
							item.optString("description", null), item.optString("track_type", null)));
				}
				
				state					= LoaderState.FINISHED;
			}
			catch (JSONException e)
			{
				// Malformed JSON is not rethrown, so callers must check state after load to tell
				// FAILED from FINISHED.
				state					= LoaderState.FAILED;
			}
		}
		
		void save(final Context context, final String filename) throws IOException
		{
			state						= LoaderState.RUNNING;
			// Stamped before writing, so the file records when it was saved.
			timestamp					= System.currentTimeMillis();
			
			final JSONObject json		= new JSONObject();
			final JSONArray items		= new JSONArray();
			
			try
			{
				json.put("timestamp", timestamp);
				json.put("id", id);
				json.put("source", source);
				json.put("title", title);
				json.put("author", author);
				json.put("description", description);
				json.put("artwork", artwork);
				
				for (final Track track : tracks)
				{
					items.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("track_type", track.track_type));
				}
				
				json.put("tracks", items);
			}
			catch (JSONException e)
			{
				// Unlike load, a JSON failure here is rethrown as IOException after state is set
				// to FAILED.
				state					= LoaderState.FAILED;
				
				throw new IOException(e);
			}
			
			try (Writer writer = new OutputStreamWriter(
					context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))
			{
				// The whole document is built in memory and written in one call.
				writer.write(json.toString());
			}
			
			state						= LoaderState.FINISHED;
		}
	}
	
	/**
	 * Builds a playlist with the given id and source from the tracks it is handed.
	 */
	public static class PlaylistExpander
	{
		public enum ExpanderState
		{
			STARTED,
			RUNNING,
			FINISHED,
			CANCELLED
		}
		
		volatile ExpanderState			state			= ExpanderState.STARTED;
		
		final String					id;
		
		final String					source;
		
		String							title;
		
		String							author;
		
		String							description;
		
		String							artwork;
		
		private final List<Track>		tracks			= new ArrayList<Track>();
		
		public PlaylistExpander(final String id, final String source)
		{
			this.id						= id;
			this.source					= source;
		}
		
		/**
		 * The four arrays run in parallel, one track per file.
		 */
		PlaylistExpander addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] track_types)
		{
			// A cancelled expander stays CANCELLED, and adding tracks then does nothing.
			if (!isCancelled())
			{
				state					= ExpanderState.RUNNING;
			}
			
			// The loop runs to files.length, so a shorter titles, descriptions or track_types
			// array throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				tracks.add(new Track(files[i], titles[i], descriptions[i], track_types[i]));
			}
			
			// Returns itself so calls can be chained before build.
			return this;
		}
		
		Playlist build()
		{
			if (!isCancelled())
			{
				state					= ExpanderState.FINISHED;
			}
			
			// Builds even when cancelled, with the tracks added so far; title, author, description
			// and artwork stay null unless set.
			return new Playlist(id, source, title, author, description, artwork, tracks);
		}
		
		void cancel()
		{
			// May be called from any thread; addTracks stops at its next track.
			state						= ExpanderState.CANCELLED;
		}
		
		boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}
	}
}
