/*
 * Drives AudioCacheService end to end against a local HttpServer on a free port, whose serve
 * handler is the song source. Each test starts intents through send or calls the service directly,
 * lets Host run the services those calls start, and then checks files, cache items, notifications
 * and the AudioCache broadcasts that listen records in order. The last test drives AudioCacheMap
 * alone to check its eviction and merge rules.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService as the app joins it: started with its intents or called through its binder,
 * the services it starts run by Host, songs served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.MiraLor.BillieEilish.allsongs.offline.";
    private static final byte[] SONG = "ID3 a song".getBytes();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        service = host.cacheService;
        listen();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // A filter must list every category a broadcast carries, so this one matches broadcasts
        // sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Appended in arrival order; last searches from the end.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, without waiting for exchanges still running, such as a slow.mp3
        // body.
        server.stop(0);
    }

    /** song.mp3 at once; slow.mp3 (1 MiB) a KiB every 20 ms; page.html as HTML; anything else 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.equals("/slow.mp3");
        if (!slow && !path.equals("/song.mp3") && !path.equals("/page.html")) {
            // -1 means the 404 is sent with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The length is sent up front: 1 << 20 = 1048576 bytes for slow.mp3, which the loop below
        // writes as 1024 blocks of 1024 bytes.
        exchange.sendResponseHeaders(200, slow ? 1 << 20 : SONG.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!slow) out.write(SONG);
            for (int i = 0; slow && i < 1024; i++) {
                out.write(new byte[1024]);
                out.flush();
                // At 20 ms a block the whole body takes over 20 s, so the test has time to see
                // progress and cancel mid-file.
                Thread.sleep(20);
            }
        }
        catch (IOException | InterruptedException stopped) {
            // the client hung up
        }
    }

    /**
     * Starts AudioCacheService with the action and one extra, then has Host run it and the
     * services it starts in turn, so the results are in place when this returns.
     */
    private void send(String action, String extra, String value) throws Exception {
        host.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
        host.runStartedServices();
    }

    /**
     * Throws rather than returning null, so a bare call such as last("ERROR") is itself an
     * assertion.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PREFIX + "AudioCache.broadcast." + action)) return broadcasts.get(i);
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    @Test
    public void downloadCachesTheSongOnce() throws Exception {
        String uri = base + "song.mp3";
        // Chooses the map file the service saves to; the check further down reads that file back.
        service.setCurrentFilename(AudioplayerActivity.CACHE_FILENAME);
        send("DOWNLOAD", "FROM_URI", uri);
        String path = service.getFilePath(uri);
        assertEquals(new File(service.getDirectory(), service.getFileNameFor(uri)).getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(path, last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));

        // A second request for the same URI is answered with ALREADY_IN_CACHE and the same path.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // An empty URI is refused, here called directly on the service.
        assertFalse(service.download(""));

        // after those refusals, the next song's download is saved with the map and ends the foreground
        String second = base + "song.mp3?2";
        // The query string makes a distinct URI for the same body, so it becomes a new cache item.
        send("DOWNLOAD", "FROM_URI", second);
        assertTrue(AudioCacheLoader.read(host.app, AudioplayerActivity.CACHE_FILENAME).isDownloaded(second));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlOrHttpErrorEndsInError() throws Exception {
        for (String uri : new String[] {base + "page.html", base + "missing.mp3"}) {
            send("DOWNLOAD", "FROM_URI", uri);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            // No partial file remains after an error; getFilePath still gives the path the
            // download would have used.
            assertFalse(new File(service.getFilePath(uri)).exists());
            // The ERROR broadcast names the URI in its FILE extra.
            assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.FILE").contains(uri));
        }
    }

    @Test
    public void progressIsShownAndCancelLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        // download returns true and starts FileDownloader, which has not run yet; the next lines
        // take its intent.
        assertTrue(service.download(uri));
        File file = new File(service.getFilePath(uri));
        // the downloader runs on its own worker thread, as on Android, so CANCEL is queued behind it
        Intent download = shadowOf(host.app).getNextStartedService();
        // Built by hand rather than through Host, so the test can later call onStartCommand on
        // this same instance.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // Robolectric's clock stands still; the downloader reports progress at most twice a second
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Queues the download on the downloader's worker, which runs while the test waits below.
        downloader.get().onStartCommand(download, 0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        host.waitFor(() -> {
            Notification shown = notifications.getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification shown = notifications.getNotification(R.id.audio_download_notification);
        // The notification shows the cached file's name, and its maximum is the length the server
        // sent.
        assertEquals(file.getName(), shadowOf(shown).getContentText());
        assertEquals(1 << 20, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(file.length() > 0);

        service.cancelDownload(uri);
        // Hands the CANCEL that cancelDownload started to the same downloader, whose
        // onStartCommand counts it at once, so the running loop stops.
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        host.waitFor(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        // The partial file is gone once the download ends as cancelled.
        assertFalse(file.exists());
        // Ends the downloader so its worker thread stops.
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheFileAndFlag() throws Exception {
        String uri = base + "song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        File file = new File(service.getFilePath(uri));
        send("DELETE", "FROM_URI", uri);
        // The flag clears some time after the DELETE is handled, so the test waits for it.
        host.waitFor(() -> !service.isDownloaded(uri));
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void savedMapLoadsBackAndMissingFileIsAnError() throws Exception {
        service.setCurrentFilename("a");
        host.runStartedServices();
        // Loading fails because no file "a" exists yet, and the service reports ERROR.
        last("ERROR"); // no file "a" yet
        service.setItemFlag("x", true);
        service.setItemSizeAndStatus("x", 5, CacheItem.Status.DOWNLOADED);
        // Saves the map holding x to file "a".
        send("SAVE_CACHE", "FILENAME", "a");
        assertEquals("a", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // a new service, as after the app's process is restarted, reads the map from the file
        service.onDestroy();
        host = new Host();
        // Registers a receiver again, through the new host.
        listen();
        host.cacheService.setCurrentFilename("a");
        host.runStartedServices();
        // Loading "a" is reported as LOADED, and x comes back with its flag, size and status.
        assertEquals("a", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        CacheItem item = host.cacheService.getItem("x");
        assertTrue(item.downloaded);
        assertEquals(5, item.size);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    }

    @Test
    public void loadIfNotFoundMergesAnOldMapOnce() throws Exception {
        service.setCurrentFilename("old");
        service.setItemFlag("x", true);
        service.setCurrentFilename("new"); // saves "old"
        // y exists only in the map "new".
        service.setItemStatus("y", CacheItem.Status.QUEUED);
        // Runs the save of "old" that the switch started.
        host.runStartedServices();
        File old = host.app.getFileStreamPath("old");
        assertTrue(old.exists());

        // Merges "old" into the current map and deletes its file once done.
        service.loadIfNotFound("old");
        host.waitFor(() -> !old.exists());
        assertTrue(service.isDownloaded("x"));
        assertTrue(service.hasItem("y"));
        // The file is gone, so a second call starts no service.
        service.loadIfNotFound("old");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherMapIsRecordedInItsFile() throws Exception {
        String uri = base + "song.mp3";
        service.setCurrentFilename("a");
        host.runStartedServices();
        service.download(uri);
        // Taken without running it, so the download finishes only after the switch below.
        Intent download = shadowOf(host.app).getNextStartedService();
        service.setCurrentFilename("b"); // the song finishes after the app switched maps
        host.run(download);
        // Runs what the finished download started, which writes the result into file "a".
        host.runStartedServices();
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "a");
        assertTrue(saved.isDownloaded(uri));
        assertEquals(download.getStringExtra(PREFIX + "extra.TO_PATH"), saved.getFilePath(uri));
        // The current map, "b", did not get the song.
        assertFalse(service.hasItem(uri));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void mapEvictsLeastRecentlyUsedFileAndMergeTakesTheNewerEntries() throws Exception {
        List<String> reported = new ArrayList<>();
        // Holds at most two items; the listener records each evicted item's key, its file path and
        // whether the file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (source, path, deleted) -> reported.add(source + " " + path + " " + deleted));
        File a = new File(host.app.getCacheDir(), "a.mp3");
        File b = new File(host.app.getCacheDir(), "b.mp3");
        assertTrue(a.createNewFile() && b.createNewFile());
        map.setFilePath("a", a.getPath());
        map.setFilePath("b", b.getPath());
        // Reading a makes it the most recently used, so b is now the oldest.
        map.getItem("a");
        // A third item exceeds the capacity of 2 and evicts b, deleting b.mp3.
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(List.of("b " + b.getPath() + " true"), reported);
        assertFalse(b.exists());
        assertTrue(a.exists() && map.hasItem("a") && !map.hasItem("b"));

        // Has no listener; it serves only as the merge source.
        AudioCacheMap newer = new AudioCacheMap(2, null);
        newer.setFlag("a", true);
        // a takes the newer map's downloaded flag, and c, which newer lacks, stays.
        map.mergeFrom(newer);
        assertTrue(map.isDownloaded("a"));
        assertTrue(map.hasItem("c"));
    }
}
