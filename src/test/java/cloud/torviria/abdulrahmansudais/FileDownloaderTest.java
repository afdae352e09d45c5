/*
 * Runs real downloads through the audio cache service and FileDownloader against a local HTTP
 * server on a free loopback port. setUp fills two arrays with seeded random bytes and serves them
 * under several paths with chosen status codes and content types. It also listens for the cache's
 * DOWNLOADED and ALREADY_IN_CACHE broadcasts. Each test asks the cache service to download, hands
 * the recorded start to FileDownloader, and polls the item's status, because the transfer runs on
 * other threads. The release latch holds back the second half of the slow answer until a test or
 * tearDown counts it down.
 */
package cloud.torviria.abdulrahmansudais;

import static cloud.torviria.abdulrahmansudais.AndroidHost.app;
import static cloud.torviria.abdulrahmansudais.AndroidHost.await;
import static cloud.torviria.abdulrahmansudais.AndroidHost.handOn;
import static cloud.torviria.abdulrahmansudais.AndroidHost.listen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String BROADCAST = "cloud.torviria.abdulrahmansudais.AudioCache.broadcast.";

    /**
     * 200 KiB and 150 KiB, large enough that progress is reported past 64 KiB.
     */
    private final byte[] first = new byte[200 * 1024];
    private final byte[] second = new byte[150 * 1024];
    /**
     * Shared with the server's handler threads; one countDown frees every waiting slow answer.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws IOException {
        // Fixed seeds give different but repeatable contents, so a file saved under the wrong key
        // fails the byte comparison.
        new Random(1).nextBytes(first);
        new Random(2).nextBytes(second);
        // Port 0 lets the system pick a free port, read back when base is built; backlog 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/first.mp3", exchange -> serve(exchange, 200, "audio/mpeg", first, false));
        server.createContext("/second.mp3", exchange -> serve(exchange, 200, "audio/mpeg", second, false));
        // Serves ordinary bytes with status 200 under an HTML content type, so refusing it can
        // only come from the type.
        server.createContext("/page", exchange -> serve(exchange, 200, "text/html; charset=utf-8", second, false));
        // A 404 with a one-byte body.
        server.createContext("/missing.mp3", exchange -> serve(exchange, 404, "text/plain", new byte[1], false));
        server.createContext("/slow.mp3", exchange -> serve(exchange, 200, "audio/mpeg", first, true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        broadcasts = listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
    }

    @After
    public void tearDown() {
        // Frees any slow answer still waiting before the server stops, so its handler does not sit
        // out the ten second wait.
        release.countDown();
        controller.destroy();
        server.stop(0);
    }

    /** A slow answer sends its first half, then waits for the test to release the rest. */
    private void serve(HttpExchange exchange, int code, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full body length goes out as Content-Length, which the client can use as its
        // progress maximum.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Flushing the first half lets the client see partial data, and for the slow path a
            // non-empty part file, before the rest is held back.
            out.write(body, 0, body.length / 2);
            out.flush();
            if (slow) {
                // The result of await is ignored, so after ten seconds the rest is sent anyway.
                release.await(10, TimeUnit.SECONDS);
            }
            // Sends the remainder; for 204800 bytes it starts at offset 102400 and writes 102400
            // bytes.
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    private void awaitStatus(String uri, CacheItem.Status status) {
        await(() -> service.getStatus(uri) == status);
    }

    @Test
    public void downloadsEachFileIntoTheCache() throws Exception {
        final List<Notification> progress = new ArrayList<>();
        final IntentFilter filter = new IntentFilter("cloud.torviria.abdulrahmansudais.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the download notification at each PROGRESS broadcast, capturing its state at that
        // moment.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        // The test later finds this intent among the application's broadcasts, proving that the
        // download fired it.
        final PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.download(base + "/first.mp3", false, true, autoplay));
        handOn(FileDownloader.class);
        awaitStatus(base + "/first.mp3", CacheItem.Status.DOWNLOADED);
        assertTrue(service.downloadAutoplay(base + "/second.mp3", false));
        handOn(FileDownloader.class);
        awaitStatus(base + "/second.mp3", CacheItem.Status.DOWNLOADED);

        assertArrayEquals(first, Files.readAllBytes(new File(service.getFilePath(base + "/first.mp3")).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(service.getFilePath(base + "/second.mp3")).toPath()));
        assertTrue(service.hasFile(base + "/first.mp3"));
        // Index 0 holds the first file's DOWNLOADED and index 1 the second's.
        assertEquals(base + "/second.mp3", broadcasts.get(1).getStringExtra("cloud.torviria.abdulrahmansudais.extra.FROM_URI"));
        // The progress maximum is the first file's Content-Length, 204800.
        assertEquals(first.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The first captured progress is already at least 64 KiB.
        assertTrue(progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS) >= 64 * 1024);
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());

        // A file already downloaded returns true without recording a downloader start.
        assertTrue(service.download(base + "/first.mp3", false, false, null));
        assertNull(shadowOf(app()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // ALREADY_IN_CACHE is the third broadcast and arrives only once the main looper runs.
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", broadcasts.get(2).getAction());
        // No download notification is left after the downloads finish.
        assertNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedAnswersLeaveNoFileAndNoConnectionStartsNothing() {
        for (String uri : new String[] {base + "/page", base + "/missing.mp3"}) {
            assertTrue(service.download(uri, false, false, null));
            handOn(FileDownloader.class);
            awaitStatus(uri, CacheItem.Status.ERROR);
            // Neither the final file nor its part file is left after a refused answer.
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        }

        final ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // Replaces the active network with a disconnected Wi-Fi one; the connectivity broadcast,
        // delivered when the looper idles, makes the change visible to the app.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // With no connection, download returns false and the service leaves the foreground.
            assertFalse(service.download(base + "/second.mp3", false, false, null));
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            // Restored in finally, even when an assertion fails; the check afterwards shows
            // ConnectionChecker sees the network again.
            shadowOf(connectivity).setActiveNetworkInfo(connected);
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ConnectionChecker.isAvailable());
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesItsPart() {
        final String uri = base + "/slow.mp3";
        service.download(uri, false, false, null);
        final ServiceController<FileDownloader> downloader = handOn(FileDownloader.class);
        awaitStatus(uri, CacheItem.Status.DOWNLOADING);
        // The part file grows once the first half arrives, showing that the transfer is under way.
        await(() -> new File(service.getFilePath(uri) + ".part").length() > 0);

        // Records a downloader start carrying the cancel.
        service.cancelDownload(uri);
        // Delivers that start with start id 2 to the same downloader instance that is already
        // running.
        downloader.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        // The rest is released only after the cancel, so the cancel lands in the middle of the
        // transfer.
        release.countDown();

        // A cancelled download leaves neither its final file nor its part file.
        awaitStatus(uri, CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
    }
}
