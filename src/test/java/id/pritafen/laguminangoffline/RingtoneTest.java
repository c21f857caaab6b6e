package id.pritafen.laguminangoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PREFIX = "id.pritafen.laguminangoffline.SetRingtoneService.";

    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered as the screens do
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackBecomesDefaultRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host host = new Host();
        Audio416175 screen = Robolectric.buildActivity(Audio416175.class).setup().get();
        host.run();
        // "Set as ringtone" in the first row's context menu (track04.wav); the host runs it
        RoboMenuItem setRingtone = new RoboMenuItem(0);
        setRingtone.setGroupId(1);
        screen.onContextItemSelected(setRingtone);
        host.run();

        // The default ringtone is the MediaStore entry of the copy in the public Ringtones folder
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_RINGTONE);
        Cursor row = app.getContentResolver().query(ringtone, new String[]{
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.IS_PENDING},
                null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
        assertEquals(1, row.getInt(1));
        assertEquals(0, row.getInt(2));
        assertEquals(0, row.getInt(3));
        row.close();
        try (AssetFileDescriptor track = app.getAssets().openFd("audio/track04.wav")) {
            assertEquals(track.getLength(), copy.length());
        }
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void missingRemoteFileBroadcastsErrorAndRegistersNothing() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start(); // no contexts: every path answers 404
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/gone.mp3";

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM",
                new AudioItem(url, "Gone", "", AudioItem.Source.URL));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Host host = new Host();
        app.startService(intent);
        host.run();

        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Arrays.asList(PREFIX + "ERROR"), broadcasts);
    }
}
