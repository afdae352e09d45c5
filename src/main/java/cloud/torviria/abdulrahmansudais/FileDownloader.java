/*
 * onStartCommand runs on the main thread and records a cancel at once, while onHandleIntent
 * handles one queued intent at a time on the worker. A queued CANCEL intent only clears its mark;
 * a download streams into TO_PATH.part and checks for a cancel between reads. An HTTP status,
 * content type, I/O error or failed rename all lead to one path that deletes the temp file and
 * broadcasts ERROR with a message. Success renames the file and broadcasts DOWNLOADED with the
 * autoplay extras.
 */
package cloud.torviria.abdulrahmansudais;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP(S) into a temporary file beside TO_PATH, which replaces TO_PATH when
 * complete. Requests run one at a time; DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or
 * ERROR go out as local broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "cloud.torviria.abdulrahmansudais.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "cloud.torviria.abdulrahmansudais.extra.";
    /**
     * Minimum number of bytes between PROGRESS broadcasts: 65536.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * URIs whose downloads are cancelled: filled in onStartCommand on the main thread, so a cancel
     * reaches the download that is running; the queued CANCEL intent clears its URI behind it.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The URI is marked even when nothing is downloading it; the CANCEL intent that super
            // queues removes the mark later.
            cancelledUris.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // If the cancelled download has already removed the mark, this removal finds nothing.
            cancelledUris.remove(fromUri);
            return;
        }
        final File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        final File temp = new File(target.getPath() + ".part");
        broadcast(result("DOWNLOADING", intent));
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            // getResponseCode sends the request, so a host that can't be reached throws here and
            // goes to the IOException path.
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Codes of 400 and above are errors; redirects and other codes below 400 go on to read
            // the body.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error = "Unacceptable content type " + type;
            } else {
                // getContentLength gives -1 when the server sends no length.
                final long total = connection.getContentLength();
                // Reports about every 1%, but no more often than every 64 KB: for 100 MB the step
                // is 1048576; for 1 MB, or an unknown length of -1, it is 65536.
                final long step = Math.max(PROGRESS_STEP, total / 100);
                long bytes = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check comes before each read, so a cancel stops the copy within
                    // one 8 KB buffer; read returning -1 ends the copy normally.
                    while (!cancelledUris.contains(fromUri) && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        if (bytes - reported >= step) {
                            reported = bytes;
                            final Intent progress = result("PROGRESS", intent);
                            progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes);
                            progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                            broadcast(progress);
                        }
                    }
                }
                // remove both tests and clears the mark, so a later download of the same URI isn't
                // cancelled by it.
                if (cancelledUris.remove(fromUri)) {
                    temp.delete();
                    broadcast(result("CANCELLED", intent));
                    return;
                }
                // The partial file takes the target's name only once it is complete, so the target
                // never holds a partial download.
                if (!temp.renameTo(target)) {
                    error = "Unable to move " + temp + " to " + target;
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            // finally also runs on the cancelled return, so the connection is closed on every
            // path.
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (error != null) {
            // The temp file may not exist, as after an HTTP error; delete then just returns false.
            temp.delete();
            final Intent failed = result("ERROR", intent);
            failed.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", error);
            broadcast(failed);
        } else {
            final Intent downloaded = result("DOWNLOADED", intent);
            downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
            broadcast(downloaded);
        }
    }

    /**
     * Every broadcast names the request's URI, target path and audio cache file.
     */
    private Intent result(String name, Intent request) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras the request lacks are copied as null.
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
