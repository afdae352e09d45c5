/*
 * Checks loading, saving, expanding and cancelling in Podcast25492_PlaylistManager, a service that
 * takes requests as intents and answers with local broadcasts plus a status kept in shared
 * preferences. Most tests call onHandleIntent directly on the test thread through handle, then
 * idle the main looper so that the broadcasts are recorded. Only the cancel test goes through
 * startCommand, so the load runs on the service's worker while the cancel arrives. The current
 * playlist is kept through static methods and is shared with AudioService.playlist, so setUp
 * clears it before each test.
 */
package cloud.torviria.abdulrahmansudais;

import static cloud.torviria.abdulrahmansudais.AndroidHost.app;
import static cloud.torviria.abdulrahmansudais.AndroidHost.await;
import static cloud.torviria.abdulrahmansudais.AndroidHost.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of extra keys; the field name, such as FILENAME or STATUS, is appended.
     */
    private static final String EXTRA = "cloud.torviria.abdulrahmansudais.PlaylistManager.extra.";
    /**
     * Prefix for requests and results; "action." or "broadcast." and a name are appended.
     */
    private static final String ACTION = Podcast25492_PlaylistManager.getActionPrefix();

    private ServiceController<Podcast25492_PlaylistManager> controller;
    private Podcast25492_PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // Clears the static current playlist, which would otherwise carry over from an earlier
        // test.
        Podcast25492_PlaylistManager.setCurrentPlaylist(null);
        controller = Robolectric.buildService(Podcast25492_PlaylistManager.class).create();
        manager = controller.get();
        broadcasts = listen(ACTION + "broadcast.PLAYLIST_LOADED", ACTION + "broadcast.PLAYLIST_NOT_LOADED",
                ACTION + "broadcast.PLAYLIST_SAVED", ACTION + "broadcast.PLAYLIST_EXPANDED", ACTION + "broadcast.ERROR");
    }

    private static Playlist playlist() {
        // Builds a two-track playlist; addTracks takes parallel arrays of files, titles,
        // descriptions and types, one entry per track.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("feed-1", "http://example.org/feed");
        expander.title = "Title";
        expander.author = "Author";
        expander.description = "Description";
        expander.artwork = "art.png";
        return expander.addTracks(new String[] {"one.mp3", "two.mp3"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"audio", "audio"}).build();
    }

    /** Runs the request as the service's worker would, then delivers its broadcasts. */
    private Intent handle(Intent intent) {
        broadcasts.clear();
        // Runs synchronously on the test thread, so every broadcast is queued by the time it
        // returns.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast is the request's final result; earlier ones, such as
        // PLAYLIST_EXPANDED before PLAYLIST_SAVED, stay in the list.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Intent request(String action, String filename) {
        return new Intent(ACTION + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expandRequest() {
        // Names string-array resources that supply the files, titles, descriptions and types of
        // the tracks that expansion adds.
        return new Intent(ACTION + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.play_mode_values)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.play_mode_entries)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.play_mode_entries)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.play_mode_values);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        // Writes the playlist to the application's files, where a load request looks for it.
        new Playlist.PlaylistLoader(playlist()).save(app(), "feed.json");

        final Intent loaded = handle(Podcast25492_PlaylistManager.createLoadIntent(app(), "feed.json"));

        assertEquals(LoadStatus.FRESH, Podcast25492_PlaylistManager.readStatus(app()));
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("feed.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("feed-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist current = Podcast25492_PlaylistManager.getCurrentPlaylist();
        // A loaded playlist also becomes AudioService.playlist, the very same object.
        assertSame(current, AudioService.playlist);
        assertEquals("Author", current.author);
        assertEquals(2, current.tracks.size());
        assertEquals("two.mp3", current.tracks.get(1).file);
        assertEquals("Second", current.tracks.get(1).description);
    }

    @Test
    public void loadFailuresEndInTheirStatus() throws Exception {
        Intent result = handle(Podcast25492_PlaylistManager.createLoadIntent(app(), "missing.json"));
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        // A missing file ends in NOT_FOUND, reported in STATUS.
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(playlist()).save(app(), "old.json");
        // Sleeping 20 ms makes the file older than the 10 ms maximum age in the next request, so
        // the load finds it STALE.
        Thread.sleep(20);
        result = handle(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(LoadStatus.STALE, Podcast25492_PlaylistManager.readStatus(app()));
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());

        // Mode 0 is the private file mode.
        try (OutputStream out = app().openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        result = handle(Podcast25492_PlaylistManager.createLoadIntent(app(), "broken.json"));
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        // Unparsable content leaves no current playlist.
        assertNull(Podcast25492_PlaylistManager.getCurrentPlaylist());

        // An empty file name ends in ERROR and ERROR_LOADING instead of NOT_FOUND.
        result = handle(Podcast25492_PlaylistManager.createLoadIntent(app(), ""));
        assertEquals(LoadStatus.ERROR_LOADING, Podcast25492_PlaylistManager.readStatus(app()));
        assertEquals(ACTION + "broadcast.ERROR", result.getAction());
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        Podcast25492_PlaylistManager.setCurrentPlaylist(playlist());

        handle(expandRequest().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));

        // EXPANDED is sent before SAVED.
        assertEquals(ACTION + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(LoadStatus.SAVED, Podcast25492_PlaylistManager.readStatus(app()));
        final Playlist expanded = Podcast25492_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The header fields are carried over from the playlist before expansion.
        assertEquals("feed-1", expanded.id);
        assertEquals("http://example.org/feed", expanded.source);
        assertEquals("Title", expanded.title);
        assertEquals("Author", expanded.author);
        assertEquals("Description", expanded.description);
        assertEquals("art.png", expanded.artwork);
        assertEquals(2, expanded.tracks.size());
        // The track at index 1 now comes from the resource arrays, and the count is still two.
        assertEquals("DOWNLOAD", expanded.tracks.get(1).file);
        assertEquals("Download", expanded.tracks.get(1).title);

        // Loading the saved file again shows that the expanded tracks were written.
        handle(Podcast25492_PlaylistManager.createLoadIntent(app(), "expanded.json"));
        assertEquals("DOWNLOAD", Podcast25492_PlaylistManager.getCurrentPlaylist().tracks.get(1).file);
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() {
        final Intent result = handle(expandRequest());
        assertEquals(LoadStatus.ERROR_EXPANDING, Podcast25492_PlaylistManager.readStatus(app()));
        assertEquals(ACTION + "broadcast.ERROR", result.getAction());
    }

    @Test
    public void savesTheCurrentPlaylist() {
        Podcast25492_PlaylistManager.setCurrentPlaylist(playlist());

        Intent result = handle(request("SAVE", "saved.json"));
        assertEquals(LoadStatus.SAVED, Podcast25492_PlaylistManager.readStatus(app()));
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", result.getAction());

        // Clearing first proves that the title comes back from the file.
        Podcast25492_PlaylistManager.setCurrentPlaylist(null);
        handle(Podcast25492_PlaylistManager.createLoadIntent(app(), "saved.json"));
        assertEquals("Title", Podcast25492_PlaylistManager.getCurrentPlaylist().title);

        // An empty file name ends in ERROR and ERROR_SAVING.
        result = handle(request("SAVE", ""));
        assertEquals(LoadStatus.ERROR_SAVING, Podcast25492_PlaylistManager.readStatus(app()));
        assertEquals(ACTION + "broadcast.ERROR", result.getAction());
    }

    /**
     * The playlist file is a pipe that the test writes only after the cancel, so the load is
     * running when the cancel arrives.
     */
    @Test
    public void cancelStopsARunningLoad() throws Exception {
        final String pipe = app().getFileStreamPath("pipe.json").getPath();
        // The files directory may not exist yet in a fresh application.
        app().getFilesDir().mkdirs();
        // Needs the mkfifo command on the host; exit code 0 means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe).start().waitFor());

        // Goes through startCommand so the load runs on the worker, where opening the pipe blocks
        // until a writer appears.
        controller.withIntent(Podcast25492_PlaylistManager.createLoadIntent(app(), "pipe.json")).startCommand(0, 1);
        // Waits until the stored status shows that the load is under way.
        await(() -> Podcast25492_PlaylistManager.isLoadingOrExpanding(app()));
        controller.withIntent(new Intent(ACTION + "action.CANCEL")).startCommand(0, 2);
        // Opening the pipe for writing releases the blocked load, and the data is a valid
        // playlist, so only the cancel can lead to CANCELLED_LOADING.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write("{\"timestamp\":0,\"id\":\"x\",\"tracks\":[{\"file\":\"a\"}]}".getBytes("UTF-8"));
        }

        await(() -> Podcast25492_PlaylistManager.readStatus(app()) == LoadStatus.CANCELLED_LOADING);
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // Before any status is stored, the answer is UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, Podcast25492_PlaylistManager.readStatus(app()));
        final String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each row gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding for the stored
        // status; for example SAVING counts only for the third.
        final boolean[][] answers = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // Writes the status under STATUS in the manager's preferences; commit finishes before
            // returning, so the queries see it.
            app().getSharedPreferences("cloud.torviria.abdulrahmansudais.Podcast25492.PlaylistManager", 0)
                    .edit().putString("STATUS", stored[i]).commit();
            // The stored status is the assertion message, naming the row that failed.
            assertEquals(stored[i], answers[i][0], Podcast25492_PlaylistManager.isExpanding(app()));
            assertEquals(stored[i], answers[i][1], Podcast25492_PlaylistManager.isLoadingOrExpanding(app()));
            assertEquals(stored[i], answers[i][2], Podcast25492_PlaylistManager.isSavingOrExpanding(app()));
        }
    }
}
