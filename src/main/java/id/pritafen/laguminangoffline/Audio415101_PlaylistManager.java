/*
 * Runs playlist work on a background service: a LOAD reads a playlist file through PlaylistLoader,
 * an EXPAND builds a larger playlist from the loaded one plus four string-array resources, and a
 * SAVE writes the loaded playlist out. Each step writes its PlaylistStatus both to a field and to
 * shared preferences, so the static helpers built on readStatus can report progress to other
 * components. Each step ends by sending a local broadcast that carries the filename, playlist ID
 * or status. A loaded or expanded playlist is kept in a static field, so EXPAND and SAVE depend on
 * an earlier successful LOAD or EXPAND in the same process. CANCEL is acted on as soon as it
 * arrives rather than in queue order.
 */
package id.pritafen.laguminangoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import id.pritafen.laguminangoffline.Playlist.PlaylistExpander;
import id.pritafen.laguminangoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio415101_PlaylistManager extends IntentService {

    /**
     * Mirrors the status last written by setStatus; onDestroy reads it to spare a save, and
     * broadcasts copy its name. Volatile because onStartCommand and onDestroy run on the main
     * thread while intents are handled on the service's worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander hold the objects most recently created, across intents, so cancellation
     * from the main thread can reach the one at work. A load or a save replaces loader; only
     * EXPAND replaces expander.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. It is never cleared, so every later load or expand handled by
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast goes through it
     * and so stays within this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Shared by all instances and callers in the process: the last playlist loaded or expanded,
     * read back by EXPAND and SAVE. Null until the first success.
     */
    private static Playlist loadedPlaylist;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio415101_PlaylistManager() {
        super("Audio415101_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService.
     */
    static Intent createLoadIntent(Context context, String inFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio415101_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, inFilename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a playlist of any age is
        // accepted; the one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, or the loader was cancelled
     * or failed. In that last case the status is left unchanged.
     */
    private Playlist loadPlaylist(String inFilename, long inMaxAgeMillisecs) {
        // Stored in the field before loading so a CANCEL or onDestroy on the main thread can mark
        // this loader cancelled while load runs.
        loader = new PlaylistLoader();

        Playlist lPlaylist = null;

        if (loader != null) {
            try {
                // The read time is taken before load, so the time spent reading is not added to
                // the computed age.
                long lReadAt = System.currentTimeMillis();
                loader.load(this, inFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, read at 90,000,000 with timestamp 1,000,000 gives an age of
                    // 89,000,000 ms. That is over the 86,400,000 ms default, so the playlist is
                    // STALE.
                    long lAgeMillisecs = lReadAt - loader.timestamp;
                    // A positive maximum age rejects playlists that are older or stamped in the future
                    if ((inMaxAgeMillisecs > 0) && ((lAgeMillisecs < 0) || (lAgeMillisecs > inMaxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and passed to AudioService;
                        // onHandleIntent still stores it and sends the broadcast.
                        lPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(lPlaylist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException, of which it is a subclass, so a missing file is told
                // apart from other read errors; either status reaches listeners in the NOT_LOADED
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return lPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can check progress without binding
     * to the service. Returns UNKNOWN when nothing was stored; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper inContext) {
        PlaylistStatus lStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences lPrefs = inContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((lPrefs != null) && lPrefs.contains(PREFS_NAME_STATUS)) {
            lStatus = PlaylistStatus.valueOf(lPrefs.getString(PREFS_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return lStatus;
    }

    public static String getPrefix() {
        // The prefix of this manager's action and broadcast names, ending with a dot.
        return PREFS + '.';
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist inPlaylist) {
        loadedPlaylist = inPlaylist;
    }

    /**
     * True when the stored status is LOADING or EXPANDING. A load whose loader reports failure
     * without throwing leaves LOADING stored, so this can stay true after that load ends.
     */
    static boolean isLoadingOrExpanding(ContextWrapper inContext) {
        PlaylistStatus lStatus = readStatus(inContext);
        return ((lStatus == PlaylistStatus.LOADING) || (lStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper inContext) {
        return (readStatus(inContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper inContext) {
        PlaylistStatus lStatus = readStatus(inContext);
        return ((lStatus == PlaylistStatus.SAVING) || (lStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Updates the field and the stored copy together; every status change goes through here, so
     * readStatus and the broadcast extras agree.
     */
    private void setStatus(PlaylistStatus inStatus) {
        status = inStatus;
        storeStatus(PREFS_NAME_STATUS, inStatus);
    }

    private void storeStatus(String inKey, PlaylistStatus inStatus) {
        SharedPreferences lPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (lPrefs != null) {
            SharedPreferences.Editor lEditor = lPrefs.edit();
            if (lEditor != null) {
                lEditor.putString(inKey, inStatus.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and before any broadcast that follows it.
                lEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked cancelled,
        // and a pending or running expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent inIntent, int inFlags, int inStartId) {
        // Runs on the main thread as each intent arrives, before the intent is queued for
        // onHandleIntent, so a CANCEL reaches a load or expansion that is already running instead
        // of waiting behind it.
        if ((inIntent != null) && ACTION_CANCEL.equals(inIntent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super and queued; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(inIntent, inFlags, inStartId);
    }

    @Override
    protected void onHandleIntent(Intent inIntent) {
        if (inIntent != null) {
            String lAction = inIntent.getAction();
            if (ACTION_LOAD.equals(lAction)) {
                // Set first so isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);

                String lFilename = inIntent.getStringExtra(EXTRA_FILENAME);
                // An absent extra gives a limit of 86,400,000 ms, one day.
                long lMaxAgeMillisecs = inIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename ends as ERROR_LOADING without creating a loader.
                if ((lFilename != null) && !"".equals(lFilename)) {
                    Playlist lPlaylist = loadPlaylist(lFilename, lMaxAgeMillisecs);
                    // A loader reporting isCancelled after loadPlaylist returns is treated as
                    // a cancelled load.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(lFilename, null);
                    } else if (lPlaylist != null) {
                        if (lPlaylist != null) {
                            Intent lMsg = new Intent();
                            lMsg.setAction(BROADCAST_PLAYLIST_LOADED);
                            lMsg.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so a receiver calling getLoadedPlaylist
                            // sees the new playlist.
                            setLoadedPlaylist(lPlaylist);

                            lMsg.putExtra(EXTRA_FILENAME, lFilename);
                            lMsg.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.playlistId);

                            broadcaster.sendBroadcast(lMsg);
                        }
                    } else {
                        // Not cancelled and no playlist: the status extra tells listeners why,
                        // such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                        // loader reported failure without throwing.
                        Intent lMsg = new Intent();
                        lMsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        lMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        lMsg.putExtra(EXTRA_STATUS, status.name());
                        lMsg.putExtra(EXTRA_FILENAME, lFilename);
                        broadcaster.sendBroadcast(lMsg);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lFilename, null);
                }
            } else if (ACTION_EXPAND.equals(lAction)) {
                // With no loaded playlist this ends as ERROR_EXPANDING, broadcast with neither
                // filename nor ID.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist lInPlaylist = getLoadedPlaylist();
                if (lInPlaylist != null) {
                    Playlist lOutPlaylist = null;
                    // Kept before expansion so error broadcasts can name the source playlist.
                    String lPlaylistId = lInPlaylist.playlistId;
                    // Each ID must name a string-array resource; a missing extra gives 0.
                    int lFilesResId = inIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int lTitlesResId = inIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int lDescriptionsResId = inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int lTrackTypesResId = inIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String lOutFilename = inIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to the empty string, so it passes this test
                    // when the save flag is set, and savePlaylist then reports ERROR_SAVING.
                    boolean lSave = (!"".equals(lOutFilename) && inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived before this intent was handled skips the expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lInPlaylist.playlistId);
                    } else if (lInPlaylist != null) {
                        Resources lResources = getResources();
                        if (lResources != null) {
                            // Stored in the field before expand runs so CANCEL or onDestroy can
                            // cancel it mid-expansion.
                            expander = new PlaylistExpander(lInPlaylist.playlistId, lInPlaylist.playlistName);
                            if (expander != null) {
                                String[] lFilesArray = lResources.getStringArray(lFilesResId);
                                String[] lTitlesArray = lResources.getStringArray(lTitlesResId);
                                String[] lDescriptionsArray = lResources.getStringArray(lDescriptionsResId);
                                String[] lTrackTypesArray = lResources.getStringArray(lTrackTypesResId);

                                // The parent's details are handed to the expander first, and
                                // expand then adds the resource arrays.
                                expander.author = lInPlaylist.author;
                                expander.artworkUri = lInPlaylist.artworkUri;
                                expander.description = lInPlaylist.description;
                                expander.genre = lInPlaylist.genre;
                                lOutPlaylist = expander.expand(lFilesArray, lTitlesArray, lDescriptionsArray, lTrackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked after build, so a cancelled expansion is reported
                    // even if a playlist was produced. A cancel reported above is not reported again.
                    if ((expander != null) && expander.isCancelled() && (status != PlaylistStatus.CANCELLED_EXPANDING)) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lPlaylistId);
                    } else if (lOutPlaylist != null) {
                        // The expanded playlist then replaces the loaded one, so a later SAVE
                        // writes it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(lOutPlaylist);

                        if (lOutPlaylist != null) {
                            Intent lMsg = new Intent();
                            lMsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            lMsg.addCategory(Intent.CATEGORY_DEFAULT);

                            setLoadedPlaylist(lOutPlaylist);

                            lMsg.putExtra(EXTRA_PLAYLIST_ID, lOutPlaylist.playlistId);

                            broadcaster.sendBroadcast(lMsg);
                        }

                        // Saving runs in the same worker call, after the expanded broadcast;
                        // savePlaylist sets its own statuses, so the final stored status is SAVED
                        // or ERROR_SAVING rather than EXPANDED.
                        if (lSave) {
                            savePlaylist(lOutPlaylist, lOutFilename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(lAction)) {
                // Set here and again in savePlaylist once its inputs pass; onDestroy leaves the
                // loader alone while the status is SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getLoadedPlaylist(), inIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(lAction)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Fails with ERROR_SAVING when there is no playlist or no filename. Otherwise a new loader
     * wrapping the playlist replaces the field, so onDestroy sees the save loader rather than the
     * one from the last load.
     */
    private void savePlaylist(Playlist inPlaylist, String inFilename) {
        if ((inPlaylist == null) || (inFilename == null) || "".equals(inFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(inFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(inPlaylist);

            if (loader != null) {
                try {
                    loader.save(this, inFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(inFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(inFilename, null);
                }
            }
        }
    }

    /**
     * Sends only the filename; the SAVED status is already stored, so listeners can read it with
     * readStatus.
     */
    private void broadcastSaved(String inFilename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, inFilename);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * Carries the current status name, so each caller sets the status first. Filename and playlist
     * ID are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String inFilename, String inPlaylistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (inFilename != null) {
            msg.putExtra(EXTRA_FILENAME, inFilename);
        }
        if (inPlaylistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
        }
        broadcaster.sendBroadcast(msg);
    }

    private static final String ACTION_LOAD = "id.pritafen.laguminangoffline.Audio415101.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "id.pritafen.laguminangoffline.Audio415101.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "id.pritafen.laguminangoffline.Audio415101.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "id.pritafen.laguminangoffline.Audio415101.PlaylistManager.action.CANCEL";
    /**
     * Also the name of the shared preferences file holding the status. Action and broadcast names
     * begin with this value plus a dot, matching getPrefix.
     */
    private static final String PREFS = "id.pritafen.laguminangoffline.Audio415101.PlaylistManager";
    private static final String PREFS_NAME_STATUS = "STATUS";
    /**
     * Extra names use a different prefix, which does not begin with the value getPrefix returns.
     */
    private static final String EXTRA_FILENAME = "id.pritafen.laguminangoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.laguminangoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "id.pritafen.laguminangoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.laguminangoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "id.pritafen.laguminangoffline.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "id.pritafen.laguminangoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "id.pritafen.laguminangoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.laguminangoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.laguminangoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
