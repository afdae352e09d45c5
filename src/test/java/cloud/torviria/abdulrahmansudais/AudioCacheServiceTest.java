/*
 * Exercises the audio cache service under Robolectric: its in-memory item statuses, positions and
 * file flags, and the helper services it starts to save, load, merge, update and delete cache
 * files, each reporting through a local broadcast. setUp creates one service per test, and tests
 * hand its recorded starts to the helper classes with handOn, then wait for the matching
 * broadcast. The order of handOn calls must match the order in which the service recorded the
 * starts. Cache files are set up or checked directly through the loader's and saver's static read
 * and write methods.
 */
package cloud.torviria.abdulrahmansudais;

import static cloud.torviria.abdulrahmansudais.AndroidHost.app;
import static cloud.torviria.abdulrahmansudais.AndroidHost.await;
import static cloud.torviria.abdulrahmansudais.AndroidHost.handOn;
import static cloud.torviria.abdulrahmansudais.AndroidHost.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of extra keys; the field name, such as FILENAME or FROM_URI, is appended.
     */
    private static final String EXTRA = "cloud.torviria.abdulrahmansudais.extra.";
    /**
     * Prefix of the broadcast actions the service and its helpers send; SAVED, LOADED, ERROR,
     * DELETED or DOWNLOADED is appended.
     */
    private static final String BROADCAST = "cloud.torviria.abdulrahmansudais.AudioCache.broadcast.";
    private static final String KEY = "http://example.org/one.mp3";
    private static final String OTHER_KEY = "http://example.org/two.mp3";

    private ServiceController<AudioCacheService> controller;
    /**
     * The instance under test, called directly as well as through onStartCommand.
     */
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        broadcasts = listen(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "DOWNLOADED");
    }

    /** LocalBroadcastManager outlives the test, so the service leaves it. */
    @After
    public void tearDown() {
        controller.destroy();
    }

    private Intent awaitBroadcast(String action) {
        // Returns the first recorded broadcast with the action, so an older one would win; that is
        // why tests clear the list before waiting for the same action again.
        await(() -> broadcasts.stream().anyMatch(intent -> intent.getAction().equals(BROADCAST + action)));
        return broadcasts.stream().filter(intent -> intent.getAction().equals(BROADCAST + action)).findFirst().get();
    }

    /** Makes the named file current; the loader finds no such file. */
    private void useCacheFile(String name) {
        // No file of this name exists, so the loader reports ERROR, yet the name still becomes the
        // current cache file.
        service.loadCache(name);
        // loadCache only records a start of the loader; handOn actually runs it.
        handOn(AudioCacheLoader.class);
        awaitBroadcast("ERROR");
        // Later waits then see only broadcasts caused after this point.
        broadcasts.clear();
    }

    private static void createFile(String path) throws Exception {
        // The cache directory may not exist yet in a fresh application, so its parents are created
        // first.
        new File(path).getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, which would leave the test
        // checking a leftover file.
        assertTrue(new File(path).createNewFile());
    }

    @Test
    public void savesTheCacheThroughTheSaverOnlyWhenItChanged() throws Exception {
        useCacheFile("save.cache");
        // Changes the in-memory cache, so the save request has something to write.
        service.setStatus(KEY, CacheItem.Status.READY);

        // With a null service the request is only recorded as a start of the cache service, which
        // the next statement delivers by hand.
        AudioCacheService.requestSave(app(), null);
        // The service answers that start by recording a start of the saver.
        service.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        handOn(AudioCacheSaver.class);
        assertEquals("save.cache", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading the file back through the loader's static reader confirms that the saved status
        // reached the disk.
        assertEquals(CacheItem.Status.READY, AudioCacheLoader.readCache(app(), "save.cache").getStatus(KEY));

        // A change made while the saver writes is saved by the next request.
        service.setStatus(OTHER_KEY, CacheItem.Status.READY);
        // Passing the service itself lets it record the saver start directly, without a separate
        // onStartCommand.
        AudioCacheService.requestSave(app(), service);
        Thread.sleep(5);
        // This change comes after the request, so the first SAVED need not include it and the
        // second request has to write it.
        service.setStatus(KEY, CacheItem.Status.ERROR);
        broadcasts.clear();
        handOn(AudioCacheSaver.class);
        awaitBroadcast("SAVED");
        AudioCacheService.requestSave(app(), service);
        broadcasts.clear();
        handOn(AudioCacheSaver.class);
        awaitBroadcast("SAVED");

        // Nothing has changed since the last save, so the service handles this start without
        // recording a saver start.
        AudioCacheService.requestSave(app(), null);
        service.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void loadsASavedCacheFileAndReportsAMissingOne() throws Exception {
        // Builds the file's content in a separate map, written straight to disk with the saver's
        // static writer.
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPositionStatus(KEY, 42, CacheItem.Status.DOWNLOADED);
        saved.setFlag(KEY, true);
        saved.setTempPath(KEY, "/tmp/one.part");
        AudioCacheSaver.writeCache(app(), "load.cache", saved);

        // This entry exists only in memory; it is still READY after the load, so loading keeps
        // entries the file does not hold.
        service.setStatus(OTHER_KEY, CacheItem.Status.READY);
        service.loadCache("load.cache");
        handOn(AudioCacheLoader.class);
        assertEquals("load.cache", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.READY, service.getStatus(OTHER_KEY));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(KEY));
        assertEquals(42, service.getPosition(KEY));
        assertTrue(service.hasFile(KEY));
        assertEquals("/tmp/one.part", service.getItem(KEY).tempPath);
        // The file path for a key is the same whichever map computes it.
        assertEquals(saved.getFilePath(KEY), service.getFilePath(KEY));

        // Switching to another file records a saver start for the current file before the loader
        // start, so they are handed on in that order.
        service.loadCache("missing.cache");
        handOn(AudioCacheSaver.class);
        handOn(AudioCacheLoader.class);
        awaitBroadcast("ERROR");
        // After the failed load, KEY from the earlier file is no longer in the cache.
        assertFalse(service.isCached(KEY));
    }

    @Test
    public void mergesAnotherCacheFileOnceAndDeletesIt() throws Exception {
        useCacheFile("main.cache");
        // The service's own READY for KEY conflicts with the ERROR that the other file holds for
        // it.
        service.setStatus(KEY, CacheItem.Status.READY);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(KEY, CacheItem.Status.ERROR);
        other.setStatus(OTHER_KEY, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeCache(app(), "other.cache", other);

        service.loadAndMerge("other.cache");
        handOn(AudioCacheLoader.class);
        assertEquals("other.cache", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // OTHER_KEY comes from the merged file, while KEY keeps the service's READY instead of the
        // file's ERROR.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(OTHER_KEY));
        assertEquals(CacheItem.Status.READY, service.getStatus(KEY));
        // The merged file is removed some time after LOADED is sent, so the test polls for it to
        // disappear.
        await(() -> !app().getFileStreamPath("other.cache").exists());

        // A second merge of the same name records no start at all, so a file is merged only once.
        service.loadAndMerge("other.cache");
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        // getFilePath answers even for a key the map has never held, giving where its file would
        // be.
        final String path = service.getFilePath(KEY);
        createFile(path);
        service.setFlag(KEY, true);

        // Sends the delete the way a client would: a start command carrying the key in FROM_URI.
        service.onStartCommand(new Intent("cloud.torviria.abdulrahmansudais.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", KEY), 0, 1);
        // DELETED carries the removed path in TO_PATH.
        assertEquals(path, awaitBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(KEY));
        // The item stays in the cache as READY, with only its file flag cleared.
        assertEquals(CacheItem.Status.READY, service.getStatus(KEY));

        // A key with no file returns false.
        assertFalse(service.deleteCachedFile(OTHER_KEY));

        // A delete that finishes after the service is destroyed is still reported.
        createFile(path);
        service.setFlag(KEY, true);
        broadcasts.clear();
        assertTrue(service.deleteCachedFile(KEY));
        controller.destroy();
        awaitBroadcast("DELETED");
    }

    @Test
    public void recordsADownloadForACacheFileNoLongerCurrent() throws Exception {
        useCacheFile("first.cache");
        // Queues a download while first.cache is current.
        assertTrue(service.download(OTHER_KEY, false, false, null));
        // Drops the recorded downloader start, so no transfer runs and the download stays pending.
        shadowOf(app()).getNextStartedService();
        // Switching files saves first.cache and then tries second.cache, which does not exist, so
        // both SAVED and ERROR follow.
        service.loadCache("second.cache");
        handOn(AudioCacheSaver.class);
        handOn(AudioCacheLoader.class);
        awaitBroadcast("SAVED");
        awaitBroadcast("ERROR");

        // Plays the downloader reporting a finished download tagged with first.cache in
        // AUDIO_CACHE_FILENAME.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", KEY)
                        .putExtra(EXTRA + "TO_PATH", service.getFilePath(KEY))
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "first.cache"));
        // Delivers the broadcast to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Because first.cache is no longer current, the service records an updater start, and the
        // updater writes the result into that file.
        handOn(AudioCacheUpdater.class);

        assertEquals(KEY, awaitBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        final AudioCacheMap first = AudioCacheLoader.readCache(app(), "first.cache");
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(KEY));
        assertTrue(first.hasFile(KEY));
        // The live cache, now tied to second.cache, does not gain KEY.
        assertFalse(service.isCached(KEY));

        // A cancelled download of the earlier file lets the service leave the foreground.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.CANCELLED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", OTHER_KEY)
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "first.cache"));
        shadowOf(Looper.getMainLooper()).idle();
        // The pending entry is cleared even though it belongs to a file that is no longer current.
        assertFalse(service.isPending(OTHER_KEY));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientQueriesTheCurrentCache() {
        // onBind returns a ServiceBinder; the cast is unchecked because its type argument is
        // erased at run time.
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>)
                service.onBind(new Intent(app(), AudioCacheService.class))).getService();
        assertSame(service, bound);

        // 1500 is just a position to read back through both getPosition and the item's field.
        bound.setPositionStatus(KEY, 1500, CacheItem.Status.DOWNLOADING);
        bound.setFlag(KEY, true);
        assertEquals(CacheItem.Status.DOWNLOADING, bound.getStatus(KEY));
        assertEquals(1500, bound.getPosition(KEY));
        assertEquals(1500, bound.getItem(KEY).position);
        assertTrue(bound.getItem(KEY).hasFile);
        final String path = bound.getFilePath(KEY);
        // Every file path lies under the cache directory.
        assertTrue(path.startsWith(bound.getCacheDirectory() + "/"));
        // Repeated calls give the same path, and different keys give different paths.
        assertEquals(path, bound.getFilePath(KEY));
        assertNotEquals(path, bound.getFilePath(OTHER_KEY));
        // getFileKey maps a path back to its key only for a key the map holds; for OTHER_KEY,
        // never stored, it returns an empty string.
        assertEquals(KEY, bound.getFileKey(path));
        assertEquals("", bound.getFileKey(bound.getFilePath(OTHER_KEY)));
        // An unknown key reports NONE and is not cached.
        assertEquals(CacheItem.Status.NONE, bound.getStatus(OTHER_KEY));
        assertFalse(bound.isCached(OTHER_KEY));
    }

    @Test
    public void pastCapacityTheOldestFileIsDeleted() throws Exception {
        // KEY gets a real file, while OTHER_KEY is only flagged as having one, so deleting its
        // file later must fail.
        final String path = service.getFilePath(KEY);
        createFile(path);
        service.setFlag(KEY, true);
        final String missingPath = service.getFilePath(OTHER_KEY);
        service.setFlag(OTHER_KEY, true);

        // DEFAULT_CACHE_SIZE new items on top of the two flagged ones push the cache past
        // capacity, so the oldest entries lose their files.
        for (int i = 0; i < AudioCacheService.DEFAULT_CACHE_SIZE; i++) {
            service.setStatus("http://example.org/" + i, CacheItem.Status.READY);
        }

        // KEY was added first, so its delete is reported first, naming it in FROM_URI.
        assertEquals(KEY, awaitBroadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(KEY));
        // Deleting OTHER_KEY's file finds nothing there, so ERROR carries unable_to_delete_file
        // formatted with that path.
        assertEquals(app().getString(R.string.unable_to_delete_file, missingPath),
                awaitBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
