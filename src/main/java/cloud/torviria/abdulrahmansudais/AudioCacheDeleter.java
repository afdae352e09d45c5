/*
 * Runs File.delete for one path on an AsyncTask worker thread and hands the boolean result to the
 * callback on the main thread, so a slow storage delete never blocks the UI.
 */
package cloud.torviria.abdulrahmansudais;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result back on it.
 */
public class AudioCacheDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultCallback callback;

    public AudioCacheDeleter(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a file that doesn't exist or fails to delete gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
