/*
 * Handles only the SET_DOWNLOADED action and ignores any other intent. It marks KEY as having a
 * file with status DOWNLOADED and writes the map back to AUDIO_CACHE_FILENAME. It then broadcasts
 * SAVED carrying PATH and the autoplay extras onward, or ERROR; both broadcasts carry KEY.
 */
package cloud.torviria.abdulrahmansudais;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the current one: the registered
 * map of AUDIO_CACHE_FILENAME, else that file, else a new map. AudioCacheService starts it for the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares the saver's foreground notification, posted before the intent is queued.
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"cloud.torviria.abdulrahmansudais.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.KEY");
        Intent result;
        try {
            // A registered map is changed in place, so its listeners see the update; otherwise a
            // copy read from storage is changed and written.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.readCache(this, fileName);
                } catch (FileNotFoundException e) {
                    // A file that doesn't exist yet is not an error: a new default-capacity map
                    // starts the file with this one entry.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The flag is set before the status, so anyone setStatus notifies of DOWNLOADED
            // already finds hasFile true.
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeCache(this, fileName, cache);
            result = new Intent("cloud.torviria.abdulrahmansudais.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra("cloud.torviria.abdulrahmansudais.extra.PATH",
                    intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.PATH"));
            result.putExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY",
                    intent.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra; an absent extra is passed as
            // null.
            result.putExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("cloud.torviria.abdulrahmansudais.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent("cloud.torviria.abdulrahmansudais.AudioCacheUpdater.broadcast.ERROR");
        }
        // The category and KEY are added on both paths, so receivers can match either result to
        // its download.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.torviria.abdulrahmansudais.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
