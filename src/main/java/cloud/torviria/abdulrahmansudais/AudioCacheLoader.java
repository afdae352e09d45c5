/*
 * Runs as an IntentService, so loads happen one at a time on its worker thread. onHandleIntent
 * reads the file named in FILENAME into a fresh map and registers it, then reports by local
 * broadcast whether it loaded, wasn't there, or failed. AudioCacheUpdater also calls readCache
 * directly.
 */
package cloud.torviria.abdulrahmansudais;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the {@link AudioCacheMap} file FILENAME from the app's private storage and registers it
 * with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readCache(Context context, String fileName) throws IOException {
        // The map has the default capacity and no delete listener, so entries read past capacity
        // are evicted and their files deleted with no notice.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            cache.read(in);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME");
        String action = "cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.LOADED";
        try {
            // Registration happens only after the whole file reads without error, so a partly read
            // map is never registered.
            AudioCacheService.registerCache(fileName, readCache(this, fileName));
        } catch (FileNotFoundException e) {
            action = "cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "cloud.torviria.abdulrahmansudais.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.torviria.abdulrahmansudais.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is echoed back unchanged, defaulting to false, for the receiver to act
        // on.
        result.putExtra("cloud.torviria.abdulrahmansudais.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("cloud.torviria.abdulrahmansudais.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
