/*
 * Exercises Playlist navigation and shuffle directly, the playlist expander against a loopback
 * HTTP server, and the two screens' IntentService playlist managers. Managers are driven by
 * calling onHandleIntent through reflection and reading back the final part of the action of each
 * broadcast they send. The Manager record gathers, for each screen, the manager class, a subclass
 * whose resources yield one silent .m3u entry and the static accessors for the loaded playlist and
 * its status, so each manager test runs one body over both screens. setUp starts the server and
 * registers one receiver for every manager broadcast; handle clears, invokes, idles and returns
 * the kinds in order.
 */
package id.pritafen.laguminangoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Playlist navigation, expansion over HTTP, and both screens' playlist managers as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Extras share this one prefix for both screens, while actions and broadcasts are named per
     * screen through Manager.name.
     */
    private static final String EXTRA = "id.pritafen.laguminangoffline.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms; used as LOAD's maximum age and to age a saved file just past it.
     */
    private static final long ONE_DAY = 86400000L;
    /** The one track entry of the Remote managers: an .m3u list on a loopback server that never answers. */
    private static String silentList;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Released by the server thread on each request for the silent list, so a test can wait until
     * an expansion is stuck in its fetch.
     */
    private final Semaphore silentRequests = new Semaphore(0);
    private HttpServer server;
    private String base;

    /** A screen and its manager (separate code, own names); busy: isLoadingOrExpanding, isExpanding, isSavingOrExpanding all true. */
    private record Manager(Class<? extends Activity> screen, Class<? extends IntentService> service,
                           Class<? extends IntentService> remote, Consumer<Playlist> setPlaylist,
                           Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistStatus> status,
                           Predicate<ContextWrapper> busy) {
        /**
         * For Audio415101 and kind "action.LOAD" this gives
         * "id.pritafen.laguminangoffline.Audio415101.PlaylistManager.action.LOAD".
         */
        String name(String kind) {
            return "id.pritafen.laguminangoffline." + screen.getSimpleName() + ".PlaylistManager." + kind;
        }

        String file() {
            // For Audio416175 this is "Audio416175_playlist.json", the file SAVE writes and LOAD
            // reads.
            return screen.getSimpleName() + "_playlist.json";
        }

        /** R.array.<screen>_track_<kind>, as the screen sends it. */
        int array(String kind) {
            Application app = RuntimeEnvironment.getApplication();
            // Resolved by name at run time; getIdentifier returns 0 when no such array exists.
            return app.getResources().getIdentifier(screen.getSimpleName() + "_track_" + kind, "array",
                    app.getPackageName());
        }
    }

    /**
     * Both screens in a fixed order, so every manager test repeats its body for each.
     */
    private static List<Manager> managers() {
        return List.of(
                new Manager(Audio415101.class, Audio415101_PlaylistManager.class, Remote415101.class,
                        Audio415101_PlaylistManager::setLoadedPlaylist,
                        Audio415101_PlaylistManager::getLoadedPlaylist, Audio415101_PlaylistManager::readStatus,
                        c -> Audio415101_PlaylistManager.isLoadingOrExpanding(c)
                                && Audio415101_PlaylistManager.isExpanding(c)
                                && Audio415101_PlaylistManager.isSavingOrExpanding(c)),
                new Manager(Audio416175.class, Audio416175_PlaylistManager.class, Remote416175.class,
                        Audio416175_PlaylistManager::setCurrentPlaylist,
                        Audio416175_PlaylistManager::getCurrentPlaylist, Audio416175_PlaylistManager::getStatus,
                        c -> Audio416175_PlaylistManager.isLoadingOrExpanding(c) && Audio416175_PlaylistManager.isExpanding(c)
                                && Audio416175_PlaylistManager.isSavingOrExpanding(c)));
    }

    /** The managers of a screen whose only track entry is the silent .m3u list. */
    public static class Remote415101 extends Audio415101_PlaylistManager {
        /**
         * Only lookups made through this manager's own getResources see the replaced arrays.
         */
        @Override
        public Resources getResources() {
            return remote(super.getResources());
        }
    }

    public static class Remote416175 extends Audio416175_PlaylistManager {
        @Override
        public Resources getResources() {
            return remote(super.getResources());
        }
    }

    /**
     * Every string array becomes one element chosen by the suffix of the array's entry name:
     * _files gives the silent list URL, _types gives "playlist" and the rest (titles,
     * descriptions) give "Radio", so a remote expansion always fetches the silent list.
     */
    private static Resources remote(final Resources resources) {
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String name = resources.getResourceEntryName(id);
                return new String[]{name.endsWith("_files") ? silentList
                        : name.endsWith("_types") ? "playlist" : "Radio"};
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Two entries: "Song A" lasting 120 s at the relative path a.mp3, and "Radio" with
            // duration -1 at the relative path live.
            byte[] body = "#EXTM3U\n#EXTINF:120,Song A\na.mp3\n\n#EXTINF:-1,Radio\nlive\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The handler neither sends headers nor closes the exchange, so the client's read waits
        // until something else ends it.
        server.createContext("/silent.m3u", exchange -> silentRequests.release()); // leaves the request unanswered
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        silentList = base + "/silent.m3u";

        IntentFilter filter = new IntentFilter();
        // One filter collects all five broadcast kinds of both managers, ten actions in all.
        for (Manager m : managers()) { // as the screens register their receivers
            for (String kind : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.name("broadcast." + kind));
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A zero delay stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Hands the intent to the manager's onHandleIntent, as its worker thread does. */
    private static void invoke(IntentService manager, Intent intent) {
        try {
            // Taken from IntentService, not the subclass, so the call dispatches to whichever
            // class overrides onHandleIntent.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including an exception thrown inside onHandleIntent (wrapped as
            // InvocationTargetException), fail the test.
            throw new AssertionError(e);
        }
    }

    private List<String> handle(IntentService manager, Intent intent) {
        broadcasts.clear();
        invoke(manager, intent);
        return kinds();
    }

    /** The kinds of broadcast received (PLAYLIST_LOADED, ..., ERROR), once the main looper has run. */
    private List<String> kinds() {
        shadowOf(Looper.getMainLooper()).idle();
        // "...PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
        return broadcasts.stream().map(b -> b.getAction().substring(b.getAction().lastIndexOf('.') + 1)).toList();
    }

    /** The seed playlist (id, name, no tracks) and EXPAND intent, as the screen's startPlaylistExpand sends them. */
    private Intent expand(Manager m, Class<?> service) {
        // Besides building the intent, this replaces the manager's current playlist with an empty
        // seed whose id is the screen's class name.
        m.setPlaylist().accept(new Playlist.PlaylistExpander(m.screen().getName(), m.screen().getSimpleName())
                .build());
        // SAVE_AFTER_EXPANDING makes the manager write the file once expansion ends, which is why
        // EXPANDED is followed by SAVED.
        return new Intent(m.name("action.EXPAND"), null, app, service)
                .putExtra(EXTRA + "FILES_RES_ID", m.array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", m.array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.array("types"))
                .putExtra(EXTRA + "FILENAME", m.file()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(Manager m, String file) {
        return new Intent(m.name("action.LOAD"), null, app, m.service())
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY);
    }

    /**
     * Files, titles and descriptions are the same strings; count 3 gives track0.mp3, track1.mp3
     * and track2.mp3, all of type asset.
     */
    private static Playlist bundled(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Screen", "Songs").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = bundled(3);
        assertEquals(0, playlist.getCurrentIndex());
        // With repeat off, previous at index 0 and a manual next at the last index both fail and
        // leave the index where it was.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.Advance.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 goes to 0 and previous from 0 goes back to 2.
        assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on the same track, but a manual next still moves
        // from 1 to 2.
        assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.Advance.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsCurrentAndPlaysEveryTrackOnce() {
        Playlist playlist = bundled(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling must keep the current track at index 3.
        playlist.shuffle();
        assertEquals(3, playlist.getCurrentIndex());

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // With repeat off, the shuffled order ends after the other five tracks; a track seen twice
        // would make add return false.
        while (playlist.next(Playlist.Advance.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        // previous steps back into the shuffled history, so it lands on a track already played.
        assertTrue(playlist.previous());
        assertTrue(played.contains(playlist.getCurrentIndex()));
    }

    @Test
    public void managersExpandSaveAndLoadAsTheScreensAsk() throws Exception {
        // Built before any screen opens so the screen started later binds to the real services
        // that Host drives.
        Host host = new Host();
        for (Manager m : managers()) {
            IntentService manager = Robolectric.buildIntentService(m.service()).create().get();
            String[] files = app.getResources().getStringArray(m.array("files"));
            String[] titles = app.getResources().getStringArray(m.array("titles"));
            // The audio service already plays this screen's list at its last track
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            Playlist playing = new Playlist.PlaylistExpander(m.screen().getName(), "").expand(files, titles,
                    titles, app.getResources().getStringArray(m.array("types"))).build();
            // The last index, so carrying it over is distinguishable from the default 0.
            playing.setCurrentIndex(files.length - 1);
            audio.get().setPlaylist(playing);

            // EXPAND from the screen's four arrays answers EXPANDED with their tracks, then saves them;
            // the expanded list takes the service's place in it
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expand(m, m.service())));
            assertEquals(PlaylistStatus.SAVED, m.status().apply(app));
            Playlist expanded = m.playlist().get();
            // The expanded playlist takes its index from the service's playlist with the same id:
            // files.length - 1.
            assertEquals(files.length - 1, expanded.getCurrentIndex());
            audio.destroy();
            assertEquals(files.length, expanded.size());
            for (int i = 0; i < files.length; i++) {
                // Uri and title are joined so that a failure shows both for the row that differs.
                assertEquals(files[i] + " " + titles[i], expanded.getItem(i).uri + " " + expanded.getItem(i).title);
                assertTrue(expanded.getItem(i).isAsset());
            }
            // A fresh loader reads the file on its own, showing what SAVE wrote matches the
            // expanded tracks.
            Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
            saved.load(app, m.file());
            assertTrue(saved.getPlaylist(app).hasSameTracks(expanded));

            // SAVE as the screen does on stop; a LOAD within a day gives back tracks, ids and modes
            expanded.setCurrentIndex(2);
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            expanded.shuffle();
            expanded.playerState = AudioService.State.Paused;
            m.setPlaylist().accept(expanded);
            assertEquals(List.of("PLAYLIST_SAVED"), handle(manager,
                    new Intent(m.name("action.SAVE"), null, app, m.service()).putExtra(EXTRA + "FILENAME", m.file())));
            // Clearing the shared playlist forces LOAD to read the file, not reuse the copy in
            // memory.
            m.setPlaylist().accept(null);
            assertEquals(List.of("PLAYLIST_LOADED"), handle(manager, load(m, m.file())));
            assertEquals(m.screen().getName(), broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // FRESH because the file was written moments ago, well within MAX_AGE_MILLISECS of one
            // day.
            assertEquals(PlaylistStatus.FRESH, m.status().apply(app));
            Playlist loaded = m.playlist().get();
            assertTrue(loaded.hasSameTracks(expanded));
            assertEquals(m.screen().getName() + " " + m.screen().getSimpleName(),
                    loaded.playlistId + " " + loaded.playlistName);
            assertEquals("2 ALL_TRACKS SHUFFLE Paused", loaded.getCurrentIndex() + " " + loaded.repeatMode + " "
                    + loaded.shuffleMode + " " + loaded.playerState);
            // With ALL_TRACKS, next never fails, so files.length matching steps show that the
            // loaded playlist keeps the same shuffled order.
            for (int i = 0; i < files.length; i++) { // the shuffled order survives
                assertTrue(expanded.next(Playlist.Advance.MANUAL) && loaded.next(Playlist.Advance.MANUAL));
                assertEquals(expanded.getCurrentIndex(), loaded.getCurrentIndex());
            }

            assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(manager, load(m, "missing.json")));
            // A missing file is reported as NOT_LOADED with status NOT_FOUND.
            assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

            // A day-old file is STALE, and the started screen's receiver falls back to expanding
            Path file = app.getFileStreamPath(m.file()).toPath();
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
            // The saved timestamp becomes one day and one minute old, beyond LOAD's one-day limit.
            json.put("timestamp", System.currentTimeMillis() - ONE_DAY - 60000);
            Files.write(file, json.toString().getBytes("UTF-8"));
            Robolectric.buildActivity(m.screen()).setup();
            // Drains what the new screen starts on its own, so the next recorded start can only
            // come from the screen's answer to the broadcast below.
            host.run();
            assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(manager, load(m, m.file())));
            assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            // toUri(0) covers action, component and extras, so the screen's EXPAND must carry the
            // same arrays, file name and save flag that expand() builds.
            assertEquals(expand(m, m.service()).toUri(0), shadowOf(app).getNextStartedService().toUri(0));
        }
    }

    @Test
    public void cancelStopsRunningExpansion() throws Exception {
        for (Manager m : managers()) {
            IntentService manager = Robolectric.buildIntentService(m.remote()).create().get();
            Intent intent = expand(m, m.remote());
            broadcasts.clear();
            // onHandleIntent runs on its own thread because the silent fetch blocks it.
            Thread worker = new Thread(() -> invoke(manager, intent));
            worker.start();
            // Waits up to 5 s for the server to see the request, so expansion is known to be stuck
            // in the fetch before cancelling.
            assertTrue(silentRequests.tryAcquire(5, TimeUnit.SECONDS));
            assertTrue(m.busy().test(app));

            // CANCEL arrives through onStartCommand on the test thread while the worker is still
            // inside onHandleIntent.
            manager.onStartCommand(new Intent(m.name("action.CANCEL"), null, app, m.remote()), 0, 1);
            // The worker must end within 5 s of the cancel; a join that times out leaves it alive
            // and fails the next check.
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertEquals(List.of("ERROR"), kinds());
            // The cancelled expansion is reported as a single ERROR with status
            // CANCELLED_EXPANDING, and the same status stays readable afterwards.
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status().apply(app));
        }
    }

    @Test
    public void expanderFetchesM3uIntoTracks() {
        // Runs synchronously on the test thread: the asset entry stays one track and the playlist
        // entry is fetched and replaced by its two items, three tracks in all.
        Playlist playlist = new Playlist.PlaylistExpander("Screen", "Songs").expand(
                new String[]{"song.mp3", base + "/list.m3u"}, new String[]{"Song", "Mix"},
                new String[]{"bundled", "remote"}, new String[]{"asset", "playlist"}).build();

        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        AudioItem file = playlist.getItem(1);
        // Relative paths in the list are resolved against the list's URL, so a.mp3 becomes base +
        // "/a.mp3".
        assertEquals(base + "/a.mp3", file.uri);
        assertEquals("Song A", file.title);
        // The entry with a 120 s duration is a cacheable file; the entry with -1 is a live stream.
        assertTrue(file.isCacheable());
        AudioItem stream = playlist.getItem(2);
        assertEquals(base + "/live", stream.uri);
        assertTrue(stream.source.isLive());
        // Tracks from a list take the description of the entry that named the list.
        assertEquals("remote", stream.description);
    }

    @Test
    public void failedFetchFailsExpansion() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Screen", "Songs").expand(
                new String[]{base + "/none.m3u"}, new String[]{"Mix"}, new String[]{""}, new String[]{"url"});
        assertFalse(expander.isRunning() || expander.isCancelled());
        // After a failed fetch the expander is neither running nor cancelled, and build gives null
        // instead of a partial playlist.
        assertNull(expander.build());
    }
}
