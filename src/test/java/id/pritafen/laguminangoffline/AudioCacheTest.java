/*
 * Drives AudioCacheService end to end under Robolectric against a real HTTP server on a free
 * loopback port. Services the app starts are not run automatically, so forward plays the system's
 * part. waitFor keeps forwarding, draining the main looper and sleeping until a condition holds or
 * 10 s pass. A receiver records the cache broadcasts, and await removes each one it matches, so
 * the next await needs a fresh broadcast. tearDown destroys every service, clears the static cache
 * entry for KEY and stops the server, so no state carries over into the next test.
 */
package id.pritafen.laguminangoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** AudioCacheService with its downloader, saver, loader and delete task, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the broadcast actions; setUp registers the recorder for each suffix.
     */
    private static final String BROADCAST = "id.pritafen.laguminangoffline.AudioCache.broadcast.";
    /**
     * The cache key every service in these tests uses.
     */
    private static final String KEY = "audio_cache.dat";
    /**
     * Filled in setUp with i cast to byte, so the content repeats every 256 bytes. A truncated or
     * shifted copy then fails the byte comparison.
     */
    private static final byte[] SONG = new byte[20000];

    private HttpServer server;
    private String base;
    /**
     * Written on the server's pool threads and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private Application app;
    /**
     * Every service built through Robolectric controllers in a test, destroyed in tearDown.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    /**
     * Services created by forward, one per class, keyed by class name.
     */
    private final Map<String, Service> workers = new HashMap<>();
    /**
     * await removes the entries it matches; unmatched ones stay for later awaits.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Incremented for every forwarded start, so each onStartCommand gets a distinct startId, as it
     * would from the system.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) { SONG[i] = (byte) i; }
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", SONG);
        // The text/html content type is what the download must refuse.
        serve("/page.mp3", "text/html; charset=utf-8", "<html>Not found</html>".getBytes());
        // Sends headers with length 0, which makes the response chunked, then 100 KB over about 5
        // s. This gives the cancel test time to act mid-download. Write errors after the client
        // goes away are ignored.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) { out.write(new byte[1000]); out.flush(); Thread.sleep(50); }
            }
            catch (Exception ignored) { }
        });
        // A cached pool lets the slow response run without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "DOWNLOADING", "ERROR", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE" }) { filter.addAction(BROADCAST + action); }
        // An intent matches only if every category it carries is in the filter. Adding the default
        // category lets intents that carry it through, while intents with no categories match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            // Records the Accept header of the latest request, so a test can check what the
            // downloader asked for.
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body is known in full, so a fixed Content-Length is sent.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) { controller.destroy(); }
        // Services built by forward have no controller here, so their onDestroy is called
        // directly.
        for (Service worker : workers.values()) { worker.onDestroy(); }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The cache map lives in a static registry shared across services. Clearing KEY keeps one
        // test's entries out of the next.
        AudioCacheService.putCache(KEY, null);
        // A delay of 0 stops the server at once, cutting off a slow response still being sent.
        server.stop(0);
    }

    private AudioCacheService start() {
        // create() runs only onCreate; no start command is delivered.
        controllers.add(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService service = controllers.get(controllers.size() - 1).get();
        // Setting the key starts loading that key's cache file, which answers with LOADED or
        // ERROR.
        service.setCurrentKey(KEY);
        return service;
    }

    /** A service on KEY; its first load finds no file and reports ERROR. */
    private AudioCacheService newService() throws Exception {
        AudioCacheService service = start();
        // Consumes that ERROR, so later awaits on ERROR see only new failures.
        await("ERROR");
        return service;
    }

    /** Hands each intent the app started to its service (one instance per class), as the system would. */
    private void forward() throws Exception {
        Intent intent;
        // Robolectric records startService calls instead of running them; this pops each one in
        // order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service worker = workers.get(name);
            if (worker == null) {
                @SuppressWarnings("unchecked") Class<Service> type = (Class<Service>) Class.forName(name);
                // Created once and reused, as the system keeps one running instance per service.
                worker = Robolectric.buildService(type).create().get();
                workers.put(name, worker);
            }
            worker.onStartCommand(intent, 0, ++startId);
        }
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // A 10 s deadline. Each round forwards starts, runs posted main-thread work, then sleeps
        // 20 ms so the server and background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) { fail("timed out"); }
            forward();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Intent await(String action) throws Exception {
        // A one-element array lets the lambda hand back the match, because locals a lambda
        // captures must be effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Takes the earliest matching broadcast in arrival order.
            for (Intent intent : received) { if ((BROADCAST + action).equals(intent.getAction())) { found[0] = intent; return true; } }
            return false;
        });
        // Removing it means a second await on the same action waits for a new broadcast.
        received.remove(found[0]);
        return found[0];
    }

    private AudioCacheService serviceWithSong(String url) throws Exception {
        AudioCacheService service = newService();
        // A true result means the request was accepted; the download itself finishes later.
        assertTrue(service.startDownload(url, false, false, null));
        assertEquals(url, await("DOWNLOADED").getStringExtra("id.pritafen.laguminangoffline.extra.FROM_URI"));
        return service;
    }

    @Test
    public void downloadsTrackIntoCache() throws Exception {
        String url = base + "song.mp3";
        AudioCacheService service = serviceWithSong(url);
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.hasCachedFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        // The cached file holds exactly the bytes served.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));

        // Requests that download nothing leave the foreground count alone: the next completed
        // download still ends the foreground state and saves.
        await("SAVED");
        // A URL that is already downloaded is not fetched again; the call is accepted and answered
        // with ALREADY_IN_CACHE.
        assertTrue(service.startDownload(url, false, false, null));
        assertEquals(url, await("ALREADY_IN_CACHE").getStringExtra("id.pritafen.laguminangoffline.extra.FROM_URI"));
        // An empty URL is refused outright.
        assertFalse(service.queueDownload(""));
        // The query string makes it a different URL, so this one is really downloaded.
        assertTrue(service.queueDownload(url + "?again"));
        await("DOWNLOADED");
        // After this second real download, the service saves the map under KEY.
        assertEquals(KEY, await("SAVED").getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAnswer() throws Exception {
        String url = base + "page.mp3";
        AudioCacheService service = newService();
        assertTrue(service.startDownload(url, false, false, null));
        // Waits on the item's status first; the ERROR broadcast is then taken from what was
        // recorded.
        waitFor(() -> service.getCacheItem(url).status == CacheItem.Status.ERROR);
        Intent error = await("ERROR");
        // The message names the refused content type.
        assertTrue(error.getStringExtra("id.pritafen.laguminangoffline.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, error.getStringExtra("id.pritafen.laguminangoffline.extra.FILE"));
        assertFalse(service.hasCachedFile(url));
        // Nothing from the refused answer is left on disk.
        assertFalse(new File(service.getCachedPath(url)).exists());
    }

    @Test
    public void cancelsSlowDownload() throws Exception {
        String url = base + "slow.mp3";
        AudioCacheService service = newService();
        assertTrue(service.startDownload(url, false, false, null));
        // Cancels only once bytes are flowing, so the download is interrupted mid-stream.
        await("DOWNLOADING");
        service.cancelDownload(url);
        waitFor(() -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        String path = service.getCachedPath(url);
        assertFalse(new File(path).exists());
        // Both the final file and its .part file must be gone.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deletesCachedTrack() throws Exception {
        String url = base + "song.mp3";
        AudioCacheService service = serviceWithSong(url);
        File file = new File(service.getCachedPath(url));
        assertTrue(service.deleteCache(url));
        controllers.remove(0).destroy(); // before the delete task reports back
        // The broadcast still arrives after the service is gone.
        assertEquals(url, await("DELETED").getStringExtra("id.pritafen.laguminangoffline.extra.FROM_URI"));
        assertFalse(file.exists());
        // getCache(KEY) still returns the map after the service is destroyed, and the entry is no
        // longer marked downloaded.
        assertFalse(AudioCacheService.getCache(KEY).isDownloaded(url));
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        String url = base + "song.mp3";
        AudioCacheService first = serviceWithSong(url);
        String path = first.getCachedPath(url);
        assertEquals(KEY, await("SAVED").getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME"));
        controllers.remove(0).destroy();
        // Dropping the static map forces the next service to read the saved file from disk.
        AudioCacheService.putCache(KEY, null);

        // An entry recorded before the first key is kept beside the loaded ones
        controllers.add(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService second = controllers.get(0).get();
        // Marked before any key is set. The later load must merge it with the loaded entries
        // rather than replace them.
        second.setDownloadFlag("http://early/track.mp3", true);
        second.setCurrentKey(KEY);
        await("LOADED");
        assertTrue(second.hasCachedFile(url));
        assertEquals(path, second.getCachedPath(url));
        assertTrue(second.hasCachedFile("http://early/track.mp3"));
    }

    @Test
    public void mergesAndDeletesOldCacheFile() throws Exception {
        // A second cache file, written directly with AudioCacheSaver before the service starts.
        String oldKey = "Audio416175_cache.dat";
        // Capacity 10, with no drop listener.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileName("http://old/track.mp3", "track.mp3");
        old.setDownloaded("http://old/track.mp3", true);
        AudioCacheSaver.write(app, oldKey, old);
        File oldFile = app.getFileStreamPath(oldKey);

        AudioCacheService service = newService();
        service.mergeAndDelete(oldKey);
        // The LOADED broadcast names the file that was merged.
        assertEquals(oldKey, await("LOADED").getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME"));
        assertTrue(service.hasCachedFile("http://old/track.mp3"));
        // The old file is deleted asynchronously, so the test polls for it.
        waitFor(() -> !oldFile.exists());
        // Its static cache entry is dropped too.
        assertNull(AudioCacheService.getCache(oldKey));
    }

    @Test
    public void mapPastCapacityDeletesDroppedFile() throws Exception {
        List<String> dropped = new ArrayList<>();
        // Capacity 2. The listener records each dropped key together with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> dropped.add(key + " " + deleted));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String name : new String[] { "a", "b", "c" }) {
            new File(dir, name).createNewFile();
            map.setFileName(name, name);
            map.setDownloaded(name, true);
            // Reading a's status after b is added makes a the more recently used entry. Adding c
            // then drops b, the least recently used, instead of a.
            if (name.equals("b")) { map.getStatus("a"); }
        }
        // b is the only drop, and "true" says its file was deleted from disk.
        assertEquals(List.of("b true"), dropped);
        assertFalse(new File(dir, "b").exists());
        assertTrue(map.isDownloaded("a") && map.isDownloaded("c") && !map.hasItem("b"));
    }
}
