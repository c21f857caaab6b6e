package id.pritafen.laguminangoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    /** A SHOUTcast v1 stand-in: 7.html only for browser-like clients, as the real server does. */
    private String startShoutcast(final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (body != null) {
            server.createContext("/7.html", exchange -> {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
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
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static StreamInfo fetch(String streamUrl) throws Exception {
        final StreamInfo[] answer = new StreamInfo[1];
        StreamInfoTask task = new StreamInfoTask(info -> answer[0] = info);
        task.execute(streamUrl);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void streamInfoReadsStatusPageBesideStream() throws Exception {
        StreamInfo info = fetch(startShoutcast("12,1,40,100,30,128,Now: Song A, live"));

        assertEquals(1, info.online);
        assertEquals(12, info.currentListeners);
        assertEquals(30, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Now: Song A, live", info.getServerName());
    }

    @Test
    public void missingStatusPageAnswersUnknown() throws Exception {
        assertSame(StreamInfo.unknown(), fetch(startShoutcast(null)));
    }

    @Test
    public void malformedStatusPageAnswersUnknown() throws Exception {
        assertSame(StreamInfo.unknown(), fetch(startShoutcast("Server is currently down.")));
    }

    @Test
    public void trackInfoOfBundledTrackShowsItsTags() throws Exception {
        // Every descriptor of an asset maps to one key: tags registered here reach the task's copy
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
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
        Audio416175 screen = Robolectric.buildActivity(Audio416175.class).setup().get();
        host.run();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Song A", text(dialog, R.id.title_text));
        assertEquals("Album B", text(dialog, R.id.album_text));
        assertEquals("Artist C", text(dialog, R.id.artist_text));
        assertEquals("1970", text(dialog, R.id.year_text));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
