/*
 * Runs as a foreground IntentService. onStartCommand posts the notification before the base class
 * queues the intent. onHandleIntent writes the map AudioCacheService has registered under
 * FILENAME, then broadcasts SAVED or ERROR with the file name. AudioCacheUpdater shares writeCache
 * and startInForeground.
 */
package cloud.torviria.abdulrahmansudais;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered {@link AudioCacheMap} of FILENAME to that file in the app's private
 * storage. AudioCacheService starts it for the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started by ContextCompat.startForegroundService must go to the foreground. The
     * channel is the one AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        // Posts under one fixed notification id, so repeated starts update a single notification
        // instead of adding more.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, AudioCacheService.AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    static void writeCache(Context context, String fileName, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE truncates and rewrites the file; try-with-resources closes it even when
        // write throws.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued, so the foreground
        // requirement is met at once rather than when the worker reaches the intent.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Starts as ERROR and becomes SAVED only after a full write, so an unregistered name and
        // an IOException are reported alike.
        String action = "cloud.torviria.abdulrahmansudais.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                writeCache(this, fileName, cache);
                action = "cloud.torviria.abdulrahmansudais.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
