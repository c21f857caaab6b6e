/*
 * onHandleIntent reads the item, folder and type extras, opens an input stream from assets or over
 * HTTP, and passes it to one of two store methods chosen by SDK level. Both store methods use
 * fileName for the display name, directoryFor for the folder and describe for the MediaStore
 * columns, and both return the entry's content Uri or null. Only a non-null Uri is set as the
 * default sound. Each non-null intent ends in exactly one result broadcast. Requests run one at a
 * time on the IntentService worker thread.
 */
package id.pritafen.laguminangoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies it (a bundled asset under assets/AUDIO_FOLDER, or a remote file) into the public
 * Ringtones, Notifications or Alarms folder, registers the copy with MediaStore and sets it with
 * RingtoneManager. Answers with the local broadcast RINGTONE_SET or ERROR.
 * From Android 10 on, apps may add to the public folders only through MediaStore, so there the
 * copy is written through a new MediaStore entry; before, it is written to the folder and entered.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "id.pritafen.laguminangoffline.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    /**
     * Applies separately to connecting and to each read, so a slow but steady download is not cut
     * off after 30 seconds in total.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final Uri AUDIO_TABLE = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent may be passed null, and that case returns without any broadcast, unlike
        // every other failure.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;

        // An item without a uri skips all work, so set stays false and ERROR is sent.
        if (item != null && item.uri != null && item.uri.length() > 0) {
            HttpURLConnection connection = null;
            try {
                InputStream in;
                if (item.isAsset()) {
                    // e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3"
                    in = getAssets().open(folder != null && folder.length() > 0
                            ? folder + "/" + item.uri : item.uri);
                } else {
                    // A uri whose connection is not an HttpURLConnection fails this cast with
                    // ClassCastException, which the RuntimeException catch turns into ERROR.
                    connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // getResponseCode sends the request; anything but 200, such as 206 or 404, is
                    // thrown as an IOException, so no partial or error body is stored.
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + item.uri);
                    }
                    in = connection.getInputStream();
                }
                Uri uri;
                try {
                    uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? storeThroughMediaStore(in, item, type)
                            : storeInFolder(in, item, type);
                } finally {
                    // The stream is closed even when storing throws, and always before the outer
                    // finally disconnects the connection.
                    in.close();
                }
                // A null Uri means the provider refused the entry, which yields ERROR without an
                // exception.
                if (uri != null) {
                    // If this throws, the copy already entered in MediaStore stays there, and only
                    // the broadcast reports ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException: e.g. SecurityException without WRITE_SETTINGS
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        // A receiver's IntentFilter must also list CATEGORY_DEFAULT, since a filter has to contain
        // every category of the intent to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * TYPE_RINGTONE and any other value, such as TYPE_ALL, map to the Ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The last path segment of the item's uri, without query or fragment. */
    private static String fileName(AudioItem item) {
        String name = item.uri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        // A '#' shortens the name only when it comes before any '?', because a '#' inside the
        // query is already cut off.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        // A uri ending in '/' or starting with '?' gives an empty segment, so a fixed name is used
        // instead.
        return name.length() > 0 ? name : "ringtone";
    }

    /** The MediaStore columns common to both ways: title, MIME type, artist, and the sound kind. */
    private static ContentValues describe(AudioItem item, String name, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        // For example, "Song.MP3" looks up "mp3"; a name without '.' is looked up whole, and an
        // extension with no match leaves MIME_TYPE unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of the three flags is true for the known types; any other type sets all
        // three to false, while the file still goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Android 10+: replaces this app's earlier copy of the same name, enters a pending copy in the
     * type's folder, writes it and publishes it. A failed write removes the entry again.
     */
    private Uri storeThroughMediaStore(InputStream in, AudioItem item, int type)
            throws IOException {
        String name = fileName(item);
        String relativePath = directoryFor(type) + "/";
        ContentResolver resolver = getContentResolver();

        // Removing earlier entries of the same name and folder first keeps repeated requests from
        // piling up copies.
        Cursor old = resolver.query(AUDIO_TABLE, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                        + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{name, relativePath}, null);
        if (old != null) {
            try {
                while (old.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(AUDIO_TABLE, old.getLong(0)),
                            null, null);
                }
            } finally {
                old.close();
            }
        }

        ContentValues values = describe(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING set to 1 hides the entry from other apps while its bytes are written, and it
        // is cleared only after a complete copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(AUDIO_TABLE, values);
        if (uri == null) {
            return null;
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // Deleting the pending entry also drops the partial file, so a failed download leaves
            // nothing behind, and the exception still reaches onHandleIntent.
            resolver.delete(uri, null, null);
            throw e;
        }
        ContentValues published = new ContentValues();
        // Clearing IS_PENDING publishes the file before RingtoneManager is given the Uri.
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, published, null, null);
        return uri;
    }

    /** Before Android 10: copies into the type's folder, then enters the file (anew). */
    private Uri storeInFolder(InputStream in, AudioItem item, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // mkdirs is tried only when the folder is missing; a path that exists as a plain file
        // fails here too.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The same uri always gives the same file, so a repeated request overwrites the earlier
        // copy.
        File file = new File(dir, fileName(item));
        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            // A failed copy deletes the half-written file before the exception leaves, so no
            // truncated sound stays in the folder.
            if (!copied) {
                file.delete();
            }
        }

        String path = file.getAbsolutePath();
        ContentValues values = describe(item, file.getName(), type);
        values.put(MediaStore.MediaColumns.DATA, path);
        // The length is read after the stream is closed, so it is the full size written.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        ContentResolver resolver = getContentResolver();
        // Any older entry for the same path is removed first, so the insert does not leave two
        // entries for one file.
        resolver.delete(AUDIO_TABLE, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(AUDIO_TABLE, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Reads until -1 at end of stream; the caller owns and closes both streams.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
