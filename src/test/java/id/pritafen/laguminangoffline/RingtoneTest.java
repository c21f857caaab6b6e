/*
 * Checks setting tracks as ringtone, notification or alarm sound through SetRingtoneService,
 * mostly by driving the screens' context menus with Host and answering the permission, dialog and
 * settings steps as a user would. Results are read from the default sound URIs and their
 * MediaStore rows, and from the RINGTONE_SET and ERROR broadcasts collected by one receiver. Tests
 * that work through a screen build a Host first, so the screen binds to real services and the
 * requests it starts actually run when host.run is called.
 */
package id.pritafen.laguminangoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action and extra names of SetRingtoneService all begin with this.
     */
    private static final String PREFIX = "id.pritafen.laguminangoffline.SetRingtoneService.";

    /**
     * Only the actions, in order, since tests check which broadcasts came and how many.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted so the service can write its copies to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        // Only the test against a missing remote file starts a server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackBecomesDefaultRingtone() throws Exception {
        // Granted before the screen opens, so no permission request interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host host = new Host();
        Activity screen = host.open(Audio416175.class);
        // "Set as ringtone" in the first row's context menu (track04.wav); the host runs it
        Host.select(screen, 1, 0);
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
        // The copy sits in a folder named after DIRECTORY_RINGTONES.
        assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
        // Marked as ringtone only (IS_RINGTONE 1, IS_ALARM 0) and no longer pending.
        assertEquals(1, row.getInt(1));
        assertEquals(0, row.getInt(2));
        assertEquals(0, row.getInt(3));
        row.close();
        try (AssetFileDescriptor track = app.getAssets().openFd("audio/track04.wav")) {
            // Same byte length as the asset, so the whole file was copied.
            assertEquals(track.getLength(), copy.length());
        }
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void missingRemoteFileBroadcastsErrorAndRegistersNothing() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With no context registered, the server answers every path, including gone.mp3, with 404.
        server.start(); // no contexts: every path answers 404
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/gone.mp3";

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM",
                new AudioItem(url, "Gone", "", AudioItem.Source.URL));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // Built before startService so that the recorded start is still queued when run drains it.
        Host host = new Host();
        app.startService(intent);
        host.run();

        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        // A failed download leaves no MediaStore row and no default notification sound.
        assertEquals(0, rows.getCount());
        rows.close();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Arrays.asList(PREFIX + "ERROR"), broadcasts);
    }

    @Test
    public void alarmSoundAsksStoragePermissionThenCompletes() throws Exception {
        Host host = new Host();
        for (Class<? extends Activity> type : Arrays.asList(Audio415101.class, Audio416175.class)) {
            // Denied again at the start of each screen because the previous one ended with it
            // granted.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity screen = host.open(type);
            // Group 3 is the alarm entry; row 1 is the second track.
            Host.select(screen, 3, 1); // "Set as alarm sound" on the second row
            host.run();
            // Without the permission the screen asks for exactly WRITE_EXTERNAL_STORAGE instead of
            // starting the service.
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request.requestedPermissions);

            // The user allows it
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The result is passed by hand with the same request code, as the system would after
            // the user allows.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            host.run();
            assertEquals(Environment.DIRECTORY_ALARMS + "/"
                    + (type == Audio415101.class ? "track02.wav" : "track05.wav"),
                    defaultSound(RingtoneManager.TYPE_ALARM));
        }
        // Only the alarm sound changed; the ringtone default stays unset.
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(Collections.nCopies(2, PREFIX + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host host = new Host();
        for (Class<? extends Activity> type : Arrays.asList(Audio415101.class, Audio416175.class)) {
            // Put in place before the screen opens, so the screen takes this one-stream playlist
            // when it binds.
            holdStream(host, type, "http://127.0.0.1:9/;stream.mp3");
            Activity screen = host.open(type);
            // Cleared so the latest toast can only come from this screen's attempt.
            ShadowToast.reset();
            Host.select(screen, 1, 0); // "Set as ringtone" on the stream
            host.run();
            assertEquals(app.getString(R.string.unable_to_set_live_stream,
                    app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        }
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        // A live stream is refused in the screen itself, so no broadcast arrives and no default
        // sound is set.
        assertEquals(Collections.emptyList(), broadcasts);
    }

    @Test
    public void missingWriteSettingsSendsUserToSystemScreenThenCompletes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host host = new Host();
        for (Class<? extends Activity> type : Arrays.asList(Audio415101.class, Audio416175.class)) {
            // Reset on each screen, since the previous one ended with the setting allowed.
            writeSettings(AppOpsManager.MODE_DEFAULT); // not yet allowed, as on a fresh install
            Activity screen = host.open(type);
            Host.select(screen, 1, 0);
            host.run();
            ((AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The settings screen is opened for this package only, through a package: URI.
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

            // The user allows it there and comes back
            writeSettings(AppOpsManager.MODE_ALLOWED);
            // The result code is CANCELED, as when the user comes back with Back, yet the ringtone
            // is still set, so the screen checks the permission again on return.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            host.run();
            assertEquals(Environment.DIRECTORY_RINGTONES + "/"
                    + (type == Audio415101.class ? "track01.wav" : "track04.wav"),
                    defaultSound(RingtoneManager.TYPE_RINGTONE));
        }
        assertEquals(Collections.nCopies(2, PREFIX + "RINGTONE_SET"), broadcasts);
    }

    /**
     * The audio service holds the screen's playlist (same id), now one live stream: the screen
     * takes the service's playlist when it binds.
     */
    static void holdStream(Host host, Class<?> screen, String url) {
        // The id is the screen's class name, which is what makes the screen adopt this playlist;
        // the name is left null.
        host.service(AudioService.class).setPlaylist(
                new Playlist.PlaylistExpander(screen.getName(), null).expand(new String[]{url},
                        new String[]{"Radio"}, new String[]{"Live radio"}, new String[]{"stream"})
                        .build());
    }

    private void writeSettings(int mode) {
        // The mode is set for this app's uid and package, the pair the write-settings check reads.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Folder and name of the copy that is the default sound of the type, or null when none. */
    private String defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (Cursor row = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            // For example "Ringtones/track04.wav": the DATA path's parent folder plus
            // DISPLAY_NAME.
            return new File(row.getString(0)).getParentFile().getName() + "/" + row.getString(1);
        }
    }
}
