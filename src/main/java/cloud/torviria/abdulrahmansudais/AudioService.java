/*
 * Holds the latest playlist in one static volatile field. A load and a later expansion simply
 * replace each other, and readers on any thread see the most recent one.
 */
package cloud.torviria.abdulrahmansudais;

/**
 * Stand-in for the audio player, which is not part of this program: it keeps the playlist that
 * Podcast25492_PlaylistManager last handed it, for package code to read, and plays nothing.
 */
public class AudioService
{
	static volatile Playlist			playlist;
	
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		AudioService.playlist			= playlist;
	}
	
	public static void onPlaylistExpanded(final Playlist playlist)
	{
		AudioService.playlist			= playlist;
	}
}
