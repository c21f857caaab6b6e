/*
 * Shows a playlist built from resource arrays as a RecyclerView list with a control bar, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks each track's
 * download state. When the playlist needs expansion, Audio415101_PlaylistManager loads or expands
 * it and answers with local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver copies
 * playback changes onto the seek bar, times, title and buttons. onStart binds both services and
 * registers three receivers, and onStop undoes all of it, so service-dependent code checks for
 * null. Shuffle and repeat modes persist in shared preferences. A track's context menu leads to
 * info dialogs, ringtone permission flows, sharing and cache actions.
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
import android.content.res.AssetFileDescriptor;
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

@SuppressWarnings("unused")
public class Audio415101 extends AndromoActivity implements View.OnClickListener, TrackAdapter.OnItemClickListener, TrackAdapter.OnContextMenuListener {

    /**
     * The one file name given to the playlist manager for load, expand, save and createLoadIntent.
     * All of these must use the same value so they read and write one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio415101_playlist.json";
    /**
     * Name given to every PlaylistExpander built here, both for the direct build in onCreate and
     * for the object handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio415101/playlist_0";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the maximum age of a saved playlist that
     * loadPlaylist accepts from onCreate and onRestart.
     */
    private static final long HOURS_24_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * ringtone request held in pendingRequestType and pendingTrackIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids passed to showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog refreshes it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The literal type codes 1, 2 and 3 passed to setRingtoneWithPermission have the same values
     * as these three groups. They are also reused as permission request codes, which is why
     * onRequestPermissionsResult switches on 1, 2 and 3.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_TITLE = 4;
    /**
     * Group 6 carries the track-info entry. onContextItemSelected also handles groups 11 to 19 by
     * literal number, with no constant declared here.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private static boolean firstLaunch = true;

    /**
     * The activity's own playlist. It is null until it is built in onCreate or delivered by the
     * manager. onServiceConnected can swap it for the service's object, so both then share one
     * current index and state.
     */
    private Playlist playlist;

    private static final String ACTIVITY_TYPE = "Audio";
    protected LinearLayoutManager layoutManager;

    /**
     * True when Playlist.needsExpansion reports that the resource tracks must be expanded. The
     * playlist then arrives through the manager, is saved again in onStop, and onRestart re-reads
     * the manager status. The flag survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Last text passed to setTrackTitle. Several handlers compare it with the no_track placeholder
     * to decide whether to overwrite or blank the title. It is saved and restored across
     * recreation.
     */
    private String statusText;

    protected RecyclerView recyclerView;

    /**
     * The refresh menu item. It is null before the menu exists or when the item was removed, and
     * startRefreshAnimation and stopRefreshAnimation check for that.
     */
    private MenuItem refreshItem;

    /**
     * Set when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen. The OK button and cancel clear it.
     * onPrepareDialog fills the dialog only when it is set, and onSaveInstanceState records the
     * dialog's scroll only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Static, so one helper is shared by every instance of this activity. isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in every onPause.
     */
    private boolean configRetained;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onServiceConnected and set to null only in onDestroy. onServiceDisconnected clears
     * just serviceBound, so callers still test this reference for null.
     */
    private AudioService audioService;
    private AudioCacheListener cacheListener;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * -1 means the default source has not been looked up yet. onCreate fills it from SourceUtils,
     * and share text falls back to that source's name.
     */
    int defaultSource = -1;
    /**
     * The fields from here to trackInfoDescription hold the contents of the track info dialog. The
     * info callbacks write them, onPrepareDialog reads them, and onSaveInstanceState preserves
     * them so a recreated dialog shows the same text and scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Together with pendingTrackIndex, this keeps a ringtone request alive across the asynchronous
     * permission dialog and the settings screen. The type code (1 ringtone, 2 notification, 3
     * alarm) and the track index are stored here. -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused by showToast, so quick successive mode changes replace the visible message
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    // Translucent white until the toolbar theme supplies a color
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Starts with the same translucent white as primaryColor. applyThemeColors derives it from the
     * toolbar theme's secondary color, or uses primaryColor when no theme is set.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBinding is raised before bindService is called, and serviceBound is raised when the
     * connection arrives. Testing both avoids a second bind while the first is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The five feature switches start true and are never changed in this class. The context menu
     * code reads the ringtone, notification, alarm and share switches, and onCreateOptionsMenu
     * reads shareMenuEnabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick to show or hide the current-time text. This makes the time
     * blink while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so Runnables posted to it run on the main thread. The info-task
     * callbacks use it to touch dialogs and fields safely.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, or -1 when there is none. It
     * is used once by onServiceConnected or refreshAdapter and then reset to -1, so a reconnect
     * does not replay the track.
     */
    private int autoPlayTrack = -1;

    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 to
     * start once both the service and the playlist are ready, and is cleared when that attempt is
     * made.
     */
    private boolean startPlayback;

    /**
     * Builds the share text "listening to …" for one item. With a title, it adds the non-empty
     * artist, album and year in parentheses. Example: title "Song", artist "A", no album, year
     * "2001" gives "Song (A, 2001)". An item that shows its URI also gets a space and the URI
     * appended.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean haveArtist = ((artist != null) && (artist.length() > 0));
            boolean haveAlbum = ((album != null) && (album.length() > 0));
            boolean haveYear = ((year != null) && (year.length() > 0));
            // The parentheses are added only when at least one of artist, album and year is
            // present. Inside them, the fields present are joined in that fixed order with ", ".
            if (haveArtist || haveAlbum || haveYear) {
                title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveAlbum) {
                        title += ", " + album;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else {
                    if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            title += year;
                        }
                    }
                }
                title += ")";
            }
            // showUri decides per item whether the raw URI belongs in the shared text. It is
            // appended after one space, even when the title had no metadata suffix.
            if (audioItem.showUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
            nowPlayingText = title;
        } else {
            // With no usable title, the URI alone is used. With neither title nor URI, the format
            // string gets an empty argument.
            if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                nowPlayingText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request before any check, because a permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. The type code doubles as the
     * permission request code, so the answer can be routed back to the right sound type.
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises explaining the request, a confirm dialog comes first. OK
            // requests the permission with the stored type as its code. Cancel, back or an outside
            // tap clear the pending request, so a stale one cannot be replayed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio415101.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt appears directly. The pending fields stay
                // set for the result callback.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returning here leaves the pending fields intact. onRequestPermissionsResult
            // completes the request and clears them.
            return;
        }
        // The permission is already granted, so the type code maps straight to the RingtoneManager
        // constant. Any code other than 1, 2 or 3 does nothing.
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request has been served, so the pending state is cleared. A later onActivityResult
        // then finds nothing to retry.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, giving it a maximum age.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the not-loaded case falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.action.LOAD", null, this,
                Audio415101_PlaylistManager.class);
        intent.putExtra("id.pritafen.laguminangoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("id.pritafen.laguminangoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a live-stream info lookup. It clears infoTask and pendingInfoItem at once, so
     * onSaveInstanceState stops storing a finished lookup. The dialog work is posted to the
     * main-thread handler because the callback's thread is not assumed.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, rather than only dismissing it, means its
                    // onPrepareDialog will not rerun a lookup if the dialog id is shown again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // This is a reference comparison, so only the exact object returned by
                    // StreamInfo.unknown() counts as having no stream details.
                    if ((trackInfo != null) && (trackInfo != StreamInfo.unknown())) {
                        // When a server name exists, the title gets a blank line and then the
                        // server name, e.g. "Song" + newline + newline + "name".
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + trackInfo.getSongTitle() : audioItem.title);
                        // A non-zero online value selects the online label, and zero selects
                        // offline.
                        String onlineStatus = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        // The stream details become five lines joined by the system line
                        // separator: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = onlineStatus + newLine + listeners + newLine + peakListeners + newLine + maxListeners + newLine
                                + bitrate;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // A live stream offers no artist, album or year here. These fields are blanked
                    // so onPrepareDialog hides their sections instead of showing values from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Each new info dialog starts at the top. onSaveInstanceState later replaces
                    // this with the real scroll position if the activity is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog only the first time, but calls
                    // onPrepareDialog every time, and that is where the fields set above reach the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist, which can be the
     * same object or a different one. The service copy is reshuffled only when there is no
     * activity playlist or hasSameTracks returns false. The mode is then shown, persisted and
     * optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = (playlist == null) || !servicePlaylist.hasSameTracks(playlist);
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The mode's enum name is stored under PLAYLIST_MODE, and getSavedShuffleMode reads it
        // back with valueOf. commit writes synchronously, so a following getShuffleMode call sees
        // the new value.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null and show no toast. Only the indicator button passes
        // announcement text.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL, and any other value, resets the shuffle icon and tints it with the accent color.
     * SHUFFLE only retints the current drawable with primaryColor, so an active mode stands out in
     * the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the local playlist. It then updates the
     * indicator and stores the enum name under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent color. ONE_TRACK uses the repeat-one icon in
     * primaryColor, and ALL_TRACKS uses the plain repeat icon in primaryColor. A view keeps one
     * color filter, so in the ALL_TRACKS case the second setColorFilter call is the one that
     * stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so callers tell them apart by the
     * which argument. The cancel listener covers back-button and outside-tap dismissals, which
     * fire neither button.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this activity's playlist, so playback of another playlist still shows play here. Both
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * URI of the last live stream whose info lookup returned StreamInfo.unknown(). It is volatile,
     * so a write from the lookup callback is visible on other threads. It is saved and restored
     * with the instance state.
     */
    private volatile String lastBadHtml;

    /**
     * True for any non-null URI other than the remembered failure. Only the single most recent
     * failing stream is skipped; a second failure replaces the first.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) && !(url.equals(lastBadHtml)));
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * location the cache service maps that path to. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Looks up the current-time view lazily and caches it. When the layout lacks the view, the
     * call does nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * On Android 6.0 (API 23) and later, changing system sound settings needs the separate
     * write-settings grant. Older versions grant it at install, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. Devices with no
     * telephony service object are treated as phones. This gates the ringtone menu entry and the
     * ringtone-on-a-device-without-phone warning.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Keeps the request pending while the user visits the system screen that grants write-settings
     * access to this package. onActivityResult then re-checks canWriteSettings and retries through
     * setRingtoneWithPermission, which also covers the storage permission.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:id.pritafen.laguminangoffline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Set on connection and used by CacheSyncTask, isCachedFileAvailable and the cache menu
     * actions. Those actions fall back to service intents when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * On connection, the cache service is given its current key and merges this activity's cache
     * file into it. Then a CacheSyncTask starts, so this sync runs once per successful bind, which
     * means once per onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentKey("audio_cache.dat");
            cacheService.mergeAndDelete("Audio415101_cache.dat");
            // The task reads the activity's fields, such as playlist, audioService and
            // cacheService, through this reference from its background thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio415101.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset. cacheService keeps its last value, which is why
            // isCachedFileAvailable checks it rather than cacheBound.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * The Toast is created with empty text on first use. After that its text is replaced and shown
     * again, so a fast series of messages shows only the latest.
     */
    private void showToast(final String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Derives primary and accent colors and tints the control bar. A swatch of -1 means no palette
     * color, so primary comes from the toolbar theme when one is set, or otherwise keeps its
     * current value. The accent is the theme's secondary color for that primary, or equals primary
     * without a theme. Buttons, title and times get primary; the two indicators get accent.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int appTheme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (appTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, appTheme));
            }
        } else {
            primaryColor = swatchColor;
        }
        // Accent starts equal to primary, so without a toolbar theme the indicators match the
        // buttons.
        accentColor = primaryColor;
        int appTheme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (appTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, appTheme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(primaryColor);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(primaryColor);
        }
    }

    /**
     * Each tick toggles the current-time view, making the time blink while playback is paused. It
     * is started on Paused, and stopBlinking stops it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and the time once a second while the service plays. A position of -1
     * means the service has no position, and the time then shows "0:00". The Runnable posts itself
     * again only while isPlaying is true, so pausing ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String positionString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        positionString = "0:00";
                    }
                    setCurrentTime(positionString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog, and saved in the instance state while a lookup is outstanding.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info lookup. StreamInfoTask, AssetTagTask and UrlTagTask instances are all
     * stored here, and it is cancelled on onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    private CacheSyncTask cacheTask;
    /**
     * Connection to the audio service. On connect it adopts or installs a playlist, restarts
     * blinking for paused playback and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The same ServiceBinder cast applies to the audio service. audioService is set before
            // updatePlaybackUi so the UI sees the connected state.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // The service was already paused on this playlist before the activity connected, so
            // the time resumes blinking.
            if ((audioService != null) && isServicePlayingPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. An empty service receives this playlist without
            // auto-starting. A service already on the same playlist lends its object to the
            // activity and the adapter, so both read one current index and state. A service on
            // another playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack wins over startPlayback. Both are reset, so a later reconnect in
                // onStart does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    playTrack(0);
                    startPlayback = false;
                }
            }
            // Indicators are refreshed last, because getShuffleMode and getRepeatMode may fall
            // back to the playlist that was just reconciled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        // Layout that holds the recycler, the controls stub, the seek bar and the ad container
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread and brings the cache service's per-URI records in line with the
     * playlist and with what the audio service is doing. It returns true when any record changed.
     * The inner loops stop early once the task is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio415101 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // caching decides whether downloaded files may be used at all. downloading decides
                // whether queued downloads may be resumed. Both come from NetworkChecker.
                boolean caching = NetworkChecker.isCacheAllowed();
                boolean downloading = NetworkChecker.isQueueAllowed();
                if (activity.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() is used for
                    // comparison, and every current-track branch is also guarded by
                    // sameList.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (sameList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentTrack);
                            // Only tracks the cache already records are changed here. A pinned
                            // track loses its download flag unless caching is allowed and its file
                            // exists. An unpinned DOWNLOADED track keeps the flag when its file is
                            // usable, and is otherwise reset to NONE. Example: a DOWNLOADED track
                            // whose file was deleted becomes NONE.
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (!(caching && activity.isCachedFileAvailable(key))) {
                                        activity.cacheService.setDownloadFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (caching && activity.isCachedFileAvailable(key)) {
                                        activity.cacheService.setDownloadFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is taken from cacheItem as fetched at the top of this
                                // iteration.
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads are handed back to the cache service when the
                                // queue is allowed, but only for cacheable items that are not live
                                // streams.
                                if (downloading && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING)
                                        || (status == CacheItem.Status.STREAMING))
                                        && (!sameList || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, such as
                            // stopped or preparing, continue skips the update and leaves changed
                            // as it was.
                            if (sameList && isCurrentTrack) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus(key, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinned and downloaded rules apply. The
                    // continue statements skip the changed flag when a record already matches.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (caching && activity.isCachedFileAvailable(key)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadFlag(key, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (caching && activity.isCachedFileAvailable(key)) {
                                        activity.cacheService.setDownloadFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on the main thread after the background pass. The list is redrawn only when a
         * record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean isCacheUpdated) {
            if (!isCancelled() && isCacheUpdated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts carry the audio, ringtone and playlist manager events. The same manager
        // instance registers them in onStart and unregisters them in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio415101_activity_title);
        // The control bar is inflated from a stub. Setting the inflated id to NO_ID lets the
        // inflated root keep its own id from the layout. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All six control buttons share onClick, which switches on the view id. Buttons missing
        // from the layout are skipped.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The list gets a fixed size and a vertical linear layout here. Its adapter arrives later
        // from refreshAdapter, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultSource == -1) {
            defaultSource = SourceUtils.getDefault(this);
        }

        boolean isInfoPending = false;
        boolean fromNotification = false;
        // These keys match the ones written in onSaveInstanceState. A restored pendingInfoItem
        // marks an info lookup that was interrupted, which changes the playlist age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isInfoPending = (pendingInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text straight away, so the control bar does not flash the
            // placeholder before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack requests a track to start at once. fromNotification means the activity
            // was opened from the playback notification, which suppresses the automatic start of
            // track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: after a rotation, savedInstanceState is non-null, so this is false and nothing
        // restarts. On a plain first launch it is true.
        startPlayback = ((savedInstanceState == null) && !fromNotification);

        /* If the playlist has not been expanded and is not being loaded, do it now */
        if (!Audio415101_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle. If the tracks need expansion, the refresh action is enabled and
            // the saved playlist is requested from the manager.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio415101_track_types, R.array.Audio415101_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 24 hours old. While a track info dialog is open
                // or being fetched, 0 is sent instead, which the manager treats as no age limit.
                long maxAgeMillis = (!showingTrackInfo && !isInfoPending) ? HOURS_24_MILLISECS : 0L;
                // The result arrives asynchronously through PlaylistManagerReceiver.
                loadPlaylist(maxAgeMillis);
            } else {
                // No expansion is needed, so the playlist is built at once from the four resource
                // arrays. It uses the current shuffle and repeat modes and this class's name as
                // its id, and is shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = PLAYLIST_NAME;
                expander = expander.setResources(this, R.array.Audio415101_track_files,
                        R.array.Audio415101_track_titles, R.array.Audio415101_track_descriptions,
                        R.array.Audio415101_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so this activity waits for its
            // broadcast. The flags are recomputed only on a fresh start, because a recreated
            // activity already restored them. A running expansion shows the refresh spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio415101_track_types, R.array.Audio415101_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio415101_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        // The display rotation at creation is recorded in displayRotation.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = manager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no palette swatch yet. onToolbarSwatchReady calls this again when the toolbar
        // colors are known.
        applyThemeColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio415101_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static helper with the "material" argument to decide whether the parent
        // screen can be navigated to.
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Binds both services and registers the three broadcast receivers. Each step is skipped when
     * it was already done, and onStop undoes each one. The final updatePlaybackUi runs before any
     * connection arrives, so it shows the disconnected state until onServiceConnected redraws.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent names the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("id.pritafen.laguminangoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.laguminangoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStart tries again next time.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.laguminangoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.laguminangoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.laguminangoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.laguminangoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.laguminangoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.laguminangoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.laguminangoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist isSameAs
     * this one. Seek, prev, next, the pause button and all AudioServiceReceiver handling depend on
     * it.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the task's thread, so no callback is expected to reach the
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed when menu sharing is
     * off. The refresh item stays only when needRefreshAction is set. If a spinner was requested
     * before the item existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's variant receives the inflater and the menu, with false as its last
        // argument, and its result becomes this method's result.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // Each handled case sets handled, so super.onOptionsItemSelected is skipped. The two
        // shuffle cases leave it false, so super is still called for them.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio415101.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, so refreshAdapter restores it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices count as handled only when a playlist exists. Without one,
                // the selection goes on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's own title, ignoring the no_track placeholder, with
            // the current URI added when the item shows it. Without a service track it uses the
            // local playlist's current item. If both give nothing, it names the default source.
            case R.id.share:
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = getNowPlayingText(playlist.getCurrent());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, SourceUtils.getName(this,
                            defaultSource));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stopping sends the service's own stop action through startService. It does not
                // call a method on the binder.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds each managed dialog once. The info view is kept in trackInfoView, where
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll. OK and cancel only clear
     * showingTrackInfo. Cancelling the progress dialog cancels the lookup and removes the dialog,
     * so the next request rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel with no running task leaves the dialog to close normally and
                        // clears nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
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

    /**
     * For the info dialog, the title falls back to the track_has_no_title string. Each of the five
     * sections shows its heading, divider line and text together only when its text is non-empty;
     * otherwise all three are set to GONE. The progress dialog case starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    TextView textView;
                    View heading;
                    View line;
                    String text;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    text = trackInfoArtist;
                    if ((text != null) && (text.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    text = trackInfoAlbum;
                    if ((text != null) && (text.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    text = trackInfoYear;
                    if ((text != null) && (text.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    text = trackInfoShoutcast;
                    if ((text != null) && (text.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    text = trackInfoDescription;
                    if ((text != null) && (text.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description
                            // text has a height. An immediate scrollTo would have no room to
                            // scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // This runs every time the progress dialog is shown, including when a recreated
            // activity restores it. So a lookup that was interrupted starts again here from the
            // saved pendingInfoItem.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingInfoItem != null) {
                    final AudioItem audioItem = pendingInfoItem;
                    // A live stream is queried for stream details only when its URI is not the
                    // last known failure. A remembered failure goes straight to the dialog with
                    // unknown details, which shows just the playlist title and description.
                    if (audioItem.source.isLive()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingInfoItem = audioItem;
                            StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                                @Override
                                public void onStreamInfo(StreamInfo trackInfo) {
                                    if (trackInfo == StreamInfo.unknown()) {
                                        // Remember the failing stream so it is not queried again
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.unknown());
                        }
                    } else {
                        // Other tracks have their tags read: AssetTagTask for bundled assets and
                        // UrlTagTask for anything else. Both report through the same callback,
                        // which clears the lookup state and posts the dialog work to the main
                        // thread.
                        pendingInfoItem = audioItem;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(final String title, final String album,
                                                    final String artist, final String year) {
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // Tag titles win, but an empty or missing tag title
                                            // falls back to the playlist title. The stream details
                                            // are blanked because tags carry none.
                                            trackInfoTitle = ((title != null) && (title.length() > 0) ? title : audioItem.title);
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetTagTask task = new AssetTagTask(listener);
                            infoTask = task;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist.folder;
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3". A
                                // null or empty folder opens the URI as it stands.
                                String fileName = ((folder != null) && !"".equals(folder) ? folder + '/' + url : url);
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, StreamInfo.unknown());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTagTask task = new UrlTagTask(listener);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // No item is pending, for example when the dialog was restored after its
                    // lookup finished. The dialog is then just removed, posted so that it happens
                    // after the show in progress.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key read back in onCreate is written here. The info dialog's scroll is read live from
     * its view, but only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is only stored while a lookup is outstanding; after recreation onPrepareDialog
        // finds it and restarts the lookup.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist through the manager unless the manager is already saving or
     * expanding. It then cancels the sync task, unbinds and unregisters everything that onStart
     * set up, and drops cached views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio415101_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling here and setting the field to null lets the next cache connection start a new
        // sync task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in flight is released too. Both bind flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Only the cache bind flag is cleared; cacheService keeps its last value until the next
        // connection.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null trackTitleView makes the next updatePlaybackUi rewrite the title from the
        // service. A null seekBar stops stale broadcasts from touching the old view.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll is saved on every pause. refreshAdapter restores it when the list is
        // next filled.
        saveListPosition();
        configRetained = false;
    }

    /**
     * Asks the manager to expand the resource tracks, then save them under PLAYLIST_FILENAME. The
     * settings come through a fresh playlist object passed with setLoadedPlaylist, plus the
     * resource ids in extras. The answer comes as PLAYLIST_EXPANDED or an ERROR broadcast, which
     * both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio415101_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio415101_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("id.pritafen.laguminangoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio415101_track_files);
        intent.putExtra("id.pritafen.laguminangoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio415101_track_titles);
        intent.putExtra(
                "id.pritafen.laguminangoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio415101_track_descriptions);
        intent.putExtra("id.pritafen.laguminangoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio415101_track_types);
        intent.putExtra("id.pritafen.laguminangoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("id.pritafen.laguminangoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context menu
     * listener. After that it only swaps the playlist. The scroll position is then restored.
     * Auto-play runs only when the service is loading a track or is paused on a different
     * playlist.
     */
    private void refreshAdapter() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio415101));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isLoadingTrack() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // autoPlayTrack is reset even when nothing was played, so it is used at most once.
            autoPlayTrack = -1;
        } else if (startPlayback) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isLoadingTrack() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached after either auto-play branch, whether or not a track started. Example: with
        // startPlayback true and the service paused on this same playlist, nothing plays, but the
        // flag is still cleared.
        startPlayback = false;
    }

    /**
     * The saved preference wins. A missing key yields OFF, so the playlist and service fallbacks
     * are reached only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = (audioService != null ? audioService.getRepeatMode()
                        : Playlist.RepeatMode.OFF);
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode. A missing key yields SEQUENTIAL, so the fallbacks apply only when
     * there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = (audioService != null ? audioService.getShuffleMode()
                        : Playlist.ShuffleMode.SEQUENTIAL);
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            String repeatText = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for text that is not a RepeatMode name. Only
            // setRepeatMode writes this key, using name().
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            String shuffleText = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
        }
        return shuffleMode;
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, not tied to this activity class, holding PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("id.pritafen.laguminangoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls the list
     * so that item is in view.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, which is -1 for example when the list is
     * empty or no row is fully visible, is stored as 0. With a playlist, its player state and
     * current index are written in the same commit.
     */
    private void saveListPosition() {
        int saveIndex = 0;

        if (layoutManager != null) {
            saveIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (saveIndex == RecyclerView.NO_POSITION) saveIndex = 0;

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", saveIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Removes the spinner from the refresh item and clears the pending flag, so a later
     * onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. When the service plays this playlist, the seek bar
     * is enabled and sized to the duration, the times are set and the progress loop starts.
     * Otherwise everything resets to "0:00", the placeholder title and the play button, and the
     * list is redrawn.
     */
    private void updatePlaybackUi() {
        String timeString;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // An audio service is playing the current playlist
            boolean playingThis = (audioService != null) && isServicePlayingPlaylist();
            if (playingThis) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view is not cached, no status is
                    // known, or the placeholder is showing. That keeps a newer broadcast text in
                    // place.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 from the service means no position or duration. Both times then show
                    // "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    timeString = duration != -1 ? TimeFormatter.format(duration)
                            : "0:00";
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service still plays this playlist. The time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTime(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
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
     * Hands the current playlist to the manager through its static slot, then asks it to write
     * PLAYLIST_FILENAME. The PLAYLIST_SAVED reply is matched but does nothing in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.action.SAVE", null,
                this, Audio415101_PlaylistManager.class);
        intent.putExtra("id.pritafen.laguminangoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio415101_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so later comparisons with the
     * placeholder still see the latest text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row that is no longer bound,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Moves the local cursor, then sends the service a play intent carrying the index. The service
     * is given this playlist without auto-start first. Nothing is sent when the adapter has no
     * item at that index or no service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItemAt(index) : null);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("id.pritafen.laguminangoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // A null title view makes the following updatePlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            // When not yet bound, this binds with the play intent unless a bind is already in
            // flight, and onServiceConnected redraws the UI.
            if (!serviceBound && !serviceBinding) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else if (serviceBound) {
                updatePlaybackUi();
            }
        }
    }

    /**
     * With the refresh item present, a small ProgressBar replaces its icon. Otherwise
     * startProgressWhenReady is set, so onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshAnimation() {
        boolean startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws, and callers pass
     * only the three types handled here.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Points the audio service at the given playlist, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.validate() is a static check run before the service's playlist is
                // compared.
                Playlist.validate();
                // When the service's playlist no longer matches the old local one, the new
                // playlist must be the same list or the method returns without touching the
                // service. The current track is then found in the new list, first by item and then
                // by URI. Example: the service is on index 4 but its item moved to 6 in the new
                // list, so 6 becomes current.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new playlist before the swap, so
                // the list rows show the right play or pause state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies audio service broadcasts to the controls, and ignores all of them unless the service
     * is playing this activity's playlist. Each state change ends with a list redraw, so row
     * markers follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            String timeText;
            if ("id.pritafen.laguminangoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("id.pritafen.laguminangoffline.extra.STATE");
                int playerType = intent.getIntExtra("id.pritafen.laguminangoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.State name, because valueOf throws for
                // null or unknown text.
                AudioService.State playbackState = AudioService.State.valueOf(stateText);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets the time.
                    // Blinking stops because the track is about to play.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and buttons. A real title is blanked, but the
                    // no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.laguminangoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("id.pritafen.laguminangoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    timeText = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeText);
                }
            } else if ("id.pritafen.laguminangoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("id.pritafen.laguminangoffline.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.State.Stopped)) {
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("id.pritafen.laguminangoffline.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("id.pritafen.laguminangoffline.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Routes the control bar buttons. Play hands the service this playlist and plays the current
     * index, or 0 without a playlist. Prev and next go to the service only while it plays this
     * playlist; otherwise they move the local cursor and redraw the list. Shuffle toggles, and
     * repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
     */
    @Override
    public void onClick(View view) {
        String action;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this,
                                audioService.getClass());
                        intent.putExtra("id.pritafen.laguminangoffline.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        // Play sends player type 0, the same value used by the bind in onStart and
                        // the download-then-play intent.
                        intent.putExtra("id.pritafen.laguminangoffline.extra.PLAYER_TYPE",
                                0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        action = audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle starts from the effective mode, so a saved preference decides
                    // what "on" or "off" means here.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each entry's item id is the track index and its group id is the action, which
     * onContextItemSelected reads back. The ringtone entry needs a phone. A null item gets the
     * generic header and no info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        if ((playlist != null) && playlist.hasIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE_TITLE, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id of the chosen entry. The track index comes back as the item id.
     * The ringtone, notification and alarm groups each pass their type code into the permission
     * flow. Unknown groups go to super, and everything else returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // The item id is the track index set in onCreateContextMenu. An id of -1 means the entry was
        // not added there.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            // Setting pendingInfoItem before showDialog matters, because onPrepareDialog reads it
            // to choose and start the lookup.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Write-settings access is checked first. Without it, the user is sent to the system
            // screen, and onActivityResult later retries, which also handles the storage
            // permission.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE_TITLE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        SourceUtils.getName(this, defaultSource));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and plays it when ready. The play
            // PendingIntent carries the index, the playlist id, the manager prefix, the title and
            // a nested PendingIntent that reloads the saved playlist. Separate request codes from
            // UniqueIds keep the two PendingIntents from replacing each other.
            case 11:
                // Download the track and play it when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        int requestCode = UniqueIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("id.pritafen.laguminangoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("id.pritafen.laguminangoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("id.pritafen.laguminangoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("id.pritafen.laguminangoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("id.pritafen.laguminangoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio415101_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("id.pritafen.laguminangoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio415101_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("id.pritafen.laguminangoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY carries the same play intent to the
                            // service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("id.pritafen.laguminangoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("id.pritafen.laguminangoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing: the track is queued on a bound cache service, or
            // sent as a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("id.pritafen.laguminangoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("id.pritafen.laguminangoffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, and only through a bound cache service.
            case 13:
                // Cancel the download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrack(index);
                break;
            }
            // Groups 16 and 17 send pause or stop only when the chosen row is the current track of
            // the playlist the service is playing. Other rows are ignored.
            case 16:
                // Pause the track if it is the current one
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the track if it is the current one
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 rewinds. On the current track, the service seeks to 0 and the cached
            // progress is reset. On any other track, only the cached progress is reset. The list
            // redraws when something changed.
            case 18:
                // Rewind the track to its start
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getKey(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getKey(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly through a bound cache service or with a
            // DELETE intent otherwise.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("id.pritafen.laguminangoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("id.pritafen.laguminangoffline.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone is not being set on a device without a phone.
     * Each failure shows its own toast. Success hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.hasIndex(index)
                        ? playlist.getItem(index) : null);
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone. Notification and alarm sounds are
                        // allowed on any device.
                        boolean warnAboutWifi = (!hasPhoneService()
                                && (ringtoneType == RingtoneManager.TYPE_RINGTONE));
                        if (warnAboutWifi) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("id.pritafen.laguminangoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("id.pritafen.laguminangoffline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("id.pritafen.laguminangoffline.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the blinker only when the time view exists, and always leaves the view visible so a
     * stop mid-blink does not hide the time.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the effective modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-checked. The manager's status decides whether to expand
        // again (EXPANDED) or to reload the saved file with the 24-hour limit (SAVED). Any other
        // status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio415101_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(HOURS_24_MILLISECS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Request codes 1 to 3 are the type codes from setRingtoneWithPermission. A grant sets that
     * sound for pendingTrackIndex, and a denial does nothing. The pending state is cleared in
     * every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress. onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The result code from the settings screen is ignored and canWriteSettings is checked again
     * instead. With access granted and a request pending, the request continues into the storage
     * permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no swatch. A real action swatch colors the control bar background, and the content
     * swatch drives the button and text tints, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionSwatch, int contentSwatch) {
        if (actionSwatch != -1) {
            toolbarColor = actionSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentSwatch);
    }

    private int toolbarColor;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"id.pritafen.laguminangoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.pritafen.laguminangoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's results. On load or expansion, the new playlist picks up the current
     * modes, is synced with the service and shown. A failed load triggers expansion. Expansion and
     * ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the old playlist, before it is replaced. The
                // modes are also read before the replacement, so any fallback uses the old
                // playlist rather than the loaded one.
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio415101_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager, after the modes and
                    // the current index were applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Playback may have been paused on this playlist before it loaded, so the time
                    // resumes blinking.
                    if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, for example one older than the maximum age
                // passed to loadPlaylist, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio415101_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager supplied no playlist.
                stopRefreshAnimation();
            } else if ("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("id.pritafen.laguminangoffline.Audio415101.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("id.pritafen.laguminangoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

}
