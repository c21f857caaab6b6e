/*
 * IntentService that persists one registered cache map. onStartCommand first makes the service a
 * foreground service with the shared cache notification, then onHandleIntent looks up the map by
 * file name and writes it with write. write serializes the whole map to UTF-8 JSON in memory,
 * writes it to a .tmp sibling and renames that over the target. The outcome is sent as a local
 * broadcast carrying FILENAME.
 */
package id.pritafen.laguminangoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that AudioCacheService.putCache registered under FILENAME to the app's private
 * file of that name, as JSON. Broadcasts SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "id.pritafen.laguminangoffline.";
    public static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /**
     * Each cache service uses its own notification ID; AudioCacheUpdater uses a different one.
     */
    private static final int NOTIFICATION_ID = 0x41430001;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /** The notification of a cache service started with startForegroundService. */
    static Notification foregroundNotification(Context context)
    {
        // "audio_cache" is the channel AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    /** Writes the map as JSON through a temporary file, so the file is whole or unchanged. */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException
    {
        // toJson takes the map's lock, so the snapshot is consistent while receivers keep updating
        // the map; the file writing then happens without holding it.
        byte[] bytes = cache.toJson().toString().getBytes(StandardCharsets.UTF_8);
        File file = new File(context.getFilesDir(), fileName);
        // The temporary file sits in the same directory, so renameTo stays on one file system and
        // the swap is a single step.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) { out.write(bytes); }
        // On failure the temporary file is removed and an IOException is thrown, which
        // onHandleIntent turns into BROADCAST_ERROR; the previous file stays as it was.
        if (!temp.renameTo(file)) { temp.delete(); throw new IOException("Unable to write " + file); }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each startForegroundService must be followed by startForeground.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        // The superclass then queues the intent for onHandleIntent on the worker thread, and
        // IntentService stops itself once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) { return; }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // No registered map means nothing to save, reported as CANCELLED rather than as an error;
        // the file on disk is not touched.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = BROADCAST_SAVED;
        if (cache == null) { action = BROADCAST_CANCELLED; }
        else
        {
            try { write(this, fileName, cache); }
            catch (IOException | JSONException e) { action = BROADCAST_ERROR; }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Unlike AudioCacheLoader, no MERGE_AND_DELETE flag is sent back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
