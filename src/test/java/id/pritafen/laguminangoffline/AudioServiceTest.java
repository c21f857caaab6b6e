/*
 * Drives the real AudioService under Robolectric by handing action intents straight to
 * onStartCommand and running the main looper. It then checks the service's getters, the playlist's
 * index and playerState, and the state and error broadcasts the service sends through
 * LocalBroadcastManager. setUp makes every MediaPlayer source a 2000 ms track (the broken URL
 * fails 500 ms in), registers one receiver that sorts broadcasts into states and errors, builds
 * and binds the service, and gives it a three-track bundled playlist whose id is the Audio416175
 * screen's class name. Each test then sends PLAY, PAUSE, NEXT, PREVIOUS or STOP in turn, and every
 * send idles the looper so that prepare, start and completion callbacks have run before the
 * assertions.
 */
package id.pritafen.laguminangoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common start of the service's action, broadcast and extra names; every name the test builds
     * is this plus a suffix, so a name changed in the service would simply stop matching and the
     * lists would stay empty.
     */
    private static final String P = "id.pritafen.laguminangoffline.";
    /**
     * Length in milliseconds that every fake source reports; tests idle to LENGTH + 100 to get
     * past the end and trigger completion.
     */
    private static final int LENGTH = 2000;
    /**
     * The only source given an error; it is matched by DataSource equality inside the media info
     * provider.
     */
    private static final String BROKEN = "http://localhost/broken.mp3";

    /**
     * STATE extras of the STATE_CHANGED broadcasts in the order received; play() clears it so a
     * test sees only the transitions that follow.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * ERROR_MESSAGE extras of the ERROR broadcasts, kept apart from states.
     */
    private final List<String> errors = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer asks this provider when a data source is set; a fresh MediaInfo per
        // source keeps the error scheduled for BROKEN off the bundled tracks.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
            if (ds.equals(DataSource.toDataSource(BROKEN))) {
                // The error fires 500 ms into playback, so idling 600 ms reaches it and any
                // shorter wait would not.
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        // Registered as the screens do
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One receiver serves both actions, and the action suffix picks the list, so an
                // ERROR is never counted as a state.
                if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);

        // The START intent only reaches create and bind here; no command runs until send calls
        // onStartCommand.
        service = Robolectric.buildService(AudioService.class,
                new Intent(P + "audio.action.START")).create().bind().get();
        // The playlist id is the screen's class name, which is the class the notification's
        // content intent is expected to open.
        playlist = makePlaylist(Audio416175.class.getName());
        service.setPlaylist(playlist);
    }

    private static Playlist makePlaylist(String id) {
        return new Playlist(id, "test", new ArrayList<>(Arrays.asList(
                new AudioItem("track01.wav", "Track 1", "", AudioItem.Source.ASSET),
                new AudioItem("track02.wav", "Track 2", "", AudioItem.Source.ASSET),
                new AudioItem("track03.wav", "Track 3", "", AudioItem.Source.ASSET))));
    }

    /**
     * A negative index leaves out TRACK_INDEX, which is how PAUSE, NEXT, PREVIOUS and STOP are
     * sent.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Without idling, the callbacks the player posts to the main looper would not run and no
        // state broadcast would arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts a track, then drops its Preparing and Playing broadcasts so the test's later checks
     * see only what happens afterwards.
     */
    private void play(int index) {
        send(service.getPlayAction(), index);
        states.clear();
    }

    @Test
    public void playsTheChosenBundledTrackWithNotification() {
        send(service.getPlayAction(), 1);

        // A fresh PLAY reports Preparing and then Playing, each exactly once.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Track 2", service.getTitle());
        assertEquals(LENGTH, service.getDuration());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        // Position follows the looper clock: after 700 ms of idling it must be at least 700.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(service.getPosition() >= 700);

        // The ongoing notification reopens the playing screen
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The content intent names the screen whose class name is the playlist id and marks itself
        // with fromNotification.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio416175.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesWithoutReloading() {
        play(0);
        send(service.getPauseAction(), -1);
        // Position is read right after pausing, then compared again after 500 ms to show that it
        // stays frozen.
        int position = service.getPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.isPaused());
        assertEquals(position, service.getPosition());

        send(service.getPlayAction(), 0);
        // Paused then Playing, with no Preparing in between, shows the resume reused the prepared
        // player.
        assertEquals(Arrays.asList("Paused", "Playing"), states);
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(0);
        send(service.getNextAction(), -1);
        assertEquals("Track 2", service.getTitle());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getPreviousAction(), -1);
        assertEquals("Track 1", service.getTitle());
        assertEquals(0, playlist.getCurrentIndex());

        // STOP releases the track, after which the position reads -1.
        send(service.getStopAction(), -1);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // Idling past the end fires completion; with ONE_TRACK the index stays at 1 and the same
        // track is prepared and played again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // With ALL_TRACKS, completing the last track (index 2) wraps round to index 0, "Track 1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getTitle());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // With OFF, completing the last track keeps index 2 and reports one Stopped, which is also
        // stored in the playlist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Stopped"), states);
        assertEquals(AudioService.State.Stopped, playlist.playerState);
    }

    @Test
    public void playerErrorIsReportedAndStops() {
        // A URL source, unlike the asset playlists, makes the service stream.
        service.setPlaylist(new Playlist("remote", "remote", new ArrayList<>(Arrays.asList(
                new AudioItem(BROKEN, "Broken", "", AudioItem.Source.URL)))));
        play(0);
        assertTrue(service.isStreaming());
        // 600 ms passes the error scheduled at 500 ms for BROKEN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertEquals(1, errors.size());
        // The error message carries the track's title, so checking for "Broken" ties the message
        // to the failing item.
        assertTrue(errors.get(0).contains("Broken"));
        assertEquals(Arrays.asList("Stopped"), states);
        assertFalse(service.hasTrack());
    }

    @Test
    public void loadedPlaylistGetsTheServiceIndexAndState() {
        play(2);
        Playlist loaded = makePlaylist(Audio416175.class.getName());
        // A playlist loaded with the same id as the one playing receives the service's current
        // index (2) and its Playing state.
        AudioService.onPlaylistLoaded(loaded);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, loaded.playerState);

        // A PLAY for another playlist waits for that playlist to be loaded
        Intent load = new Intent(app, Audio415101_PlaylistManager.class);
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYLIST_ID", "other");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        // Called without idling so that the load request can be checked before the playlist
        // arrives.
        service.onStartCommand(intent, 0, 1);
        // The PLAY was not carried out at once; the service first started the load intent from
        // PLAYLIST_LOAD_INTENT.
        assertEquals(Audio415101_PlaylistManager.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Playlist other = makePlaylist("other");
        // Delivering the playlist with id "other" lets the pending PLAY run once the looper idles:
        // the service adopts it and plays index 1, "Track 2".
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        assertEquals("Track 2", service.getTitle());
    }
}
