/*
 * Runs the same user-level checks on both song-list screens under Robolectric. Each test calls
 * start, which builds the screen from a launcher intent, drives it through its lifecycle, runs the
 * Host and lays the window out at 480x800 so the list has real rows. The helpers then act as a
 * user does, tapping views or picking action bar and context menu entries, and call host.run()
 * after each action. Only then does the test read the screen's views, the AudioService state or
 * the intents and dialogs Robolectric recorded. Track titles are checked through track(offset),
 * because the two screens number their first track differently.
 */
package id.pritafen.laguminangoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Both song-list screens, started as the launcher starts them; every job runs on each. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * name = "{0}" labels each run with the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is a screen class name in this package and the number in its first track's
        // title, so track(2) is "Track 3" for Audio415101 and "Track 6" for Audio416175.
        return Arrays.asList(new Object[]{"Audio415101", 1}, new Object[]{"Audio416175", 4});
    }

    /**
     * This is a simple class name resolved against this class's package in start; it is also part
     * of the screen's playlist manager preferences name in shareWithNothingPlayingNamesTheApp.
     */
    private final String name;
    private final int first; // number of the screen's first track: "Track <first>"
    /**
     * These three are set anew by every start call, so a test that restarts a screen replaces all
     * of them.
     */
    private Host host;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;

    public ScreenTest(String name, int first) {
        this.name = name;
        this.first = first;
    }

    /** Starts the screen from the launcher, restored from saved state when given one. */
    private void start(Bundle saved) throws Exception {
        // Every start gets a fresh Host, so after a restart host.service looks up state through
        // the new host.
        host = new Host();
        // The screen is loaded by reflection, and asSubclass throws ClassCastException if the
        // class is not an AndromoActivity.
        Class<? extends AndromoActivity> cls = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(AndromoActivity.class);
        // The intent carries the MAIN action and LAUNCHER category that a launcher sends, with an
        // explicit class so nothing has to be resolved.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, cls);
        controller = Robolectric.buildActivity(cls, launcher);
        (saved == null ? controller.setup() : controller.setup(saved)).visible();
        screen = controller.get();
        // The host runs only after the screen has resumed, so the layout and the assertions see
        // what its start-up produced.
        host.run();
        View root = screen.getWindow().getDecorView();
        // Without a measure and layout pass the RecyclerView binds no view holders and row() would
        // find none; the 800-pixel height has to fit at least rows 0 to 2, which the tests read.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private String track(int offset) {
        return "Track " + (first + offset);
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the
     * screen has no view with that id.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Only laid-out rows have a view holder, so a position outside the 800-pixel window gives null
     * and reading itemView throws.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * host.run() after the click lets the assertions that follow see the click's effects.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** The action bar's menu as last prepared by the screen. */
    private Menu menu() {
        // Invalidating and then idling the main looper makes the screen rebuild and prepare its
        // menu, so checked states show the current modes rather than those of an older menu.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu();
    }

    private void choose(int itemId) throws Exception {
        // performIdentifierAction returns true only when the item was handled, so an entry the
        // screen ignores fails the test here.
        assertTrue(menu().performIdentifierAction(itemId, 0));
        host.run();
    }

    /** Long-presses a row and picks the entry titled by titleRes in its context menu. */
    private void contextChoose(int position, int titleRes) throws Exception {
        // The long press shows the context menu as a dialog whose list entries are MenuItems, so
        // entries are matched by their title text.
        row(position).performLongClick();
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().equals(screen.getString(titleRes))) {
                // Clicks entry i with both position and id set to i.
                list.performItemClick(null, i, i);
                host.run();
                return;
            }
        }
        throw new AssertionError("No context menu entry " + screen.getString(titleRes));
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so two shares in one test are read
        // in the order they were sent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startListsTheTracksAndPlaysTheFirst() throws Exception {
        start(null);

        // Each screen has its own title string, so the expected title depends on the parameter.
        assertEquals(screen.getString(name.equals("Audio415101") ? R.string.Audio415101_activity_title
                : R.string.Audio416175_activity_title), screen.getTitle().toString());
        for (int i = 0; i < 3; i++) {
            assertEquals(track(i), ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(track(0), text(R.id.track_title));
        // Starting the screen by itself already has the service playing the first track.
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
    }

    @Test
    public void tappedRowPlaysToItsEndAndPauseBlinksTheTime() throws Exception {
        start(null);
        // The provider is set after start, so it applies to the source that the tap prepares: a
        // duration of 90,000 ms with no preparation delay, shown as "1:30".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
        row(1).performClick();
        host.run();

        assertEquals(track(1), text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
        // The time and the seek bar follow the playback
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, host.service(AudioService.class).getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again 500 ms
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Resumed, the track plays to its end and the next one follows
        click(R.id.play);
        // Idling the full 90 seconds carries playback past the end of the track, and host.run()
        // lets its completion move the playlist to index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        host.run();
        assertEquals(track(2), text(R.id.track_title));
        assertEquals(2, host.service(AudioService.class).getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrack() throws Exception {
        start(null);
        // From index 0, next moves to index 1 and prev moves back to 0.
        click(R.id.next);
        assertEquals(track(1), text(R.id.track_title));
        assertEquals(1, host.service(AudioService.class).getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(track(0), text(R.id.track_title));
        assertEquals(0, host.service(AudioService.class).getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleTogglesAndSurvivesARestart() throws Exception {
        start(null);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

        // The first screen is destroyed and start builds a new one with a new Host; the checked
        // menu item then shows that the shuffle mode outlived both.
        controller.pause().stop().destroy();
        start(null);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getShuffleMode());
    }

    @Test
    public void repeatCyclesFromButtonAndMenu() throws Exception {
        start(null);
        AudioService service = host.service(AudioService.class);
        // These are parallel arrays: the i-th press must give toasts[i] and modes[i] and check
        // items[i], so from its start state the button cycles one track, all tracks, then off.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertTrue(menu().findItem(items[i]).isChecked());
        }
        // The menu sets each mode directly rather than cycling, and is checked in the same order.
        for (int i = 0; i < 3; i++) {
            choose(items[i]);
            assertEquals(modes[i], service.getRepeatMode());
            assertTrue(menu().findItem(items[i]).isChecked());
        }
    }

    @Test
    public void shareNamesThePlayingTrackOrRow() throws Exception {
        start(null);
        // With the first track playing, the action bar share names that track; the context menu
        // share on row 2 names that row's track even though it is not playing.
        choose(R.id.share);
        assertEquals("Listening to " + track(0), sharedText());

        contextChoose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to " + track(2), sharedText());
    }

    @Test
    public void shareWithNothingPlayingNamesTheApp() throws Exception {
        // A built list always has a current track to name, so: opened while its playlist manager
        // still loads the list (the manager's own status), with no list and nothing playing
        RuntimeEnvironment.getApplication().getSharedPreferences("id.pritafen.laguminangoffline." + name + ".PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // commit() writes synchronously, so the LOADING status is stored before the screen starts.
        start(null);
        choose(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());
    }

    @Test
    public void storagePermissionRationaleAsksWithOkAndCancel() throws Exception {
        start(null);
        // The rationale flag is set before the context pick so the screen shows its explanation
        // dialog before it requests the permission.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextChoose(0, R.string.audio_context_menu_ringtone);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(screen.getString(android.R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(screen.getString(android.R.string.cancel),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Only after OK is WRITE_EXTERNAL_STORAGE requested, with request code 1; idling lets the
        // click's handler run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertEquals(1, request.requestCode);
    }

    @Test
    public void refreshShowsSpinnerWhileThePlaylistExpands() throws Exception {
        // Restored as a screen whose list has an entry to expand (the bundled lists have none)
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        start(saved);
        Menu menu = menu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh item has no action view before the tap, shows a ProgressBar while the list
        // expands, and has its action view cleared once host.run() completes the expansion.
        assertNull(refresh.getActionView());

        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(track(2), ((TextView) row(2).findViewById(R.id.title)).getText().toString());
    }
}
