/*
 * IntentService that turns a saved cache file back into an in-memory map on its worker thread.
 * read loads the whole file, parses it as a JSON array and fills a new AudioCacheMap sized by
 * AudioCacheService.getRealCacheSize(). onHandleIntent registers the result with putCache and
 * reports the outcome as a local broadcast, which only receivers in this process hear.
 * MERGE_AND_DELETE is not acted on here; it is copied from the request into the broadcast for the
 * receiver.
 */
package id.pritafen.laguminangoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCache under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "id.pritafen.laguminangoffline.";
    public static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    /** Reads a file AudioCacheSaver.write wrote; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException
    {
        // The file is read in full before parsing because JSONArray needs the whole text; when
        // there is no file, FileInputStream throws FileNotFoundException, which onHandleIntent
        // tells apart from other I/O errors.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName)))
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) { bytes.write(buffer, 0, count); }
        }
        // If the file holds more entries than this capacity, readJson's puts evict the oldest ones
        // and delete their audio files, with no DeleteListener to hear of it.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getRealCacheSize(), null);
        cache.readJson(new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent can arrive when the system restarts the service; nothing is loaded or
        // broadcast then.
        if (intent == null) { return; }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_LOADED;
        // putCache runs only when read succeeded, so a failed load never replaces a map already
        // registered under this name.
        try { AudioCacheService.putCache(fileName, read(this, fileName)); }
        catch (FileNotFoundException e) { action = BROADCAST_FILE_NOT_FOUND; }
        catch (IOException | JSONException | RuntimeException e) { action = BROADCAST_ERROR; }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Defaults to false when the request carried no such extra.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
