/*
 * Tests track information lookups against a local HttpServer that serves a SHOUTcast-style status
 * page at /7.html next to the stream URL. StreamInfoTask is run directly and through the track
 * info dialog of both screens, and a bundled asset's tags are supplied through
 * ShadowMediaMetadataRetriever. The server, the request counter and the hold latch are shared
 * between the test thread and the server's handler threads. hold lets a test keep the status page
 * from answering until the test has acted, and tearDown releases it before stopping the server.
 */
package id.pritafen.laguminangoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Both screens go through the same stream checks.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio415101.class, Audio416175.class);

    private HttpServer server;
    /** Requests the server was asked; it answers each once hold is open. */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The latch is volatile because handler threads read it while the test thread swaps in a new
     * one; a count of 0 answers at once.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @After
    public void tearDown() {
        // Releases any handler still waiting on hold so it can finish, and DataSource.reset drops
        // the descriptor transform set by the asset test.
        hold.countDown();
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    /** A SHOUTcast v1 stand-in: 7.html only for browser-like clients, as the real server does. */
    private String startShoutcast(final String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any other path, the stream path included, answers 404 with no body (length -1), and each
        // such request is still counted.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // With a null body there is no /7.html context, so a status lookup also gets the root
        // context's 404.
        if (body != null) {
            server.createContext("/7.html", exchange -> {
                requests.incrementAndGet();
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Only a User-Agent starting with "Mozilla" gets the HTML page; any other client
                // gets the bare ICY line, with no listener figures.
                String page = agent != null && agent.startsWith("Mozilla")
                        ? "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + body + "</body></html>" : "ICY 200 OK\r\n";
                byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
        }
        server.start();
        // Lookups are expected to find /7.html on the same host and port as this URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static StreamInfo fetch(String streamUrl) throws Exception {
        // A one-slot array lets the callback lambda hand its result back.
        final StreamInfo[] answer = new StreamInfo[1];
        StreamInfoTask task = new StreamInfoTask(info -> answer[0] = info);
        task.execute(streamUrl);
        // get waits up to 10 seconds for the background work; idling the main looper afterwards
        // delivers the result to the callback, so answer[0] is read only after that.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void streamInfoReadsStatusPageBesideStream() throws Exception {
        // The fields trace in order: 12 current listeners, 1 online, 40 peak, 100 maximum, 30
        // unique, 128 bitrate; everything after the sixth comma, commas included, is the song
        // title.
        StreamInfo info = fetch(startShoutcast("12,1,40,100,30,128,Now: Song A, live"));

        assertEquals(1, info.online);
        assertEquals(12, info.currentListeners);
        assertEquals(30, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Now: Song A, live", info.getSongTitle());
    }

    @Test
    public void missingStatusPageAnswersUnknown() throws Exception {
        // assertSame requires the failed lookup to answer the unknown() instance itself, not an
        // equal copy.
        assertSame(StreamInfo.unknown(), fetch(startShoutcast(null)));
    }

    @Test
    public void malformedStatusPageAnswersUnknown() throws Exception {
        // A page without the comma-separated fields is answered like a missing one.
        assertSame(StreamInfo.unknown(), fetch(startShoutcast("Server is currently down.")));
    }

    @Test
    public void trackInfoOfBundledTrackShowsItsTags() throws Exception {
        // Every descriptor of an asset maps to one key: tags registered here reach the task's copy
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The probe is opened only to build the DataSource key the task will use, and is closed
        // right after the key is built.
        AssetFileDescriptor probe = RuntimeEnvironment.getApplication().getAssets()
                .openFd("audio/track04.wav");
        DataSource source = DataSource.toDataSource(probe.getFileDescriptor(),
                probe.getStartOffset(), probe.getLength());
        probe.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song A");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist C");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1970");

        // "Track info" from the first row's context menu (track04.wav)
        Host host = new Host();
        Audio416175 screen = (Audio416175) host.open(Audio416175.class);
        Host.select(screen, 6, 0);
        // Waits for the lookup off the main thread, then idles the main looper so the dialog gets
        // shown.
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Song A", text(dialog, R.id.title_text));
        assertEquals("Album B", text(dialog, R.id.album_text));
        assertEquals("Artist C", text(dialog, R.id.artist_text));
        assertEquals("1970", text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfStreamShowsListenersAndBitrate() throws Exception {
        String url = startShoutcast("12,1,40,100,30,128,Now: Song A");
        Host host = new Host();
        for (Class<? extends Activity> type : SCREENS) {
            Dialog dialog = trackInfo(open(host, type, url));
            // The dialog title is the track title, a blank line, then the stream's current song;
            // the listener line is formatted from the current (12) and unique (30) counts.
            assertEquals("Radio\n\nNow: Song A", text(dialog, R.id.title_text));
            List<String> lines = Arrays.asList(text(dialog, R.id.shoutcast_text).split("\n"));
            // The check ignores order and allows extra lines, and the list itself is the failure
            // message.
            assertTrue(lines.toString(), lines.containsAll(Arrays.asList(
                    host.app.getString(R.string.metadata_current_listeners, 12, 30),
                    host.app.getString(R.string.metadata_bitrate, 128))));
        }
    }

    @Test
    public void streamWithoutStatusPageShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
        String url = startShoutcast(null);
        Host host = new Host();
        for (Class<? extends Activity> type : SCREENS) {
            // The counter is reset per screen so the expected count of 1 covers only this screen's
            // two dialogs.
            requests.set(0);
            Activity screen = open(host, type, url);
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(screen);
                assertEquals("Radio", text(dialog, R.id.title_text));
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One request for two dialogs: the second dialog shows without asking the server
            // again.
            assertEquals(type.getSimpleName(), 1, requests.get());
        }
    }

    @Test
    public void cancellingProgressCancelsLookup() throws Exception {
        String url = startShoutcast("12,1,40,100,30,128,Now: Song A");
        Host host = new Host();
        for (Class<? extends Activity> type : SCREENS) {
            hold = new CountDownLatch(1); // the server answers only once the user has cancelled
            Activity screen = open(host, type, url);
            Host.select(screen, 6, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // Each screen keeps its running lookup in a field with a different name.
            TrackInfoTask<?, ?> task = screen instanceof Audio415101
                    ? ((Audio415101) screen).infoTask : ((Audio416175) screen).trackInfoTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog is cancelled while the server still holds back its answer, so
            // the task must be cancelled mid-request.
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());

            hold.countDown();
            // Polls up to 1000 times at 10 ms, idling each time, until the task finishes after the
            // server answers.
            for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
            // The latest dialog is still the progress dialog, so no info dialog was shown for the
            // cancelled lookup.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }

    /** The screen, bound to an audio service that holds its playlist, now one live stream. */
    private static Activity open(Host host, Class<? extends Activity> type, String url)
            throws Exception {
        RingtoneTest.holdStream(host, type, url);
        return host.open(type);
    }

    /** "Track info" on the first row; the track info dialog once the lookup has answered. */
    private static Dialog trackInfo(Activity screen) throws InterruptedException {
        // Polls for up to about 10 seconds; the info dialog is told apart from the progress dialog
        // by having a title_text view.
        Host.select(screen, 6, 0);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
