/*
 * IntentService that records a finished download in a cache file on its worker thread. It marks
 * the entry for the key with its file name, pinned state and DOWNLOADED status, then saves the
 * file with AudioCacheSaver.write. It prefers the map registered with AudioCacheService, so the
 * change also shows in memory; otherwise it reads the file, or starts an empty map when the file
 * does not exist yet. Like AudioCacheSaver, it makes itself a foreground service before handling
 * the request.
 */
package id.pritafen.laguminangoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's contents) and saves that file. Broadcasts SAVED or
 * ERROR with every extra of the request.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "id.pritafen.laguminangoffline.";
    public static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final int NOTIFICATION_ID = 0x41430002;

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each startForegroundService must be followed by startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents with any other action are dropped with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) { return; }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_SAVED;
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null)
            {
                // Only a missing file starts from an empty map; a file that fails to parse throws
                // out of this block and ends in BROADCAST_ERROR without being written over.
                try { cache = AudioCacheLoader.read(this, fileName); }
                catch (FileNotFoundException e) { cache = new AudioCacheMap(AudioCacheService.getRealCacheSize(), null); }
            }
            // The map keeps file names; the downloader wrote into the cache directory.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, including any other changes already made to a registered
            // map.
            AudioCacheSaver.write(this, fileName, cache);
        }
        catch (IOException | JSONException | RuntimeException e) { action = BROADCAST_ERROR; }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets receivers match the broadcast to the KEY, PATH and file
        // name they asked about.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
