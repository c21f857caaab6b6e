/*
 * Checks TimeFormatter's minutes-and-seconds text and how TrackAdapter binds rows. A two-track
 * playlist is shown in a RecyclerView inside a plain Activity. After each change to the playlist's
 * current index or playerState, the adapter is notified and the list laid out again before each
 * row's title, description and leading icon are read.
 */
package id.pritafen.laguminangoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric runs these tests on API level 35.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackAdapterTest {

    @Test
    public void formatsMinutesAndPaddedSeconds() {
        // 65,999 ms gives "1:05", so seconds are cut off rather than rounded; 4,320,000 ms gives
        // "72:00", so minutes never roll over into hours.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("72:00", TimeFormatter.format(72 * 60_000));
    }

    @Test
    public void rowsShowTracksAndMarkTheCurrentOneWithThePlayerState() {
        Playlist playlist = playlist();
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.State.Paused;
        RecyclerView list = showList(playlist);

        // Both rows fit in the 800-pixel height, so child i is row i.
        View row = list.getChildAt(1);
        assertEquals("Second", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("two", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals(android.R.drawable.ic_media_pause, stateIcon(list, 1));
        assertEquals(0, stateIcon(list, 0));

        playlist.playerState = AudioService.State.Playing;
        // The layout pass after the notification rebinds the rows, so the icons read below match
        // the new state.
        list.getAdapter().notifyDataSetChanged();
        layout(list);
        assertEquals(android.R.drawable.ic_media_play, stateIcon(list, 1));

        // Stopped: no row keeps an icon.
        playlist.playerState = AudioService.State.Stopped;
        list.getAdapter().notifyDataSetChanged();
        layout(list);
        assertEquals(0, stateIcon(list, 1));
    }

    private Playlist playlist() {
        // expand takes parallel arrays with one entry per track: file names, titles, descriptions
        // and a per-track "asset" value; build turns them into the playlist.
        return new Playlist.PlaylistExpander("test", "Test").expand(
                new String[] {"a.mp3", "b.mp3"}, new String[] {"First", "Second"},
                new String[] {"one", "two"}, new String[] {"asset", "asset"}).build();
    }

    private RecyclerView showList(Playlist playlist) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new TrackAdapter(activity, null, null, playlist, R.layout.audio_list_row_audio416175));
        activity.setContentView(list);
        layout(list);
        return list;
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** The resource of the icon before row i's title, 0 when none. */
    private static int stateIcon(RecyclerView list, int i) {
        // Index 0 of getCompoundDrawables is the left drawable, and getCreatedFromResId gives the
        // resource it was loaded from.
        Drawable icon = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getCompoundDrawables()[0];
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }
}
