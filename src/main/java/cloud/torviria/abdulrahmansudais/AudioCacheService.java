/*
 * Keeps one in-memory audio cache map as the current cache and manages its downloads, saves and
 * loads by starting the downloader, saver, loader and updater services with intents. Their results
 * come back as local broadcasts to four inner receivers, which update the map and re-broadcast
 * status for the UI. currentFileName names the current map, and the static cacheMaps registry maps
 * file names to maps through registerCache and getCache. savingFileName, loadingFileName and
 * queuedFileName keep a second save or load of the same name from starting while one is in flight.
 * activeDownloads and pendingKeys keep the foreground notification up until every counted download
 * has ended. onCreate must run before anything broadcasts, because it creates broadcastManager and
 * registers the receivers.
 */
package cloud.torviria.abdulrahmansudais;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most public accessors delegate to currentCache and return a fixed default (-1, NONE, empty
 * string, false or an empty item) when it is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * SharedPreferences file that holds not-found markers. A cache file name is stored under the
     * prefix below plus the name, and loadAndMerge reads that marker to skip names the loader
     * already failed to find.
     */
    private static final String NOTFOUND_PREFERENCES_NAME = "AudioCacheService";
    private static final String NOTFOUND_PREFERENCES_KEY = "notfound_";
    /**
     * statusChangeListener sends this action on every status change, with the status enum name in
     * STATUS and the item key in FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = "cloud.torviria.abdulrahmansudais.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Default cache capacity.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Every map this service creates or adopts gets this listener. A successful delete becomes a
     * DELETED broadcast; a failed one becomes an ERROR broadcast with a localized message naming
     * the path.
     */
    private final AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Starts as a fresh empty map so the delegating methods work before any cache file is chosen.
     * onDestroy sets it to null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Static, so every instance in the process shares it and it outlives a single service
     * instance. registerCache creates it as a ConcurrentHashMap on first use.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;
    /**
     * An empty name means no cache file has been chosen yet. loadCache then keeps the current
     * map's entries instead of saving them under a name.
     */
    private String currentFileName = "";
    /**
     * hasChanged compares these two times. Every status change stamps lastChangedTime, and a
     * confirmed save of savingFileName stamps lastSavedTime with the time that save started.
     */
    private long lastChangedTime;
    private long lastSavedTime;
    /**
     * Set by startSaver when it launches a save. The saver receiver copies it into lastSavedTime
     * once that save is confirmed.
     */
    private long savingStartTime;

    /**
     * Name whose save is in flight. startSaver refuses a second save of the same name until a
     * saver result clears this, and onCreate and onDestroy reset it.
     */
    private String savingFileName;
    /**
     * Name whose plain load is in flight. startLoader will not start it twice, and loader results
     * for other names are ignored when it comes to clearing it.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver starts a load of this name once the current save ends,
     * whatever the outcome. startLoader and a matching LOADED clear it.
     */
    private String queuedFileName = "";

    // Broadcast manager for local broadcasts
    LocalBroadcastManager broadcastManager;

    // Notification manager that deals with the UI elements
    private NotificationManager notificationManager;

    /**
     * Number of startForegroundNotification calls not yet matched by onDownloadFinished. The
     * service leaves the foreground only when this falls to zero.
     */
    private int activeDownloads = 0;
    /**
     * Built once and reused, so progress updates change the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to the downloader and not yet finished. download checks it to ignore repeat
     * requests, and it is set back to null whenever it empties.
     */
    private Set<String> pendingKeys;

    // Broadcast receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The receivers are created and registered once in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The status listener is built here because its field is final with no initializer. It sends
     * through broadcastManager, which is only assigned in onCreate.
     */
    public AudioCacheService() {
        super();
        statusChangeListener = new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                // Stamping the time makes hasChanged true, so the next saveIfChanged writes the
                // map.
                lastChangedTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.STATUS", status.name());
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                // Forwards the change to an optional external listener after the broadcast.
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Start the service in the foreground, counting the active downloads.
     *
     * @param notification Notification with which to achieve this.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call must be balanced by exactly one onDownloadFinished. For example, two downloads
        // raise the count to 2; the first finish drops it to 1 and the notification stays, and the
        // second drops it to 0 and stops the foreground.
        activeDownloads++;
        // Progress updates use the same notification id, so they replace this notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Requests that the service saves the cache if it has changed.
     * @param context Context that handles the request.
     * @param service Audio cache service handling the request.
     */
    static void requestSave(Context context, AudioCacheService service) {
        // With a live instance the check runs in-process. Otherwise the service is started with
        // SAVE_CACHE and ONLY_IF_CHANGED and no file name, so onStartCommand applies the same
        // hasChanged test and falls back to currentFileName.
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent("cloud.torviria.abdulrahmansudais.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);

    }

    @Override
    public final int getPosition(String key) {
        // -1 when there is no current map.
        return currentCache != null ? currentCache.getPosition(key) : -1;
    }

    /**
     * Setters like this one silently do nothing once onDestroy has cleared currentCache.
     */
    public final void setPosition(String key, int position) {
        if(currentCache!=null) {
            currentCache.setPosition(key, position);
        }
    }

    public final void setPositionStatus(String key, int position, CacheItem.Status status) {
        if(currentCache!=null) {
            currentCache.setPositionStatus(key, position, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if(currentCache!=null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Starts {@link AudioCacheUpdater} service and asks it to record the downloaded file in the given audio cache file.
     * @param audioCacheFilename The audio cache file that should get updated.
     * @param fromUri Original file URI.
     * @param toPath Downloaded file path.
     * @param fromIntent Intent that has detailed downloading information.
     */
    private void updateDownloaded(String audioCacheFilename, String fromUri, String toPath,
            Intent fromIntent) {
        // Nothing is started unless the cache file name, the source URI and the downloaded path
        // are all non-empty.
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("cloud.torviria.abdulrahmansudais.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // All of the downloader broadcast's extras are copied first, so the three puts below
            // override any extras with the same names.
            if (fromIntent != null) {
                intent.putExtras(fromIntent.getExtras());
            }
            intent.putExtra("cloud.torviria.abdulrahmansudais.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("cloud.torviria.abdulrahmansudais.extra.KEY", fromUri);
            intent.putExtra("cloud.torviria.abdulrahmansudais.extra.PATH", toPath);
            // Started as a foreground service so it may start while the app is in the background
            // on newer Android versions. The platform then expects it to call startForeground
            // itself.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Empty or null names are ignored. A null cache removes the entry for the name, and a non-null
     * one replaces any map already registered under it.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps==null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps!=null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Records that the loader found no file for this name. apply writes asynchronously, and
     * loadAndMerge later reads the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFERENCES_KEY+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, which receives only the name in
     * its intent.
     */
    private void startSaver(String filePath, AudioCacheMap cache) {
        if (filePath!= null && filePath.length() > 0) {
            if (cache != null) {
                // A save for a name already in flight is dropped. Changes made meanwhile stay
                // unsaved until a later saveIfChanged, since lastSavedTime will hold this save's
                // start time.
                if (! filePath.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filePath, cache);
                    intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME", filePath);
                    savingFileName = filePath;
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * If the name has no registered map, an empty map (with swap set, the current map) becomes
     * current at once and the loader is started to fill it. If a map is registered, it takes over
     * the listeners. With swap set, it also absorbs the current map's entries before replacing it.
     */
    private void switchCache(String fileName, boolean swap) {
        // Looks the name up in the static registry. Null means nothing registered it yet.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // With swap set and a current map present, the current map itself is kept. For
            // example, entries downloaded before any file was chosen stay and become registered
            // under the new name. Without swap, an empty default-size map is used.
            currentCache = swap && currentCache != null ? currentCache : new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            // Without this hook, status changes on the new map would neither stamp lastChangedTime
            // nor broadcast.
            currentCache.statusListener = statusChangeListener;
            registerCache(fileName, currentCache);
            // The loader's LOADED broadcast comes back to the loader receiver. It calls
            // switchCache again with swap set, and by then this name is registered.
            startLoader(fileName);
        } else {
            // A map registered from elsewhere takes over this service's listeners so its deletes
            // and status changes report here.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;
            // Merging happens only when asked and when the registered map is a different object,
            // so a map never merges into itself.
            if (swap && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // The name becomes current in both branches, even while its load is still running.
        currentFileName = fileName;
    }

    /**
     * False for a null key or when no downloads are pending.
     */
    final boolean isPending(String key) {
        return pendingKeys!=null && key!=null ? pendingKeys.contains(key) : false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a CANCELLED
     * broadcast, and that broadcast sets the status, releases the pending key and balances the
     * download count.
     */
    public final void cancelDownload(final String key) {
        if (currentCache!=null && key!=null && key.length()>0) {
            final CacheItem.Status status = currentCache.getStatus(key);
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("cloud.torviria.abdulrahmansudais.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI", key);
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Delete the file for the given key, if present.
     * @param key Key of file to delete.
     * @return True if the cache has a file for the key and the deletion was started.
     */
    public final boolean deleteCachedFile(final String key) {
        // Requires a current map, a non-empty key and a file recorded for that key.
        if (currentCache!=null && key!=null && key.length() > 0) {
            if (currentCache.hasFile(key)) {
                final String delPath = currentCache.getFilePath(key);
                // The map is captured now because switchCache or mergeCache may replace
                // currentCache before the background delete reports back.
                final AudioCacheMap cache = currentCache;
                if (delPath != null && delPath.length() > 0) {
                    AudioCacheDeleter.DeleteResultCallback callback = new AudioCacheDeleter.DeleteResultCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                // Runs when the background delete finishes. It clears the flag
                                // and resets the status in the map that held the file, so the
                                // item can be downloaded again.
                                cache.setFlag(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, delPath);
                            } else {
                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, delPath));
                            }
                        }
                    };
                    // If the file is already gone, no background work is started. The flag and
                    // status are reset at once and no DELETED broadcast is sent.
                    File f = new File(delPath);
                    if (f.exists()) {
                        AudioCacheDeleter deleter = new AudioCacheDeleter(callback);
                        deleter.execute(delPath);
                    } else {
                        currentCache.setFlag(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                // True whenever the map had a file for the key, even when its recorded path was
                // empty and nothing was done.
                return true;
            }
        }
        return false;
    }

    /**
     * Called once for each counted download that ends. At zero the count is clamped, a changed map
     * is saved and the foreground notification is removed.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            // Clamping keeps an extra call from driving the count negative, which would keep later
            // downloads from ever reaching zero.
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /** Start downloading audio from a given URI. If the URI is already pending, the call is ignored.
     *
     * @param audioUri URI of audio to download.
     * @param overwrite Whether to over-write the current file (true) or not (false).
     * @return True if the file is already pending or in cache, or if the request is successfully queued.
     */
    public final boolean download(final String audioUri, final boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // A repeat request returns before touching the notification, so it adds nothing to
        // activeDownloads.
        if (isPending(audioUri)) {
            return true;
        }
        // The foreground starts before any checks, so every exit below must either call
        // onDownloadFinished or add a pending key whose later result calls it.
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        startForegroundNotification(builder.build());

        if (currentCache != null && audioUri!=null && audioUri.length() > 0) {
            // Without overwrite, a file the map knows about and that still exists on disk is
            // reported as already cached, with no network use.
            if (!overwrite && currentCache.hasFile(audioUri)) {
                final String filePath = currentCache.getFilePath(audioUri);
                final File audioFile = new File(filePath);
                // If the recorded file is missing on disk, control falls through and the file is
                // downloaded again.
                if (audioFile.exists()) {
                    currentCache.setStatus(audioUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(audioUri, filePath);
                    onDownloadFinished();
                    return true;
                }
            }
            // With no connection, control drops to the end and returns false without changing the
            // item's status.
            if (ConnectionChecker.isAvailable()) {
                currentCache.setStatus(audioUri, CacheItem.Status.QUEUED);
                // Makes sure the cache directory exists before the downloader writes there. The
                // result of mkdirs is not checked.
                File dir = new File(currentCache.getCacheDirectory());
                dir.mkdirs();
                // The temp path is recorded in the map before the downloader starts, while the
                // final path goes out as TO_PATH below.
                String tmpPath = currentCache.getTempPath(audioUri);
                currentCache.setTempPath(audioUri, tmpPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI", audioUri);
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.TO_PATH", currentCache.getFilePath(audioUri));
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY", autoPlay);
                // The current cache file name travels with the download so that its result
                // broadcasts can be matched back to it.
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    intent.putExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // The downloader is told to treat a text/html response as unacceptable.
                intent.putStringArrayListExtra("cloud.torviria.abdulrahmansudais.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Added only after the downloader has been started. Later calls for the same URI
                // then return early.
                addPendingKey(audioUri);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Never overwrites and passes no autoplay intent.
     */
    public final boolean downloadAutoplay(String audioUri, boolean autoPlay) {
        return download(audioUri, false, autoPlay, null);
    }


    /**
     * Returns the caching status of a given audio URI.
     * @param audioUri URI to inspect.
     * @return Caching status of the last download attempt for that file.
     */
    @Override
    public final CacheItem.Status getStatus(String audioUri) {
        // NONE when there is no current map.
        return currentCache!=null ? currentCache.getStatus(audioUri) : CacheItem.Status.NONE;
    }

    public final String getCacheDirectory() {
        return currentCache!=null ? currentCache.getCacheDirectory() : "";
    }

    /**
     * Request that the cache is saved if it has changed.
     */
    private void saveIfChanged() {
        // Saves under currentFileName. startSaver ignores an empty name, so nothing is saved
        // before a cache file has been chosen.
        if (hasChanged()) {
            startCurrentSave(currentFileName);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.abdulrahmansudais.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setFlag(String audioUri, boolean flag) {
        if(currentCache!=null) {
            currentCache.setFlag(audioUri, flag);
        }
    }
    final void broadcastDeleted(String audioUri, String audioPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.abdulrahmansudais.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI", audioUri);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.TO_PATH", audioPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.abdulrahmansudais.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips empty names and names already loading. A load started here also clears a matching
     * queued name so it will not be started a second time.
     */
    final void startLoader(String fileName) {
        if (fileName!= null && fileName.length() > 0) {
            if (! fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(queuedFileName)) queuedFileName = "";
            }
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.abdulrahmansudais.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.abdulrahmansudais.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only handles a name other than the current one that the loader has registered. The loaded
     * map absorbs the current map, takes its place under currentFileName, and its own file, marker
     * and registry entry are then removed.
     */
    private boolean mergeCache(String fileName) {
        if (fileName!= null && fileName.length() > 0 && ! fileName.equals(currentFileName)) {
            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusChangeListener;
                    if (cache != currentCache && currentCache != null) {
                        // For example, with "b" current and "a" loaded, map "a" merges from map
                        // "b", becomes currentCache, and is registered under "b". Later saves then
                        // write the merged entries to "b".
                        cache.mergeFrom(currentCache);
                    }
                    currentCache = cache;
                    registerCache(currentFileName, currentCache);
                }
                // The delete result is not used.
                AudioCacheDeleter.DeleteResultCallback callback = new AudioCacheDeleter.DeleteResultCallback() {
                    @Override
                    public void onDeleteResult(boolean result) {

                    }
                };
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file lives.
                final File cacheFile = getFileStreamPath(fileName);
                final String path = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    AudioCacheDeleter deleter = new AudioCacheDeleter(callback);
                    deleter.execute(path);
                }
                // Marking the name keeps later loadAndMerge calls from asking the loader for a
                // file that has been deleted.
                markNotFound(AudioCacheService.this, fileName);
                if (fileName!= null && fileName.length() > 0) {
                    if (cacheMaps!=null) {
                        cacheMaps.remove(fileName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Request that a cache is loaded, merged into the current cache and then deleted.
     *
     * @param fileName Name of the {@link AudioCacheMap} file within the application's storage.
     */
    public final void loadAndMerge(String fileName) {
        // Skips names marked not found and the current name. The loader is started directly with
        // MERGE_AND_DELETE, without startLoader's duplicate guard, and its LOADED result goes to
        // mergeCache.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(NOTFOUND_PREFERENCES_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(NOTFOUND_PREFERENCES_KEY + fileName, false);
                }
            }

            if (! notFound && ! fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME", fileName);
                intent.putExtra("cloud.torviria.abdulrahmansudais.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /** Request that a new cache is loaded. If there is a currently loaded cache, it is first
     * saved and then replaced with the new cache. If a new cache does not already exist,
     * then one is created.
     *
     * @param fileName Name of the {@link AudioCacheMap} file within the application's storage.
     */
    public final void loadCache(String fileName) {
        // The same name returns at once. With no current name the existing map is kept under the
        // new name. Otherwise the current map is registered and saved under its old name, then
        // replaced without a merge.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName==null || currentFileName.length() <= 0) {
                    // For example, downloads made before any file was chosen move into the first
                    // cache file loaded.
                    switchCache(fileName, true);
                    return;
                }
                registerCache(currentFileName, currentCache);
                // The save starts before the switch. startSaver registers the map under the old
                // name and passes only that name, so the saved entries are those of the outgoing
                // map.
                startCurrentSave(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName when
     * SAVE_CACHE names another file.
     */
    private void startCurrentSave(String filePath) {
        startSaver(filePath, currentCache);
    }

    /**
     * Returns the part after the last '/'. A backslash is used only when the path has no '/'. For
     * example, "/data/cache/a.mp3" gives "a.mp3", "x\\b.mp3" gives "b.mp3", a name with neither is
     * returned whole, and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos+1);
        }
        return path;
    }

    /**
     * True when any status change, load or merge was stamped after the start time of the last
     * confirmed save.
     */
    private boolean hasChanged() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName!=null && fileName.length() > 0 ? (cacheMaps!=null ? cacheMaps.get(fileName) : null) : null);
    }

    /**
     * This error broadcast carries the key in FILE as well as the message.
     */
    final void broadcastErrorMessage(String audioUri, String message) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.abdulrahmansudais.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.ERROR_MESSAGE", message);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FILE", audioUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Created on first use, so an empty service holds no set.
     */
    private void addPendingKey(String key) {
        if (pendingKeys==null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(key);
    }

    /**
     * The set is dropped when it empties, so isPending then returns false without a lookup.
     */
    private void removePendingKey(String key) {
        if (pendingKeys!=null) {
            pendingKeys.remove(key);
            if (pendingKeys.isEmpty()) {
                pendingKeys = null;
            }
        }
    }

    /**
     * An empty item is returned when there is no current map.
     */
    public final CacheItem getItem(String key) {
        return currentCache!=null ? currentCache.getItem(key) : CacheItem.empty();
    }

    /**
     * Translates the downloader's broadcasts into map status changes, UI broadcasts, notification
     * progress and download-count bookkeeping.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.AUDIO_CACHE_FILENAME");
            // A result counts as current when it names the current cache file. Otherwise it is
            // applied only if the current map already knows the URI.
            final boolean iscurrent = audioCacheFilename!=null && audioCacheFilename.equals(currentFileName);
            if ("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String audioUri = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI");
                if (audioUri!=null && audioUri.length() > 0) {
                    if (iscurrent || currentCache.isCached(audioUri)) {
                        final String filePath = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.TO_PATH");
                        currentCache.setStatus(audioUri, CacheItem.Status.DOWNLOADING);
                        // Re-adding the key ensures that the later DOWNLOADED, CANCELLED or ERROR
                        // result for this URI releases it.
                        addPendingKey(audioUri);
                        broadcastDownloading(audioUri, filePath);
                    }
                }

            } else if ("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String audioUri = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0) {
                    if (iscurrent || currentCache.isCached(audioUri)) {
                        final String filePath = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.TO_PATH");
                        // The flag is set on a successful download and cleared by deleteCachedFile
                        // after a delete.
                        currentCache.setFlag(audioUri, true);
                        currentCache.setStatus(audioUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay
                        if (intent.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // ignored so the rest of the bookkeeping still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore
                                }
                            }
                        }
                        // Read before the key is removed. Only a download this instance counted,
                        // or one for the current file, decrements activeDownloads.
                        boolean pending = iscurrent || isPending(audioUri);
                        removePendingKey(audioUri);
                        broadcastDownloaded(audioUri, filePath);
                        if (pending) {
                            onDownloadFinished();
                        }
                    }
                    // For a cache file that is not current, the updater records the download in
                    // that file. Its SAVED broadcast then finishes the pending count, or only
                    // re-broadcasts when this branch has already released the key.
                    if (! iscurrent) {
                        final String filePath = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.TO_PATH");
                        updateDownloaded(audioCacheFilename, audioUri, filePath, intent);
                    }
                }

            } else if ("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String audioUri = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI");
                if (audioUri!=null && audioUri.length() > 0) {
                    if (iscurrent || currentCache.isCached(audioUri)) {
                        long progressBytes = intent.getLongExtra("cloud.torviria.abdulrahmansudais.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("cloud.torviria.abdulrahmansudais.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.TO_PATH");
                        // Only the file's name, not its full path, is shown in the notification.
                        String fileName = path!=null ? getFileName(path) : "";
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(fileName);
                        // The byte counts are cast to int for the progress bar, and both default
                        // to 0 when the downloader omits them.
                        builder.setProgress((int) totalBytes, (int) progressBytes, false);

                        Notification notification = builder.build();
                        // Reuses the foreground notification id, so progress replaces the
                        // notification that startForegroundNotification posted.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String audioUri = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI");
                if (audioUri!=null && audioUri.length() > 0) {
                    if (iscurrent || currentCache.isCached(audioUri)) {
                        currentCache.setStatus(audioUri, CacheItem.Status.CANCELLED);
                    }
                    // A download for a cache file no longer current is released even when the
                    // current map does not know its URI.
                    boolean pending = iscurrent || isPending(audioUri);
                    if (pending) {
                        removePendingKey(audioUri);
                        onDownloadFinished();
                    }
                }
            } else if ("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.ERROR".equals(action)) {
                final String audioUri = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI");
                if (audioUri!=null && audioUri.length() > 0) {
                    if (iscurrent || currentCache.isCached(audioUri)) {
                        // With a message from the downloader, the message-only error broadcast is
                        // sent. Otherwise a bare ERROR is sent with an empty FILE.
                        currentCache.setStatus(audioUri, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    // A download for a cache file no longer current is released even when the
                    // current map does not know its URI.
                    boolean pending = iscurrent || isPending(audioUri);
                    if (pending) {
                        removePendingKey(audioUri);
                        onDownloadFinished();
                    }
                }
            }
        }

        private void broadcastDownloading(String fromUri, String filePath) {
            Intent newIntent = new Intent();
            newIntent.setAction("cloud.torviria.abdulrahmansudais.AudioCache.broadcast.DOWNLOADING");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI", fromUri);
            newIntent.putExtra("cloud.torviria.abdulrahmansudais.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(newIntent);
        }

        /**
         * Unlike the outer two-argument version, this broadcast carries no FILE extra.
         */
        private void broadcastErrorMessage(String message) {
            Intent newIntent = new Intent();
            newIntent.setAction("cloud.torviria.abdulrahmansudais.AudioCache.broadcast.ERROR");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra("cloud.torviria.abdulrahmansudais.extra.ERROR_MESSAGE", message);
            broadcastManager.sendBroadcast(newIntent);
        }
    }

    /**
     * Reacts only to results for savingFileName. Every outcome frees the in-flight slot and starts
     * any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.abdulrahmansudais.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingFileName)) {
                    // Stamped with the time the save started, so changes made while the saver
                    // was writing still count as unsaved.
                    lastSavedTime = savingStartTime;
                    // The SAVED broadcast is sent to the UI after the saved time has been
                    // recorded.
                    broadcastSaved(fileName);
                    // Clearing the name lets startSaver begin another save of the same file.
                    savingFileName = "";
                    if (queuedFileName!=null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("cloud.torviria.abdulrahmansudais.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName!=null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("cloud.torviria.abdulrahmansudais.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName!=null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        private void broadcastSaved(String fileName) {
            Intent newIntent = new Intent();
            newIntent.setAction("cloud.torviria.abdulrahmansudais.AudioCache.broadcast.SAVED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(newIntent);
        }
    }

    /**
     * Applies loader results. Merge-and-delete results go to mergeCache; plain loads are applied
     * only if their name is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean mergeAndDelete;
            String filePath;
            if ("cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filePath = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
                if (filePath != null && filePath.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.MERGE_AND_DELETE", false);
                    // The merge path does not check loadingFileName, because loadAndMerge starts
                    // the loader without recording one.
                    if (mergeAndDelete) {
                        // Delete this version and merge
                        if (mergeCache(filePath)) {
                            // Stamped so the merged map is written at the next saveIfChanged.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filePath);
                        }
                    } else if (filePath != null && filePath.equals(currentFileName)) {
                        // With the name registered by now, swap merges the current map into the
                        // loaded one, unless they are already the same object.
                        switchCache(filePath, true);
                        if (filePath.equals(queuedFileName)) queuedFileName = "";
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filePath);
                        loadingFileName = "";
                    }
                }

            } else if ("cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filePath = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
                // Only a cancel for the load recorded as in flight is reported and cleared.
                if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastCancelled(filePath);
                    loadingFileName = "";
                }
            } else if ("cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filePath = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge file that is missing is marked, so loadAndMerge will not request it
                    // again.
                    markNotFound(AudioCacheService.this, filePath);
                } else if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filePath = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without any broadcast.
                if (! mergeAndDelete && filePath != null && filePath.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results of updateDownloaded for cache files that were not current. It fires autoplay
     * only after the file is recorded, and releases the pending download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.abdulrahmansudais.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String filePath = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.PATH");
                    // Autoplay
                    if (intent.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only a still-pending key decrements the
                    // count, so a URI already released by the downloader receiver is not counted
                    // twice.
                    boolean ispending = isPending(key);
                    if (ispending) {
                        removePendingKey(key);
                        broadcastDownloaded(key, filePath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("cloud.torviria.abdulrahmansudais.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.KEY");
                // A cancel or error for a key that is not pending is ignored.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingKey(key);
                    onDownloadFinished();
                }
            } else if ("cloud.torviria.abdulrahmansudais.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingKey(key);
                    onDownloadFinished();
                }
            }
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.abdulrahmansudais.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.abdulrahmansudais.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built lazily because it needs the application context and string resources. The channel id
     * must match the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    // Interface components
    private AudioCacheController.StatusListener statusListener = null;
    /**
     * Assigned once in the constructor and attached to every map that becomes current.
     */
    private final AudioCacheController.StatusListener statusChangeListener;


    /**
     * false when there is no current map.
     */
    public final boolean isCached(String key) {
        return currentCache!=null ? currentCache.isCached(key) : false;
    }

    public final boolean hasFile(String key) {
        return currentCache!=null ? currentCache.hasFile(key) : false;
    }
    public final String getFileKey(String path) {
        // "" when there is no current map.
        return currentCache!=null ? currentCache.getFileKey(path) : "";
    }

    public final String getFilePath(String key) {
        return currentCache!=null ? currentCache.getFilePath(key) : "";
    }

    /**
     * Shared by the notification builder and the channel created in onCreate.
     */
    static final String AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID = "audio_cache";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything broadcasts or registers a receiver, since every broadcast
        // method and the status listener use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low-importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or shared EMPTY map is replaced with a fresh default-size map owned by this
        // instance.
        if (currentCache==null || currentCache==AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Attaching the listener makes status changes on the current map stamp times and
        // broadcast.
        currentCache.statusListener = statusChangeListener;
        // Register broadcast receivers
        if (downloaderReceiver==null) {
            // Receives every downloader result and progress action, matched with the default
            // category the broadcasts carry.
            IntentFilter downloaderFilter = new IntentFilter("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver==null) {
            IntentFilter saverFilter = new IntentFilter("cloud.torviria.abdulrahmansudais.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("cloud.torviria.abdulrahmansudais.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("cloud.torviria.abdulrahmansudais.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new instance begins with no save in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter loaderFilter = new IntentFilter("cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // A new instance begins with no load in flight.
                loadingFileName = "";
            }
        }
        if (updaterReceiver==null) {
            IntentFilter updaterFilter = new IntentFilter("cloud.torviria.abdulrahmansudais.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("cloud.torviria.abdulrahmansudais.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("cloud.torviria.abdulrahmansudais.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so results arriving after this point no longer
        // touch this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFileName has been cleared, so a stale in-flight name cannot block this
        // last save.
        saveIfChanged();
        if (currentCache != null) {
            // Listeners are detached so the map, which may still sit in the static registry, stops
            // calling into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // From here on the delegating accessors return their defaults.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("cloud.torviria.abdulrahmansudais.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("cloud.torviria.abdulrahmansudais.AudioCache.action.SAVE_CACHE")) {
            // This local hides the field. Without a FILENAME extra it falls back to the current
            // name.
            String currentFileName = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
            if (currentFileName == null || currentFileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    currentFileName = this.currentFileName;
                }
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
            if (! onlyIfChanged || hasChanged()) {
                startCurrentSave(currentFileName);
            }
        } else if (action.equals("cloud.torviria.abdulrahmansudais.AudioCache.action.LOAD_CACHE")) {
            final String fileName = this.currentFileName;
            // Without a FILENAME extra, the current name is loaded again. startLoader ignores it
            // if that load is already in flight.
            String fileToLoad = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
            if (fileToLoad == null || fileToLoad.length() == 0) {
                if (fileName != null && fileName.length() > 0) {
                    fileToLoad = currentFileName;
                }
            }
            startLoader(fileToLoad);
        } else if (action.equals("cloud.torviria.abdulrahmansudais.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("cloud.torviria.abdulrahmansudais.AudioCache.action.DOWNLOAD")) {
            // The same entry point the bound API uses, with overwrite and autoplay defaulting to
            // false and the autoplay intent possibly null.
            download(intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI"),
                    intent.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.OVERWRITE", false),
                    intent.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("cloud.torviria.abdulrahmansudais.AudioCache.action.DELETE")) {
            final String audioUri = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI");
            deleteCachedFile(audioUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
