/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) in the
 * background, one request at a time, and reports each result with a local broadcast. Each step
 * writes a PlaylistStatus both to a field and to private SharedPreferences, so other components
 * can read progress through the static helpers without a service instance. A load replaces the
 * static currentPlaylist. An expand reads that playlist, builds a larger one, replaces it and may
 * save it. A save writes it out. A cancel request is handled at once in onStartCommand, which
 * flags it and cancels whichever loader or expander is held.
 */
package id.pritafen.laguminangoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;


/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio416175_PlaylistManager extends IntentService {

    // Actions and broadcasts handled by this service
    public static final String PLAYLIST_ACTIONPREFIX =
            "id.pritafen.laguminangoffline.Audio416175.PlaylistManager.";
    /**
     * Actions that onHandleIntent dispatches on; ACTION_CANCEL does its work in onStartCommand
     * instead.
     */
    public static final String ACTION_LOAD = PLAYLIST_ACTIONPREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PLAYLIST_ACTIONPREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PLAYLIST_ACTIONPREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PLAYLIST_ACTIONPREFIX + "action.CANCEL";
    /**
     * Results go out through LocalBroadcastManager; error broadcasts carry the status name in the
     * STATUS extra.
     */
    public static final String BROADCAST_PLAYLISTLOADED =
            PLAYLIST_ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLISTNOTLOADED =
            PLAYLIST_ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLISTEXPANDED =
            PLAYLIST_ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLISTSAVED =
            PLAYLIST_ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            PLAYLIST_ACTIONPREFIX + "broadcast.ERROR";
    /**
     * Name of the private preferences file; the status is stored in it under the PLAYLIST_STATUS
     * key.
     */
    private static final String PLAYLIST_PREFS = "id.pritafen.laguminangoffline.Audio416175.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    // Parameters for Intents
    private static final String FILE_PATH = "id.pritafen.laguminangoffline.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID = "id.pritafen.laguminangoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 turns the age check in loadPlaylist off; if the extra is missing,
     * onHandleIntent uses one day.
     */
    private static final String MAX_AGE = "id.pritafen.laguminangoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These extras hold resource IDs of string arrays for an expand; a missing extra reads as 0.
     */
    private static final String FILES_RESID = "id.pritafen.laguminangoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RESID = "id.pritafen.laguminangoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESID = "id.pritafen.laguminangoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACKTYPES_RESID = "id.pritafen.laguminangoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "id.pritafen.laguminangoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "id.pritafen.laguminangoffline.PlaylistManager.extra.STATUS";

    // 24 hours
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static so that it outlives each service instance and is visible to the static accessors;
     * load and expand replace it only on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy, which runs on the main thread,
     * reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread and stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Both are held in fields so that onStartCommand and onDestroy can cancel work still running
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Obtained in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager localBroadcaster;

    public Audio416175_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio416175_PlaylistManager");
    }

    /**
     * Uses a max age of 0, so the file is loaded however old its timestamp is; the caller passes
     * the intent to startService.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null /* uri */, context, Audio416175_PlaylistManager.class);
        intent.putExtra(FILE_PATH, filePath);
        intent.putExtra(MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back to
     * the enum, e.g. "SAVED" gives PlaylistStatus.SAVED.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS)) {
                String statusString = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * With EXPANDING stored, this check and both of the next two return true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix () {
        return PLAYLIST_ACTIONPREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(FILE_PATH);
                final long maxAge = intent.getLongExtra(MAX_AGE, ONE_DAY_MILLISECS);

                // An empty path still appears in the error broadcast, because only a null path is
                // left out.
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filePath, null);
                } else {
                    Playlist playlist = loadPlaylist(filePath, maxAge);

                    //Notify Listeners success / failure
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation takes priority over a null result and overwrites whatever
                        // status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filePath, null);
                    } else if (playlist == null) {
                        // The STATUS extra gives the reason loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                        Intent localIntent =
                                new Intent();
                        localIntent.setAction(BROADCAST_PLAYLISTNOTLOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(STATUS, status.name());
                        localIntent.putExtra(FILE_PATH, filePath);

                        localBroadcaster.sendBroadcast(localIntent);
                    } else if (playlist != null) {
                        Intent localIntent =
                                new Intent();
                        localIntent.setAction(BROADCAST_PLAYLISTLOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced only when a playlist was actually
                        // loaded.
                        currentPlaylist = playlist;

                        localIntent.putExtra(FILE_PATH, filePath);
                        localIntent.putExtra(PLAYLIST_ID, playlist.playlistId);

                        localBroadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String saveFileName = "";

                // Without a loaded parent, expandedPlaylist stays null and the request ends in
                // ERROR_EXPANDING, with a null playlistId.
                Playlist parent = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (parent != null) {
                    playlistId = parent.playlistId;
                    filesResId = intent.getIntExtra(FILES_RESID, 0);
                    titlesResId = intent.getIntExtra(TITLES_RESID, 0);
                    descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESID, 0);
                    trackTypesResId = intent.getIntExtra(TRACKTYPES_RESID, 0);

                    // If the extra is missing this is null; "".equals(null) is false, so the save
                    // flag is still read, and savePlaylist later rejects the null path with
                    // ERROR_SAVING.
                    saveFileName = intent.getStringExtra(FILE_PATH);

                    if (!("".equals(saveFileName))) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before this point stops the expand before it starts; the
                    // reported status is kept so the check below does not report it a second time.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, parent.playlistId);
                    } else if (parent != null) {
                        //Expand from Android's resource file
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander takes the parent's id, name and metadata; expand
                            // then receives the four arrays in the order files, titles,
                            // descriptions, track types.
                            expander = new Playlist.PlaylistExpander(parent.playlistId, parent.playlistName);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = parent.author;
                                expander.artworkUri = parent.artworkUri;

                                expander.description = parent.description;

                                expander.genre = parent.genre;

                                expandedPlaylist = expander.expand(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }

                final String filePath = saveFileName;

                //Notify Listeners success / failure; a cancel reported above is not reported again
                if (parent != null && expander != null && expander.isCancelled()
                        && status != PlaylistStatus.CANCELLED_EXPANDING) {
                    // Reached when a cancel from onStartCommand or onDestroy stopped the expander
                    // while it was working.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (expandedPlaylist == null && status != PlaylistStatus.CANCELLED_EXPANDING) {
                    // Covers a missing parent, missing resources, and expand or build producing
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the expanded playlist before currentPlaylist is
                    // switched to it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent localIntent =
                                new Intent();
                        localIntent.setAction(BROADCAST_PLAYLISTEXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist changes only after AudioService has been given the
                        // expanded one.
                        currentPlaylist = expandedPlaylist;

                        localIntent.putExtra(PLAYLIST_ID, expandedPlaylist.playlistId);

                        localBroadcaster.sendBroadcast(localIntent);
                    }

                    // The save runs on the same worker thread, so the status moves from EXPANDED
                    // to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filePath);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(FILE_PATH);
                // Saves whatever playlist is current, which may be null and then ends in
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling occurs in onStartCommand, prior to onHandleIntent
            }
        }
    }

    /***
     * Saves the playlist if there is one and a file path was given
     *
     * @param playlist The playlist to save
     * @param filePath The location of the file.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        // A null playlist, or a null or empty path, fails at once without creating a loader.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filePath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Held in the field so that a cancel request can reach it; onDestroy leaves it alone
            // because the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filePath);

                    // SAVED is set only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    sendPlaylistSavedBroadcast(filePath);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filePath, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance's own checks and broadcasts, and the preference serves
        // the static getStatus.
        status = newStatus;
        saveStatus(PLAYLIST_STATUS, newStatus);
    }

    private void sendPlaylistSavedBroadcast(String filePath) {
        Intent localIntent =
                new Intent();
        localIntent.setAction(BROADCAST_PLAYLISTSAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(FILE_PATH, filePath);
        localBroadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, statusValue.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns null on cancellation, failure, a stale timestamp or an exception, and records the
     * reason in the status; only a fresh file yields a playlist.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();

                fileLoader.load(this, filePath);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Reject the file if it is older than maxAge
                    final long loadedAge = now - fileLoader.timestamp;

                    // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
                    // loadedAge exceeds maxAge and the result is STALE; a timestamp later than now
                    // gives a negative age and is STALE too.
                    if (maxAge > 0 && (loadedAge < 0 || loadedAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist, before onHandleIntent
                        // stores it as current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The status is always included; the path and the playlist id are added only when they are
     * non-null.
     */
    private void sendErrorBroadcast(String filePath, String playlistId) {
        Intent localIntent =
                new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS, status.name());

        if (filePath != null) {
            localIntent.putExtra(FILE_PATH, filePath);
        }

        if (playlistId != null) {
            localIntent.putExtra(PLAYLIST_ID, playlistId);
        }

        localBroadcaster.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; the cancel intent still goes to super.onStartCommand,
                // so it is queued and reaches onHandleIntent, which ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
