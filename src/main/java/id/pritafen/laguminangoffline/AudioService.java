/*
 * Drives a single MediaPlayer through the tracks of the Playlist it holds. Each incoming intent
 * goes to handleAction, which resolves it to playTrack, pause, stopPlayback or a move along the
 * playlist. playTrack builds a fresh player for each track and prepares it asynchronously, and
 * from then on onPrepared, onCompletion and onError move playback forward. Every state change
 * passes through setState, which copies the state into the playlist, broadcasts it and rebuilds
 * the notification. A PLAY aimed at a different playlist waits in pendingPlaylistId until the
 * static onPlaylistLoaded reports that playlist, and the track is then started back on the main
 * handler.
 */
package id.pritafen.laguminangoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it for its state and send
 * it the actions below with startService; it reports back through local broadcasts. Everything
 * runs on the main thread except the static onPlaylistLoaded/onPlaylistExpanded, which the
 * playlist managers call from their worker thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from setDataSource until onPrepared. Paused is also set during preparation,
     * so onPrepared then leaves the player unstarted. Stopped follows a STOP, an error or the last
     * completed track.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    // Actions
    private static final String ACTION_START = "id.pritafen.laguminangoffline.audio.action.START";
    private static final String ACTION_PLAY = "id.pritafen.laguminangoffline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "id.pritafen.laguminangoffline.audio.action.PAUSE";
    private static final String ACTION_STOP = "id.pritafen.laguminangoffline.audio.action.STOP";
    private static final String ACTION_NEXT = "id.pritafen.laguminangoffline.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "id.pritafen.laguminangoffline.audio.action.PREVIOUS";

    // Broadcasts
    private static final String STATE_CHANGED = "id.pritafen.laguminangoffline.broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = "id.pritafen.laguminangoffline.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "id.pritafen.laguminangoffline.broadcast.TRACK_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "id.pritafen.laguminangoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ERROR = "id.pritafen.laguminangoffline.broadcast.ERROR";

    // Extras
    private static final String EXTRA_STATE = "id.pritafen.laguminangoffline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "id.pritafen.laguminangoffline.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "id.pritafen.laguminangoffline.extra.ERROR_MESSAGE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "id.pritafen.laguminangoffline.extra.NOW_PLAYING_TEXT";
    /**
     * Read from every incoming intent and sent back unchanged in each STATE_CHANGED, so receivers
     * can tell which player type the state is for.
     */
    private static final String EXTRA_PLAYER_TYPE = "id.pritafen.laguminangoffline.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "id.pritafen.laguminangoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "id.pritafen.laguminangoffline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "id.pritafen.laguminangoffline.extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * One POSITION_CHANGED broadcast per second while Playing.
     */
    private static final long POSITION_INTERVAL = 1000L;

    /**
     * The running instance, for the static playlist callbacks. Set in onCreate, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The track index a START plays when auto-start is on.
     */
    public int startIndex;

    /**
     * Only ACTION_START checks this flag; PLAY, NEXT and PREVIOUS play whatever its value.
     */
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Set by onPrepared and cleared by releasePlayer. Position, duration, seeking and resume all
     * refuse to touch the player while it is false.
     */
    private boolean prepared;
    /**
     * The track the player was built for. It stays set while paused and becomes null on stop,
     * which is how getTitle and hasTrack tell a loaded track from none.
     */
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Keeps its last value when an intent carries no EXTRA_PLAYER_TYPE.
     */
    private int playerType;
    /**
     * A PLAY for a playlist the service does not hold waits here until that playlist is loaded.
     */
    private volatile String pendingPlaylistId;
    /**
     * Written on the main thread before the load intent is sent, and read on the main thread in
     * the runnable posted by onPlaylistLoaded.
     */
    private int pendingIndex;
    /**
     * Runs the position updates and the track start posted by onPlaylistLoaded on the main thread,
     * where the player is used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * The updater only reposts itself while state is Playing, so any other state ends the chain at
     * the next tick. pause and releasePlayer also remove it at once.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                Intent intent = new Intent(POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static playlist callbacks can reach the service as soon as it exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8 and later need the channel to exist before buildNotification uses CHANNEL_ID.
        // IMPORTANCE_LOW keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Pending position ticks and a queued onPlaylistLoaded start are dropped, so none of them
        // runs after the player is released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        // Clears the static reference only if no newer instance has replaced it meanwhile.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The bind intent is handled like a started one, so binding with an action also performs
        // it.
        handleAction(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);
        // START_NOT_STICKY tells the system not to recreate the service after a kill, so
        // onStartCommand never sees a redelivered null intent.
        return START_NOT_STICKY;
    }

    private void handleAction(Intent intent) {
        String action = intent.getAction();
        // The player type is taken before dispatching, so the setState broadcasts of this very
        // action already carry it.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_START.equals(action)) {
            // Without auto-start, START only updates playerType. EXTRA_TRACK_INDEX overrides
            // startIndex when present.
            if (autoStart) {
                playTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex), false);
            }
        } else if (ACTION_PLAY.equals(action)) {
            // With no index extra, PLAY uses the playlist's current track, or startIndex when
            // there is no playlist; playTrack then resumes a paused match.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : startIndex);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The playlist is deferred only when both the id and a load intent are given and the
            // id differs from the one held. Otherwise the index is played against the current
            // playlist.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // The index names a track of another playlist: have its manager load it first.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the PLAY completely, and the pending id is
                    // cleared so a later load of that playlist does not start it.
                    pendingPlaylistId = null;
                }
            } else {
                playTrack(index, false);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // restart is true, so the new index is rebuilt even when it names the loaded item. For
            // example, a one-track ALL_TRACKS playlist wraps to index 0 and replays from the
            // start.
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), true);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), true);
            }
        }
    }

    /**
     * Plays the track at index. Unless restart is set, a PLAY for the loaded track resumes it
     * when paused and leaves it alone otherwise.
     */
    private void playTrack(int index, boolean restart) {
        // An index missing from the playlist, or having no playlist, ignores the request and
        // leaves the state as it is.
        if (playlist == null || !playlist.hasIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // The index becomes current even when the call only resumes or ignores the same item.
        playlist.setCurrentIndex(index);
        // Matching uses isSameItem, not the index. A paused match resumes, a playing or preparing
        // match is left as it is, and a match in any other state is left stopped.
        if (!restart && player != null && currentItem != null && currentItem.isSameItem(item)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }

        // The old player is released before the new track is announced, so no callbacks from it
        // can follow the TRACK_CHANGED.
        releasePlayer();
        currentItem = item;
        Intent trackIntent = new Intent(TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are opened from the playlist's folder, for example folder "audio"
                // and uri "x.mp3" open "audio/x.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed as soon as setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing must be set before prepareAsync, because onPrepared starts playback only
            // in that state.
            setState(State.Preparing);
            Intent textIntent = new Intent(NOW_PLAYING_TEXT_CHANGED);
            textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
            broadcast(textIntent);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source, a missing asset or a rejected data source reports ERROR and stops the
            // whole service.
            fail("Unable to play " + getTitle() + ": " + e.getMessage());
        }
    }

    private void resume() {
        if (player == null) {
            return;
        }
        if (!prepared) {
            // Paused while still preparing: onPrepared starts it.
            setState(State.Preparing);
            return;
        }
        // The player was already prepared, so it can be started directly.
        player.start();
        setState(State.Playing);
        startPositionUpdates();
    }

    private void pause() {
        // Paused and Stopped are ignored. Preparing becomes Paused without touching the player,
        // which cannot be paused before it is prepared.
        if (state == State.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // onPrepared sees Paused and does not start.
            setState(State.Paused);
        }
    }

    private void stopPlayback() {
        // Stopped removes the notification and leaves foreground before stopSelf. A bound service
        // stays alive until its clients unbind.
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    private void fail(String message) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        // The ERROR broadcast goes out before stopPlayback, so receivers see the message before
        // the Stopped state.
        broadcast(intent);
        stopPlayback();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so a new player always starts unprepared.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player other than the current one are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // In Paused, the prepared player is left unstarted until a later PLAY calls resume.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
            startPositionUpdates();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The ticks stop at once, because the state stays Playing until the next track's setState.
        handler.removeCallbacks(positionUpdater);
        // ONE_TRACK gives the same index again, ALL_TRACKS wraps, OFF ends after the last track.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            // restart forces a rebuild, so ONE_TRACK and a one-track ALL_TRACKS playlist replay
            // the same item instead of being treated as already loaded.
            playTrack(playlist.getCurrentIndex(), true);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("Unable to play " + getTitle() + " (error " + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void startPositionUpdates() {
        // Removing first stops a second chain of ticks. post sends the first position at once
        // instead of after a second.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void setState(State newState) {
        state = newState;
        // The state is copied into the playlist, so a playlist handed to a screen or saved to file
        // carries it.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    private void broadcast(Intent intent) {
        // Because categories must all appear in a filter for it to match, each receiver must
        // register with CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground with an ongoing notification while a track is loading or playing; a plain
     * notification while paused; none when stopped.
     */
    private void updateNotification() {
        if (state == State.Playing || state == State.Preparing) {
            // startForeground is called again on each change, which replaces the notification with
            // the new title and icon.
            startForeground(NOTIFICATION_ID, buildNotification(true));
        } else if (state == State.Paused) {
            // stopForeground(false) leaves the posted notification in place. It is then re-posted
            // as not ongoing, so it can be dismissed while paused.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification(false));
        } else {
            stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private Notification buildNotification(boolean ongoing) {
        // The play icon marks active playback and the pause icon the paused state.
        // setOnlyAlertOnce keeps repeated updates quiet.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(ongoing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getTitle())
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.playlistId != null) {
            try {
                // The playlist id is the class name of the screen that plays it.
                Intent screen = new Intent(this, Class.forName(playlist.playlistId));
                screen.putExtra("fromNotification", true);
                screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one
                // PendingIntent and replace its extras. FLAG_IMMUTABLE exists from Android 6.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags));
            } catch (ClassNotFoundException e) {
                // No screen to reopen.
            }
        }
        return builder.build();
    }

    /**
     * Called by the playlist managers (worker thread) when a playlist was loaded from its file.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile instance is read once, so the checks and the post all use the same service.
        final AudioService service = instance;
        if (service != null && loaded != null && loaded.playlistId != null
                && loaded.playlistId.equals(service.pendingPlaylistId)) {
            // The id is cleared at once on the worker thread, so a second report of the same
            // playlist syncs it instead of starting it twice.
            service.pendingPlaylistId = null;
            // setPlaylist and playTrack touch the player and the notification, so they run on the
            // main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.setPlaylist(loaded);
                    service.playTrack(service.pendingIndex, true);
                }
            });
        } else {
            syncPlaylist(loaded);
        }
    }

    /**
     * Called by the playlist managers (worker thread) with the playlist that was expanded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        syncPlaylist(expanded);
    }

    /**
     * Gives a playlist the running service's current index and state when the service holds the
     * same playlist.
     */
    private static void syncPlaylist(Playlist other) {
        AudioService service = instance;
        if (service != null && other != null) {
            Playlist current = service.playlist;
            if (current != null && current.isSameAs(other)) {
                int index = current.getCurrentIndex();
                // The index is copied only if the other playlist has it, since the reloaded or
                // expanded copy may hold fewer tracks.
                if (other.hasIndex(index)) {
                    other.setCurrentIndex(index);
                }
                other.playerState = service.state;
            }
        }
    }

    /**
     * The action getters let bound screens build intents for this service without the private
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported, and setRepeatMode has nothing to
        // store into.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    /**
     * The loaded track, else the playlist's current one, else null.
     */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrent() : null;
    }

    /**
     * The loaded track's title, its URI when it has none, or "" with no track.
     */
    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0)
                ? currentItem.title : currentItem.uri;
    }

    public boolean hasTrack() {
        // Also true while the track is still preparing.
        return player != null && currentItem != null;
    }

    /**
     * Milliseconds into the track, or -1 without a prepared track.
     */
    public int getPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 without a prepared track.
     */
    public int getDuration() {
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before onPrepared is dropped, not remembered.
        if (player != null && prepared) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isLoadingTrack() {
        return state == State.Preparing;
    }

    /**
     * True when the loaded track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }
}
