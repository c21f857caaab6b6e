/*
 * Shows a playlist built from bundled track resources as a scrolling list, with play, pause, seek,
 * previous, next, shuffle and repeat controls, plus per-track actions for ringtone, notification
 * and alarm sounds, sharing, caching and a track info dialog. Playback runs in a bound
 * AudioService and caching in a bound AudioCacheService. Both are bound in onStart and released in
 * onStop, together with three local broadcast receivers that carry state, position, text and
 * playlist events back to the screen. The playlist is built directly from resource arrays or, when
 * it needs expanding, loaded or expanded by Audio416175_PlaylistManager; the result arrives in
 * PlaylistManagerReceiver and is then synced into the audio service. Shuffle and repeat modes are
 * kept in three places at once: the activity's playlist, the service's playlist and a shared
 * preference file. updateTrackUi redraws the controls after most events.
 */
package id.pritafen.laguminangoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the control buttons and as TrackAdapter's item-click
 * and context-menu listener. Row taps therefore arrive in onItemClick, and long presses arrive in
 * onCreateContextMenu and later onContextItemSelected.
 */
public class Audio416175 extends AndromoActivity implements View.OnClickListener,
        TrackAdapter.OnItemClickListener, TrackAdapter.OnContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable passes it this
     * activity to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Given to the playlist expander as playlistName both in onCreate and in startPlaylistExpand,
     * so the two paths build playlists under the same name.
     */
    private static final String PLAYLIST_KEY = "Audio416175/playlist_1";
    /**
     * Passed to the playlist manager in every load, expand and save request, so all three work on
     * the same saved JSON playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio416175_playlist.json";

    // Intent actions
    private static final String PLAYLIST_EXPAND_ACTION = "id.pritafen.laguminangoffline.Audio416175.PlaylistManager.action.EXPAND";
    /**
     * Sent as explicit intents to Audio416175_PlaylistManager. Replies come back as the broadcast
     * messages below, which PlaylistManagerReceiver handles once onStart has registered it.
     */
    private static final String PLAYLIST_LOAD_ACTION = "id.pritafen.laguminangoffline.Audio416175.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_SAVE_ACTION = "id.pritafen.laguminangoffline.Audio416175.PlaylistManager.action.SAVE";

    // Playlist manager broadcast messages
    private static final String PLAYLIST_EXPANDED_MESSAGE = "id.pritafen.laguminangoffline.Audio416175.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * A LOADED reply is answered by adopting the playlist. A NOT_LOADED reply is answered by
     * starting an expansion, so a load whose file is missing or too old falls through to a full
     * rebuild.
     */
    private static final String PLAYLIST_LOADED_MESSAGE = "id.pritafen.laguminangoffline.Audio416175.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_MESSAGE = "id.pritafen.laguminangoffline.Audio416175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_MESSAGE = "id.pritafen.laguminangoffline.Audio416175.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_ERROR_MESSAGE = "id.pritafen.laguminangoffline.Audio416175.PlaylistManager.broadcast.ERROR";

    // Playlist manager intent extras
    private static final String PLAYLIST_FILES_RES_EXTRA = "id.pritafen.laguminangoffline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These extras carry array resource ids, not the arrays themselves, so the manager reads the
     * track files, titles, descriptions and types from resources on its own.
     */
    private static final String PLAYLIST_TITLES_RES_EXTRA = "id.pritafen.laguminangoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_EXTRA = "id.pritafen.laguminangoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_EXTRA = "id.pritafen.laguminangoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_FILENAME_EXTRA = "id.pritafen.laguminangoffline.PlaylistManager.extra.FILENAME";
    /**
     * Holds a value in milliseconds; loadPlaylist passes either TRACK_LIST_MAX_AGE or 0 here.
     */
    private static final String PLAYLIST_MAX_AGE_EXTRA = "id.pritafen.laguminangoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = "id.pritafen.laguminangoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS_EXTRA = "id.pritafen.laguminangoffline.PlaylistManager.extra.STATUS";

    // Audio service actions
    private static final String AUDIO_SERVICE_START_ACTION = "id.pritafen.laguminangoffline.audio.action.START";
    /**
     * START is the action of the bind intent in onStart. PLAY is the action of the pending intent
     * built for "download and play when ready".
     */
    private static final String AUDIO_SERVICE_PLAY_ACTION = "id.pritafen.laguminangoffline.audio.action.PLAY";

    // Audio service messages
    private static final String AUDIO_STATE_CHANGED_MESSAGE = "id.pritafen.laguminangoffline.broadcast.STATE_CHANGED";
    /**
     * Registered together in onStart under CATEGORY_DEFAULT and handled by AudioServiceReceiver.
     */
    private static final String AUDIO_POSITION_CHANGED_MESSAGE = "id.pritafen.laguminangoffline.broadcast.POSITION_CHANGED";
    private static final String AUDIO_TRACK_CHANGED_MESSAGE = "id.pritafen.laguminangoffline.broadcast.TRACK_CHANGED";
    private static final String AUDIO_MESSAGE_TEXT_CHANGED_MESSAGE = "id.pritafen.laguminangoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_ERROR_MESSAGE = "id.pritafen.laguminangoffline.broadcast.ERROR";

    // Audio service extras
    private static final String AUDIO_STATE_EXTRA = "id.pritafen.laguminangoffline.extra.STATE";
    /**
     * Extra keys read by AudioServiceReceiver from the service's broadcasts, and written by this
     * class into the intents it sends to the service.
     */
    private static final String AUDIO_SEEK_POSITION_EXTRA = "id.pritafen.laguminangoffline.extra.SEEK_POSITION";
    private static final String AUDIO_ERROR_MESSAGE_EXTRA = "id.pritafen.laguminangoffline.extra.ERROR_MESSAGE";
    private static final String AUDIO_NOW_PLAYING_TEXT_EXTRA = "id.pritafen.laguminangoffline.extra.NOW_PLAYING_TEXT";
    private static final String AUDIO_PLAYER_TYPE_EXTRA = "id.pritafen.laguminangoffline.extra.PLAYER_TYPE";
    private static final String AUDIO_TRACK_INDEX_EXTRA = "id.pritafen.laguminangoffline.extra.TRACK_INDEX";
    private static final String AUDIO_FROM_URI_EXTRA = "id.pritafen.laguminangoffline.extra.FROM_URI";
    private static final String AUDIO_AUTOPLAY_EXTRA = "id.pritafen.laguminangoffline.extra.AUTOPLAY";
    private static final String AUDIO_AUTOPLAY_INTENT_EXTRA = "id.pritafen.laguminangoffline.extra.AUTOPLAY_INTENT";

    // Ringtone service messages
    private static final String RINGTONE_SET_MESSAGE = "id.pritafen.laguminangoffline.SetRingtoneService.RINGTONE_SET";
    /**
     * Filter actions for SetRingtoneReceiver, which onStart registers.
     */
    private static final String RINGTONE_ERROR_MESSAGE = "id.pritafen.laguminangoffline.SetRingtoneService.ERROR";

    // Cache service
    private static final String CACHE_SERVICE_DOWNLOAD_ACTION = "id.pritafen.laguminangoffline.AudioCache.action.DOWNLOAD";
    /**
     * Used only when cacheService is not bound: the request then goes to AudioCacheService as a
     * started-service intent instead of a direct method call.
     */
    private static final String CACHE_SERVICE_DELETE_ACTION = "id.pritafen.laguminangoffline.AudioCache.action.DELETE";

    // Misc
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * Equals 24 * 60 * 60 * 1000 = 86,400,000 ms. It is the maximum age loadPlaylist asks for in
     * onCreate, onRestart and after a refresh.
     */
    private static final long TRACK_LIST_MAX_AGE = 86400000L; // 24 hours

    // Context menu sound types
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;

    /**
     * Ids of the managed dialogs created in onCreateDialog and refilled in onPrepareDialog each
     * time showDialog is called.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the getPrefs file. Each stores an enum's name(), which getSavedShuffleMode and
     * getSavedRepeatMode turn back into the enum with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity-private getPreferences file, which is a separate file from getPrefs.
     * saveListPosition writes them and restoreListPosition reads the scroll index.
     */
    private static final String KEY_SCROLL_POSITION = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Last toolbar background colour from onToolbarSwatchReady, also applied to the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle. It is saved across recreation and compared
     * against the no_track string to decide whether a status text is showing.
     */
    private String statusText;

    // Service binding
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested marks a bind already asked
     * for, so onStart and playTrack do not call bindService twice; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected, so onStop
     * unbinds even a connection that is still pending.
     */
    private boolean cacheBound;

    // Local broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Backing values for the track info dialog. Whoever sets them then calls showDialog, and
     * onPrepareDialog copies them into the views; all of them are saved and restored across
     * recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable so a recreated activity fetches again, and it is cleared when the fetch finishes
     * or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup returned StreamInfo.unknown(). isNewHtml
     * treats that uri as not new, so the next info request for it skips the network lookup.
     */
    volatile String lastHtml;

    /**
     * True when the playlist comes from the playlist manager rather than being built at once. It
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consumes it by playing track 0 and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    // List view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, which gets a progress spinner as its action view while expanding. It
     * is null when the menu is not built yet or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
     * spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist
     * needs expansion.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheListener cacheListener;

    // Music controls
    private SeekBar seekBar;
    /**
     * View references found lazily by the setters below. onStop drops titleView and seekBar, so
     * the next call looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet read. onCreate fills it from SourceUtils, and the share fallbacks use it
     * for the source name.
     */
    int defaultSource = -1;

    // Pending context menu sound request
    private int pendingType = -1;
    /**
     * A value of -1 in both means no sound request is waiting. The pair lasts through the
     * permission and write-settings round trips, so the result handlers know which track and sound
     * type to apply.
     */
    private int pendingIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One lazily created Toast reused by showToast.
     */
    private Toast toast = null;

    // Retain color filters
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Feature switches. They decide which context-menu entries are added and whether the matching
     * case in onContextItemSelected acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity; dialog
     * changes from task callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played
     * once the service and the playlist are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Finishes the bind started in onStart or playTrack. It redraws from the service, then
     * reconciles the two playlists and finally starts any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder passes the service through serviceRef, and the result can be null; every
            // later use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Redraws at once, before the playlists are reconciled, so the controls show the
            // service's current state.
            updateTrackUi();

            // A paused service that is playing this screen's list makes the current time blink,
            // the same as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();

                // Three outcomes. If the service holds an equal, non-empty list, the activity
                // adopts the service's copy because it carries the live status. If the service
                // holds no list or an empty one, the service is given this screen's list. If it
                // holds a different non-empty list, both are left alone.
                if (curPlaylist != null && curPlaylist.size() != 0) {
                    if (playlist.isSameAs(curPlaylist)) {
                        // Use the playlist in the service instead since it has the current status
                        playlist = curPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Update the adapter
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(curPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is filled with this screen's list so
                    // that play commands can index into it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // If user clicked on a track, start it playing
                if (autoPlayTrack >= 0) {
                    // An explicit track from the intent takes priority over the generic autoplay
                    // of track 0. Both flags are cleared so a reconnect does not start playback
                    // again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons come from the saved preferences, so they are correct whether or not the
            // playlists were swapped above.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at the shared cache key and asked to merge
     * and delete this screen's own cache file. A CacheSyncTask is then started to bring the cache
     * records in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentKey("audio_cache.dat");
            cacheService.mergeAndDelete("Audio416175_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads every field through
            // it.
            cacheSyncTask.owner = Audio416175.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the bound flag.
            cacheListener = null;
        }
    };

    /**
     * Each tick toggles the visibility of the current-time text. Starting with blinkVisible false,
     * the first tick hides the text, the second shows it, and so on. stopBlinking stops the timer
     * and forces the text visible so it is never left hidden.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the time text once, then reposts itself every 1000 ms while the
     * service reports playing. The loop ends on its own when playback stops, and updateTrackUi
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and the text then shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for sharing a track as "title (artist, album, year)", leaving out missing
     * parts. Examples: title T with artist A and album B gives "T (A, B)"; title T with only album
     * B gives "T (B)". A uri is appended when showUri() is true. Without a title, the uri alone is
     * used. The result is always wrapped in the listening_to format string, even when the text is
     * empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays as it is.
                msg = title;
                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            msg += album;
                            if (hasYear) {
                                msg += ", " + year;
                            }
                        } else if (hasYear) {
                            msg += year;
                        }
                    }
                    msg += ")";
                }

                if (item.showUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                // An item without a title but with a uri is shown by its uri; if both are empty,
                // the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Records the request and then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, it
     * asks (after a rationale dialog when the system suggests one) with the sound type as request
     * code, and onRequestPermissionsResult finishes the job. If the permission is granted, it maps
     * the type to a RingtoneManager type, calls setAsSound and clears the pending pair.
     */
    private void saveWithPermission(int type, int index) {
        // type 1 = ringtone, 2 = notification sound, 3 = alarm sound
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks only on OK. Cancel, back or tapping outside clear the
            // pending pair so no stale request is applied later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audio416175.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = pendingIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed here, so the request goes straight to the system; the
                // type is again the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returns early; nothing more happens until the permission result arrives.
            return;
        }

        // Permission granted
        switch (type) {
            // A type outside 1 to 3 falls through to default and does nothing, but the pending
            // pair is still cleared below.
            case SOUND_TYPE_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SOUND_TYPE_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SOUND_TYPE_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = pendingIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, allowing a file at most
     * maxAgeMillis old. The reply is either a LOADED or a NOT_LOADED broadcast, and NOT_LOADED
     * leads to startPlaylistExpand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null,
                this, Audio416175_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MAX_AGE_EXTRA, maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a stream status lookup finishes. The task and pending item are cleared first so
     * a recreation does not fetch again. The dialog work is posted to the handler so it runs on
     * the activity's thread, where the progress dialog is removed and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Build objects for dialog view
                    String shoutcast;

                    // A missing or unknown status gives just the item title and an empty status
                    // text, and onPrepareDialog hides the empty status section.
                    if (info == null || info == StreamInfo.unknown()) {
                        trackTitle = item.title;
                        shoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // When the stream reports a song, it goes under the item title after a
                        // blank line. Item title T with song S gives "T", line break, line break,
                        // "S".
                        trackTitle = info.getSongTitle().length() > 0 ?
                                item.title + nl + nl + info.getSongTitle() : item.title;
                        // Builds the status block one line at a time from the StreamInfo counters:
                        // online or offline, current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcast = getString(info.online != 0
                                ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackShoutcast = shoutcast;
                    // Streams provide no tag data, so artist, album and year are blanked, which
                    // hides those sections of the dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Package-private accessors for the track info callbacks (Audio416175_StreamInfoCallback,
    // Audio416175_MetadataListener, Audio416175_ShowItemInfo)
    static void showTrackInfo(Audio416175 activity, AudioItem item, StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Blanks all six dialog strings. onPrepareDialog then hides every optional section, and the
     * headline falls back to track_has_no_title.
     */
    static void clearTrackInfo(Audio416175 activity) {
        activity.trackTitle = activity.trackArtist = activity.trackAlbum = activity.trackYear = activity.trackShoutcast = activity.trackDescription = "";
    }

    /**
     * Refills an open track info dialog from the track info strings: showDialog runs
     * onPrepareDialog on it again.
     */
    static void updateTrackViews(Audio416175 activity) {
        if (activity.showingTrackInfo) {
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Lets the track info callbacks rerun updateTrackUi on this activity.
     */
    static void refreshTrackDisplay(Audio416175 activity) {
        activity.updateTrackUi();
    }

    /**
     * In shuffle mode only the primary tint is applied over the current image. Every other mode
     * first resets the shuffle drawable and then uses the secondary tint, so the two states are
     * told apart by colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    color = secondaryColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    color = secondaryColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and, if the service holds a playlist, to that one
     * too. Shuffle mode reorders each list, then the icon is updated, the mode is saved and an
     * optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist curPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
        } else {
            curPlaylist = null;
        }

        if (curPlaylist != null) {
            curPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Skips a second shuffle when the service's list has the same tracks as this
                // screen's list, because the list above has already been shuffled.
                if (playlist == null || !curPlaylist.hasSameTracks(playlist)) {
                    curPlaylist.shuffle();
                }
            }
        }

        // The icon and the saved preference are updated even when neither playlist exists, so the
        // choice still applies to a playlist built later.
        updateShuffleIcon(mode);

        // Save mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes before returning, so getSavedShuffleMode called right afterwards
                // reads the new value.
                editor.commit();
            }
        }

        // The menu paths pass null and stay silent; the button path passes a message and shows it
        // as a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Maps each mode to an icon and tint. ONE_TRACK gets the repeat-one drawable in the primary
     * colour. ALL_TRACKS gets the repeat drawable in the primary colour. OFF and any other value
     * get the repeat drawable in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    color = primaryColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on this screen's playlist, then redraws the icon
     * and saves it to preferences. The service, the local list and the next getSavedRepeatMode
     * therefore agree.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button id. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    private void updateControls(boolean playing) {
        // Playback counts only when the service is playing this screen's list. While another list
        // plays, this screen shows the play button and hides pause.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Play and pause are shown one at a time, so exactly one of them is visible once both
        // views are found.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when the cache service is unbound or the uri is null or empty. Otherwise it
     * checks whether the file at the cache service's path for that uri exists.
     */
    private boolean isCacheFileExisting(String uri) {
        boolean exists = false;
        if (cacheService != null && uri != null && uri.length() > 0) {
            File file = new File(cacheService.getCachedPath(uri));
            exists = file.exists();
        }
        return exists;
    }

    private boolean isNewHtml(String uri) {
        boolean isNew = false;
        if (uri != null) {
            // A null uri counts as not new. Otherwise a uri counts as new unless it equals the one
            // recorded in lastHtml.
            isNew = !uri.equals(lastHtml);
        }
        return isNew;
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package. onActivityResult with REQUEST_CHANGE_SETTINGS then resumes the request; a cancel
     * clears it.
     */
    private void showWriteSettingsDialog(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(
                getString(
                        R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:id.pritafen.laguminangoffline"));
                                // The result comes back to onActivityResult, which checks
                                // canWriteSettings again instead of trusting the result code.
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = pendingIndex = -1;
                    }
                }
        );
    }

    // Brings the given playlist in line with the one held by the audio service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service or the new list is missing. If the service has no list,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.validate();
                // Tests the service's list against the field playlist rather than newPlaylist.
                // Callers pass the field itself, so both tests look at the same list.
                if (!curPlaylist.matches(playlist)) {
                    // A service busy with an unrelated list keeps it unchanged, so this method
                    // never takes over another screen's playback.
                    if (!curPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Looks for the service's current track in the new list. The service's own
                    // index is trusted only when its item is the service's current item. Otherwise
                    // the current item is searched by identity, then by uri, and the index is -1
                    // when nothing matches.
                    int index = curPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // hasIndex rejects -1 and out-of-range results, so a track that is not found
                    // leaves the new list's position unchanged.
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list's row icons match what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text. Each call updates the one shared toast's text and shows it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means no explicit colour. The primary colour is then taken from the toolbar theme; if
        // no theme is set, the previous primaryColor stays.
        if (color == -1) {
            int resId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, resId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // The secondary colour starts equal to the primary colour and is replaced by the theme's
        // derived secondary colour when a toolbar theme exists.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, resId), primaryColor);
        }

        // Color in icons
        ImageView view = (ImageView) findViewById(R.id.play);
        // Playback buttons, title and times use the primary colour. Only the shuffle and repeat
        // indicators use the secondary colour, which matches what updateShuffleIcon and
        // updateRepeatIcon apply for inactive modes.
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowView = (TextView) findViewById(R.id.track_title);
        if (nowView != null) {
            nowView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, the position valid, the
     * track not a live stream, and a phone present when a ringtone is requested. The first failed
     * check shows a toast; otherwise SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.hasIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams are refused for every sound type; the message names the type
                    // through getSoundTypeName.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("id.pritafen.laguminangoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("id.pritafen.laguminangoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("id.pritafen.laguminangoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor to index, hands the list to the service and sends it a play intent
     * for that index. If not yet bound, it also binds with that intent and leaves the UI refresh
     * to onServiceConnected. With no service or no adapter item, only the cursor moves.
     */
    private void playTrack(int index) {
        // Update current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the selected item
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        // The adapter item is checked so an index that the adapter cannot resolve sends no play
        // request.
        AudioItem item = adapter != null ? adapter.getItemAt(index) : null;

        if (item != null && audioService != null) {
            // Update the playlist on the service and set the track to play
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(AUDIO_TRACK_INDEX_EXTRA, index);
            startService(intent);
            // Clearing titleView makes updateTrackUi's title condition true, so the next redraw
            // replaces any old status text with the service's title.
            titleView = null;

            // Bind to the service
            if (!serviceBound) {
                // When not yet bound, the UI refresh happens in onServiceConnected instead of
                // here. A bind already requested is not requested again.
                if (!bindRequested) {
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                bindRequested = true;
                return;
            }
            updateTrackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. Callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found yet, so the text is still
        // saved and compared later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds a playlist from the name, saved modes and class id, stores it as the manager's
     * current playlist, and sends an expand request carrying the four track array ids and the file
     * name. The manager saves after expanding, and the answer arrives as an EXPANDED or ERROR
     * broadcast.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent(PLAYLIST_EXPAND_ACTION, null,
                getApplicationContext(), Audio416175_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.playlistId = getClass().getName();

        // The manager reads the static current playlist, so it is set before startService sends
        // the request.
        Audio416175_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set resources
        expandIntent.putExtra(PLAYLIST_FILES_RES_EXTRA,
                R.array.Audio416175_track_files);
        expandIntent.putExtra(PLAYLIST_TITLES_RES_EXTRA,
                R.array.Audio416175_track_titles);
        expandIntent.putExtra(PLAYLIST_DESCRIPTIONS_RES_EXTRA,
                R.array.Audio416175_track_descriptions);
        expandIntent.putExtra(PLAYLIST_TRACK_TYPES_RES_EXTRA,
                R.array.Audio416175_track_types);

        // Set filename
        expandIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);

        // Saving after expanding lets later launches load the file within TRACK_LIST_MAX_AGE
        // instead of expanding again.
        expandIntent.putExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(expandIntent);

        // Show progress
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, and restores the saved
     * scroll position. It then handles any pending autoplay if the playlist and the service both
     * exist. When either is missing, the autoplay flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio416175));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved list position
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Play the requested track if autoPlayTrack is set
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts a track only while the service is loading a track, or while it
                // is paused on a different list. A service already playing is not interrupted.
                if (audioService.isLoadingTrack() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is cleared even when nothing was played, so the explicit track is
                // tried once; autoPlayPending is cleared just below.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoadingTrack() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, the return skips clearing autoPlayPending; it is
                // already false on this path.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preference file that holds only the two mode keys. It is separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("id.pritafen.laguminangoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // getSavedRepeatMode falls back to OFF itself whenever the preference file exists. The
        // playlist and service fallbacks below are reached only when getPrefs returns null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name; a missing key reads as OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return (mode);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL; like the repeat mode, the stored name must match
            // a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key gives 0, which scrolls to the top of the list.
            int index = prefs.getInt(KEY_SCROLL_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for example on an empty list or
            // when no row fits completely, is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_SCROLL_POSITION, pos);

                    // Player state and current index are saved only when a playlist exists.
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar to 0, looking it up first if needed, and sets the time text to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns true only when both the service and the playlist exist and the playlist isSameAs the
     * service's. Many UI updates depend on this check so that another screen's playback is
     * ignored.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return result;
    }

    /**
     * Below API 23 no runtime write-settings permission exists, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
        // a device without telephony.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // If the refresh item is not available, set it to start when it is ready
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any pending spinner request, so a later onCreateOptionsMenu does not
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * The main redraw. When the service is playing this screen's list, it enables seeking, sets
     * the duration, title, position and total time, and starts the progress loop if playing.
     * Otherwise it disables the bar, resets the texts to "0:00" and no_track, stops blinking and
     * redraws the rows.
     */
    private void updateTrackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Enable seek bar
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration in the same units as
                    // getPosition, so progress and position map directly.
                    seekBar.setMax(audioService.getDuration());

                    // Set title only if not already set
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The service title is shown only when the title view is unbound or the
                        // status is unset or "no track". A text set by a status broadcast is not
                        // overwritten.
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows "0:00" rather than a formatted negative time.
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");

                    // Starts the once-per-second progressUpdater loop, which reposts itself while
                    // playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // No track playing so reset the SeekBar
                    seekBar.setProgress(0);
                }

                // A new listener replaces any earlier one on each redraw. Only drags by the user
                // seek, and only while this screen's list is still the service's list; the time
                // text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updateControls(audioService.isPlaying());
            } else {
                // Reset controls
                seekBar.setEnabled(false);
                // Resets the seek bar and the labels when nothing from this list is playing; the
                // adapter refresh below redraws the row icons for the same reason.
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to the shared file name.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent(PLAYLIST_SAVE_ACTION,
                null, this, Audio416175_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        // Set before startService, because the manager reads the static current playlist.
        Audio416175_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Both icons reflect the saved mode, falling back to the playlist or the service only when no
     * preference file is available.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeOrDefault());
        updateRepeatIcon(getRepeatModeOrDefault());
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Forces the time text visible after stopping, so a tick that had hidden it does not
            // leave it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position; onContextItemSelected relies on this pairing. Group 6 is track
     * info, 1 ringtone (only with a phone), 2 notification, 3 alarm and 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.hasIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track info entry is added only when an item exists; otherwise the header
                // uses the generic menu title.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info); // Track info
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone); // Set as ringtone
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound); // Set as notification sound
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound); // Set as alarm sound
            }

            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share); // Share
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio416175_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHANGE_SETTINGS:
                // The write-settings grant is checked directly. If it is granted and a request is
                // pending, the request resumes through saveWithPermission, which may still ask for
                // storage permission. If it is refused, the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        saveWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the service this screen's list and asks it to play the list's current
            // index, or 0 when there is no list. The intent's action and class both come from the
            // service.
            if (id == R.id.play) {
                // Update the playlist in service and start
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(AUDIO_TRACK_INDEX_EXTRA, playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra(AUDIO_PLAYER_TYPE_EXTRA, 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise they only move the local cursor and redraw, so the next play starts
                // from the moved position.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // saved mode.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // each step with its own toast.
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                String msg;

                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, msg);
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, msg);
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, msg);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu, and the group id selects the
        // action.
        int index = item.getItemId();
        Intent intent = null;

        // An item without a row position is passed to the base class untouched.
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the write-settings grant, through a dialog when missing,
            // and then storage permission through saveWithPermission.
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(SOUND_TYPE_RINGTONE, index);
                    } else {
                        showWriteSettingsDialog(SOUND_TYPE_RINGTONE, index);
                    }
                }
                break;

            case 2: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(SOUND_TYPE_NOTIFICATION, index);
                    } else {
                        showWriteSettingsDialog(SOUND_TYPE_NOTIFICATION, index);
                    }
                }
                break;

            case 3: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(SOUND_TYPE_ALARM, index);
                    } else {
                        showWriteSettingsDialog(SOUND_TYPE_ALARM, index);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String nowPlaying = getNowPlayingText(track);
                            // Falls back to a message naming the default source when the text for
                            // the track is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, SourceUtils.getName(this, defaultSource));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Builds a play intent for this track, with its playlist id, the manager's action
            // prefix, the title and a pending intent that reloads the saved playlist. That intent
            // is wrapped so the cache service can fire it once the download completes, and the
            // track is then downloaded with autoplay.
            case 11: // Download and play when ready
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // A fresh request code for each download keeps separate downloads from
                        // sharing one PendingIntent. Intents that differ only in extras are
                        // otherwise matched to the same pending intent.
                        int requestId = UniqueIds.next();
                        Playlist current = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent(AUDIO_SERVICE_PLAY_ACTION,
                                null, this, AudioService.class);
                        playIntent.putExtra(AUDIO_TRACK_INDEX_EXTRA, index);
                        playIntent.putExtra(AUDIO_PLAYER_TYPE_EXTRA, 0);
                        if (current != null) {
                            playIntent.putExtra("id.pritafen.laguminangoffline.extra.PLAYLIST_ID", current.playlistId);
                        }
                        playIntent.putExtra("id.pritafen.laguminangoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio416175_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("id.pritafen.laguminangoffline.extra.TITLE", title);
                        }
                        // Lets the service reload this screen's playlist from the saved file if it
                        // no longer holds it when the download finishes.
                        Intent loadIntent = Audio416175_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("id.pritafen.laguminangoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download starts through a direct
                            // call; otherwise the same request goes as a DOWNLOAD intent carrying
                            // the uri and the autoplay pending intent.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent(CACHE_SERVICE_DOWNLOAD_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(AUDIO_FROM_URI_EXTRA, track.uri);
                                intent.putExtra(AUDIO_AUTOPLAY_EXTRA, true);
                                intent.putExtra(AUDIO_AUTOPLAY_INTENT_EXTRA, autoplayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Only cacheable, non-live tracks are queued, in the same way as the download-and-play
            // case.
            case 12: // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        } else {
                            intent = new Intent(CACHE_SERVICE_DOWNLOAD_ACTION,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(AUDIO_FROM_URI_EXTRA, track.uri);
                            intent.putExtra(AUDIO_AUTOPLAY_EXTRA, false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; with no binding, nothing happens.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14: // Play
            case 15:
                playTrack(index);
                break;

            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the service is playing this list and this row
                    // is its current track; a long press on any other row does nothing.
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean isCurrent =
                            playlist.isSameAs(audioService.getPlaylist());
                    boolean updateAdapter = false;

                    // On the current track, reset seeks playback to 0 and clears the stored
                    // progress. On any other track, it clears the stored progress if the cache
                    // service is bound. The rows are redrawn in both cases.
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getKey(index), 0);
                        }
                        updateAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getKey(index), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy directly when bound, otherwise through a DELETE intent
            // carrying the uri.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.uri);
                        } else {
                            intent = new Intent(CACHE_SERVICE_DELETE_ACTION,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(AUDIO_FROM_URI_EXTRA, track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups go to the base class, whose result is returned instead of true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Wires the controls and the list, restores the saved dialog and menu state, reads the
     * autoplay extras, and then obtains the playlist. If the manager is idle, the playlist is
     * either loaded from the manager or built directly. If the manager is busy, its broadcast is
     * awaited, with a spinner while expanding. Finally it sets the volume stream, loads the ad,
     * records the rotation and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio416175_activity_title);

        // The music controls are inflated in place of their ViewStub. If inflation yields nothing,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize playback controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Other player buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle/repeat buttons
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // RecyclerView is looked up without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Load preferences
        if (defaultSource == -1) {
            // Read once per instance; -1 marks it as not yet read.
            defaultSource = SourceUtils.getDefault(this);
        }

        // Restore saved state
        boolean restoringTrackInfo;

        // The keys mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a fetch was interrupted, so the track info state counts
            // as being restored. This changes the load age chosen below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status text is put straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Retrieve intent data
        boolean launchedFromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // A notification launch, or any recreation with saved state, leaves autoPlayPending
            // false. Example: after a rotation the saved state exists, so nothing starts playing
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // When the manager is already loading or expanding, no new request is made, and the reply
        // arrives in PlaylistManagerReceiver.
        if (!Audio416175_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if we need to expand the playlist
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio416175_track_types,
                    R.array.Audio416175_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // Asks for a playlist at most 24 hours old, or passes 0 while the track info
                // dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? TRACK_LIST_MAX_AGE : 0L);
            } else {
                // Create playlist now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the playlist straight from the four track resource arrays with the saved
                // modes and binds it to the list at once, with no manager round trip.
                expander.playlistName = PLAYLIST_KEY;
                expander.setResources(this,
                        R.array.Audio416175_track_files,
                        R.array.Audio416175_track_titles,
                        R.array.Audio416175_track_descriptions,
                        R.array.Audio416175_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only determine expandability on a fresh start
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio416175_track_types,
                        R.array.Audio416175_track_files);

            // An expansion still running shows the refresh spinner, or queues it until the menu
            // exists.
            if (Audio416175_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Handle volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // WindowManager is used without a null check; a null display leaves lastRotation at -1.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Uses the toolbar theme colours until onToolbarSwatchReady supplies an explicit text
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The track info dialog inflates its view once and keeps it
     * in trackInfoView for onPrepareDialog to fill. Its OK button and cancel both clear
     * showingTrackInfo. The progress dialog is indeterminate, and cancelling it cancels the
     * running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd;
                dialog = pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only when a task is running. It stops the task and
                        // clears the pending item so a recreation does not fetch again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an always-visible action with the share icon, or removed
        // when shareInMenu is false.
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needsRefresh is set. A spinner requested before the
        // menu existed is started now that the item can take it.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch and drops the pending item and the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        // Stop fetching track info
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position before rebuilding, so refreshList can scroll back after
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                break;

            // The repeat menu choices are ignored (handled = false) when no playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String msg = "";

                // Shares the service's current title when a track is loaded and the title is not
                // the no_track text, adding the uri when the item allows it. Otherwise it shares
                // the playlist's current item, and as a last resort the default source name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = getNowPlayingText(playlist.getCurrent());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, SourceUtils.getName(this, defaultSource));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            }

            // Both shuffle choices set the mode but leave handled false, so
            // super.onOptionsItemSelected also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and the player state every time the screen leaves the
        // foreground.
        saveListPosition();
        retaining = false;
    }

    /**
     * Fills the dialogs each time showDialog runs. For track info, every optional section's
     * heading, divider and text are shown only when its string is non-empty, and the title falls
     * back to track_has_no_title. For the progress dialog, it starts the matching info fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set, so a dialog the system restores after
                // it was dismissed is not refilled.
                if (showingTrackInfo && trackInfoView != null) {
                    // Headline
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                                : getString(R.string.track_has_no_title));

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section follows the same rule: a null or empty string hides heading,
                    // line and text together, and a non-empty one shows all three.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (dividerLineView != null)
                            dividerLineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (dividerLineView != null)
                            dividerLineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    dividerLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (dividerLineView != null)
                            dividerLineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (dividerLineView != null)
                            dividerLineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    dividerLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (dividerLineView != null)
                            dividerLineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (dividerLineView != null)
                            dividerLineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (dividerLineView != null)
                            dividerLineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (dividerLineView != null)
                            dividerLineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    dividerLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (dividerLineView != null)
                            dividerLineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (sv != null) {
                                // The scroll is posted so it runs after the view has laid out the
                                // new description text; trackInfoScrollY carries the restored
                                // offset.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (dividerLineView != null)
                            dividerLineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams get a status lookup unless their uri is the one recorded in
                    // lastHtml, in which case the dialog opens at once with unknown status. Other
                    // items get their tags read from the asset file or from the uri.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Callback() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    if (info == StreamInfo.unknown())
                                        lastHtml = item.uri; // a stream without status is not asked again
                                    showTrackInfo(item, info);
                                }
                            });
                            // Keeping the task lets the progress dialog's cancel and onDestroy
                            // stop it.
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.unknown());
                        }
                    } else {
                        pendingItem = item;

                        // Clears the task and the pending item, then posts the dialog switch to
                        // the handler. A blank tag title falls back to the item title, and the
                        // status text is emptied for non-live tracks.
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(final String title, final String album,
                                                    final String artist, final String year) {
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackAlbum = album;
                                            trackArtist = artist;
                                            trackYear = year;
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetTagTask assetTask = new AssetTagTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. Folder "music" with uri "a.mp3" opens "music/a.mp3"; an
                                // empty or null folder opens "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // A failed open clears the fetch state and removes the progress
                                // dialog, so the user is not left waiting.
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTagTask urlTask = new UrlTagTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, for example after a restore where none was saved, the
                    // progress dialog is removed after this prepare call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu submenu = shuffleParent.getSubMenu();
            if (submenu != null) {
                // Checks the submenu item for the current shuffle mode: off for SEQUENTIAL, on
                // otherwise.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu submenu = repeatParent.getSubMenu();
            if (submenu != null) {
                // Starts from repeat off and switches to single or all for ONE_TRACK or
                // ALL_TRACKS; any other mode leaves off checked.
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SOUND_TYPE_RINGTONE:
                // Only the first result is checked, because each request asks for
                // WRITE_EXTERNAL_STORAGE alone. The sound is applied to pendingIndex, the track
                // saved before asking.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SOUND_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SOUND_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome, so a denial drops the request.
        pendingType = pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            // For manager-driven playlists, on return from the background: an EXPANDED status
            // leads to a new expansion, and a SAVED status leads to a reload with the 24-hour age
            // limit. Any other status leaves the playlist as it is.
            PlaylistStatus status = Audio416175_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TRACK_LIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info if getting
        if (pendingItem != null) {
            // A fetch still in progress is saved as its item, so onCreate treats the info dialog
            // as being restored.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        // Save track info if showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info dialog scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The dialog's scroll offset is read from the live view only while it is showing.
            // Otherwise the last stored trackInfoScrollY is not written.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the stream type and binds the audio service (unless a bind is already done or
     * requested) and the cache service. It then registers the three local receivers that are not
     * yet registered and redraws. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Update streaming type
        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if needed.
            Intent intent = new Intent(AUDIO_SERVICE_START_ACTION, null, this, AudioService.class);
            intent.putExtra(AUDIO_PLAYER_TYPE_EXTRA, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Storing bindService's return means a binding still in progress is also unbound in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listeners
        if (audioReceiver == null) {
            // Each receiver is registered only when its field is null. onStop nulls them after
            // unregistering, so start and stop stay paired.
            IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED_MESSAGE);
            filter.addAction(AUDIO_MESSAGE_TEXT_CHANGED_MESSAGE);
            filter.addAction(AUDIO_POSITION_CHANGED_MESSAGE);
            filter.addAction(AUDIO_TRACK_CHANGED_MESSAGE);
            filter.addAction(AUDIO_ERROR_MESSAGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_MESSAGE);
            filter.addAction(RINGTONE_ERROR_MESSAGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_MESSAGE);
            filter.addAction(PLAYLIST_NOT_LOADED_MESSAGE);
            filter.addAction(PLAYLIST_SAVED_MESSAGE);
            filter.addAction(PLAYLIST_EXPANDED_MESSAGE);
            filter.addAction(PLAYLIST_MANAGER_ERROR_MESSAGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws right away using whatever audioService reference is still held;
        // onServiceConnected redraws again once the bind completes.
        updateTrackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Manager-driven playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio416175_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Cancel sync task if it's active
        if (cacheSyncTask != null) {
            // Cancelling the sync task first keeps it from touching the cache service after the
            // unbind below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            // A bind still pending is released too.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listeners
        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are forgotten, so the next lookups fetch them again; the refresh spinner is
        // also cleared.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background colour of -1 leaves the controls bar unchanged. The text colour, including
        // -1, goes to applyThemeColors, which treats -1 as "use the theme".
        if (backgroundColor != -1) {
            // Apply the background color
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the set and error replies from SetRingtoneService, which onStart registers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET_MESSAGE.equals(action)) {

            } else if (RINGTONE_ERROR_MESSAGE.equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
     * playlist with the saved modes, sync it into the service and refresh the list. NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlay = true;

            // With && binding tighter than ||, autoPlay is false when there is no service, or when
            // the service holds a different non-null list. So when autoPlay stays true,
            // audioService is non-null, which makes the setPlaylist call below valid.
            if (PLAYLIST_LOADED_MESSAGE.equals(action)) {
                // Check if playing current playlist
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    autoPlay = false;
                }

                // The saved modes are read before the field is replaced, so the loaded list takes
                // the user's current shuffle and repeat choices.
                Playlist.RepeatMode repeat = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffle = getShuffleModeOrDefault();
                Playlist result = Audio416175_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Syncing first lets the service keep its position when it is already playing
                    // an equal list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Writes the adopted list, with its applied modes, back through the manager.
                    savePlaylistState();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After a load, the controls are redrawn, and a paused service on this list
                    // makes the time blink.
                    updateTrackUi();

                    // Blink the controls if the current playlist is paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_MESSAGE.equals(action)) {
                // A load that found no usable file falls through to a full expansion.
                startPlaylistExpand();
            } else if (PLAYLIST_EXPANDED_MESSAGE.equals(action)) {
                // Check if playing current playlist
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeat = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffle = getShuffleModeOrDefault();
                Playlist result = Audio416175_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_MESSAGE.equals(action)) {

            } else if (PLAYLIST_MANAGER_ERROR_MESSAGE.equals(action)) {
                String statusString = intent.getStringExtra(PLAYLIST_STATUS_EXTRA);
                if (statusString != null) {
                    // valueOf requires the status text to be a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's list, so
            // another screen's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (AUDIO_STATE_CHANGED_MESSAGE.equals(action)) {
                String stateName = intent.getStringExtra(AUDIO_STATE_EXTRA);
                intent.getIntExtra(AUDIO_PLAYER_TYPE_EXTRA, 0);

                // Preparing shows the service title and the pause button at time zero. Stopped
                // resets the seek bar and clears a status text. Playing runs the full redraw.
                // Paused shows play and starts the blink.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updateControls(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlinking();

                        // Clear status if previously set
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clears the title only when a real status text is showing; the
                            // no_track text stays.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateTrackUi();
                        updateControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row icons depend on the player state, so every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIO_POSITION_CHANGED_MESSAGE.equals(action)) {
                // Position updates move the seek bar and the time text only once the seek bar has
                // been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra(AUDIO_SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (AUDIO_MESSAGE_TEXT_CHANGED_MESSAGE.equals(action)) {
                // An empty now-playing text shows no_track. While the service is stopped, a status
                // text that is already showing is cleared instead of replaced.
                String nowPlayingText = intent.getStringExtra(AUDIO_NOW_PLAYING_TEXT_EXTRA);
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Reset text if it was previously set
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (AUDIO_TRACK_CHANGED_MESSAGE.equals(action)) {

            } else if (AUDIO_ERROR_MESSAGE.equals(action)) {
                // Errors replace the title text; a broadcast without a message is ignored.
                String errorMessage = intent.getStringExtra(AUDIO_ERROR_MESSAGE_EXTRA);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's records in line with the files on disk and with what is playing,
     * and redraws the list if anything changed. Being an inner class, it reads the activity's
     * state through owner, and its loops stop as soon as the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio416175 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = owner.playlist;
            boolean update = false;

            if (playlist != null && owner.cacheService != null) {
                boolean canCache = NetworkChecker.isCacheAllowed();
                boolean canDownload = NetworkChecker.isQueueAllowed();

                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // With another list playing, an empty item stands in for the current track, so
                    // sameItem is false for every row.
                    AudioItem thisTrack = sameList ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameItem(thisTrack);

                            // Check if cache file was deleted
                            if (owner.cacheService.hasItem(uri)) {
                                // Pinned entries lose their download flag when caching is not
                                // allowed or their file is gone. Downloaded, unpinned entries
                                // regain the flag when the file exists and caching is allowed, and
                                // otherwise drop back to NONE.
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!canCache || !owner.isCacheFileExisting(uri)) {
                                        owner.cacheService.setDownloadFlag(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (canCache && owner.isCacheFileExisting(uri)) {
                                        owner.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Entries still QUEUED are queued again when queueing is allowed,
                                // but only if cacheable and not live. PLAYING or STREAMING entries
                                // that are not the service's current track are set to STOPPED.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!sameList || !sameItem)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    update = true;
                                }
                            }

                            // Update if it's the current track
                            if (sameList && sameItem) {
                                CacheItem.Status status;

                                // The service's current track is marked STREAMING or PLAYING while
                                // playing, and PAUSED while paused. In any other state, continue
                                // leaves its record as it is.
                                if (owner.audioService.isPlaying()) {
                                    status = owner.audioService.isStreaming() ?
                                            CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else if (owner.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }

                                owner.cacheService.setItemStatus(uri, status);
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only file presence is checked. Pinned entries with their
                    // file present and caching allowed are skipped. Other pinned entries lose the
                    // download flag. Downloaded, unpinned entries regain the flag or drop to NONE.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Check if cache file was deleted
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (canCache && owner.isCacheFileExisting(uri)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && owner.isCacheFileExisting(uri)) {
                                        owner.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }

            // True when any record changed, which tells onPostExecute to redraw the rows.
            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // updated must be a non-null Boolean, because unboxing null throws here. doInBackground
            // always returns one.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
