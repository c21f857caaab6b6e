/*
 * Tracks which source URIs have a downloaded audio file and runs the helper services that do the
 * work. startDownload starts a FileDownloader job and holds a foreground notification.
 * AudioCacheSaver and AudioCacheLoader write and read the map under a file key, and
 * AudioCacheUpdater records a finished download into a file that is not current. Each job carries
 * a key, and the receivers compare it with currentKey, saveFileName or loadFileName to drop
 * outcomes that no longer match. foregroundCount and pendingDownloads grow as downloads start and
 * shrink as they end; at zero the map is saved if it changed and the notification is removed.
 * onCreate must run before anything that broadcasts, since it sets broadcastManager and registers
 * the receivers.
 */
package id.pritafen.laguminangoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one AudioCacheMap as the current map under currentKey. The downloader, saver, loader and
 * updater services report back through local broadcasts, and this class turns those into its own
 * AudioCache broadcasts. The receivers run on the main thread, and the screens' CacheSyncTask also
 * calls in from its worker thread; none of the fields are locked.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Name of the private preferences file that holds one "notfound_<key>" flag per cache file
     * known to be gone; markNotFound writes the flags and isNotFound reads them.
     */
    private static final String AUDIO_CACHE_PREFS = "AudioCacheService";
    /**
     * A registry shared by every instance. A map is published here under its file key before a
     * saver is started with that key; a loader publishes the map it reads under its key.
     */
    private static Map<String, AudioCacheMap> sCaches;
    /**
     * File key of the held map; "" means no key was chosen yet, which setCurrentKey treats as the
     * first switch and merges. New downloads and cancels are tagged with it, so
     * FileDownloaderReceiver can tell whether a result belongs to the held map.
     */
    private String currentKey = "";
    /**
     * Created in the constructor, so the accessors work before any key is set; onDestroy sets it
     * to null, which is why every public method checks it first.
     */
    private AudioCacheMap cache;
    /**
     * URIs whose download this instance started or saw begin. It is created lazily and reset to
     * null as soon as it empties, so isPending must treat null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * The four receivers below are registered in onCreate and unregistered in onDestroy; null
     * means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Key of the save in flight, or "" when none is. startSaver refuses a second save of the same
     * key while it is set, and the saver receiver ignores outcomes for other keys; each outcome
     * for this key clears it.
     */
    private String saveFileName;
    /**
     * Key of the load in flight, or "". startLoader skips a repeated load of the same key until a
     * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for it clears this field.
     */
    private String loadFileName;
    /**
     * A key to load once the save in flight ends; each saver outcome starts it, and startLoader
     * clears it when it starts that key directly.
     */
    private String pendingLoadName = "";
    /**
     * Counts startForeground calls not yet matched by a finished, cancelled or failed download.
     * Each ending decrements it; at zero or below it is reset to 0, the map is saved if changed
     * and the notification is removed.
     */
    private int foregroundCount;
    /**
     * Built once and reused, so each progress update only changes the text and bar of the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set on every status change and after each load. With lastSaveTime it decides whether a save
     * is due; for example, a change at 100, a save starting at 150, a change at 170 and SAVED at
     * 200 leave lastSaveTime at 150, and the change at 170 still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in flight; the saver receiver copies it into lastSaveTime when that
     * save succeeds.
     */
    private long saveStartTime;
    /**
     * When non-null, it is told of each status change after the STATUS_CHANGE broadcast.
     */
    private AudioCacheListener.StatusListener externalListener;
    /**
     * Given to every map this service creates or adopts, so that a file deletion done by the map
     * reports back as a DELETED or an ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override public final void onDeleteResult(String key, String path, boolean deleted)
        {
            // The error names the path that could not be removed, formatted from a string
            // resource.
            if (deleted) { broadcastDeleted(key, path); }
            else { broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path)); }
        }
    };
    /**
     * Attached to the held map. Stamping lastChangeTime here is what lets saveIfChanged and the
     * ONLY_IF_CHANGED save see a change made anywhere through the map.
     */
    private AudioCacheListener.StatusListener broadcastingListener = new AudioCacheListener.StatusListener()
    {
        @Override public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, with the URI key under FILE.
            broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.STATUS", status.name());
            broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (externalListener != null) { externalListener.onStatusChanged(key, status); }
        }
    };
    /**
     * Set in onCreate; every broadcast this class sends goes through it, so it stays within the
     * app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Every map created here gets this same size argument.
     */
    static int getRealCacheSize() { return 1024; }

    /**
     * A map exists from construction on, so calls that arrive before onCreate find one; onCreate
     * replaces it only when it is null or EMPTY.
     */
    public AudioCacheService() { cache = new AudioCacheMap(getRealCacheSize(), deleteListener); }

    /**
     * Counting each call lets every download ending release one slot; startForeground with the
     * same id replaces the shown notification rather than adding one.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored, and a null map removes whatever was registered under the
     * key. The registry is created on first use.
     */
    public static void putCache(String key, AudioCacheMap cache)
    {
        if (key != null && key.length() > 0)
        {
            if (sCaches == null) { sCaches = new ConcurrentHashMap<>(); }
            if (sCaches != null)
            {
                if (cache != null) { sCaches.put(key, cache); }
                else { sCaches.remove(key); }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything was registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCache(String key)
    {
        return (key != null && key.length() > 0 && sCaches != null) ? sCaches.get(key) : null;
    }

    /**
     * Sets the missing flag for the key so that mergeAndDelete skips it from then on; apply writes
     * the change in the background.
     */
    private static void markNotFound(Context ctx, String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences prefs = ctx.getSharedPreferences(AUDIO_CACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) { editor.putBoolean("notfound_" + key, true); editor.apply(); }
            }
        }
    }

    /**
     * The map is registered before the saver starts, so the saver can find it by key through
     * getCache. For example, two saves of "a" in a row start one saver; the second is refused
     * until the first reports back and clears saveFileName.
     */
    private void startSaver(String key, AudioCacheMap cache)
    {
        if (key != null && key.length() > 0 && cache != null && !key.equals(saveFileName))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(key, cache);
            saverIntent.putExtra("id.pritafen.laguminangoffline.extra.FILENAME", key);
            saveFileName = key;
            // Taken before the start, so the save is credited with its start time and changes
            // during the write stay unsaved.
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private void switchCurrent(String key, boolean merge)
    {
        AudioCacheMap cache = getCache(key);
        // With no map registered under the key, a new one is registered and a load is started;
        // with merge set it starts with the entries of the map held so far. When LOADED comes back
        // for this key, switchCurrent runs again with merge set, and anything recorded meanwhile
        // is folded into the loaded map.
        if (cache == null) { AudioCacheMap held = this.cache; this.cache = new AudioCacheMap(getRealCacheSize(), deleteListener); if (merge && held != null) { this.cache.mergeFrom(held); } this.cache.statusListener = broadcastingListener; putCache(key, this.cache); startLoader(key); }
        else
        {
            // Adopting a map that is already registered: the listeners are moved onto it so its
            // changes are broadcast, and with merge set the entries held so far are folded in.
            cache.deleteListener = deleteListener;
            cache.statusListener = broadcastingListener;
            if (merge && this.cache != null && cache != this.cache) { cache.mergeFrom(this.cache); }
            this.cache = cache;
        }
        // Set in both branches, so every download started after this call is tagged with the new
        // key.
        currentKey = key;
    }

    /**
     * False for a null or empty key and for any key never marked.
     */
    private static boolean isNotFound(Context ctx, String key)
    {
        boolean notFound = false;
        if (key != null && key.length() > 0)
        {
            SharedPreferences prefs = ctx.getSharedPreferences(AUDIO_CACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) { notFound = prefs.getBoolean("notfound_" + key, false); }
        }
        return notFound;
    }

    /**
     * Saves the held map under currentKey only when something changed since the start of the last
     * successful save.
     */
    private void saveIfChanged() { if (hasUnsavedChanges()) { startSaver(currentKey, cache); } }

    /**
     * Sent instead of a download when the file recorded for the URI still exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Registers the held map under its key again before saving it, so the saver finds the map as
     * it is now.
     */
    private void saveCurrent() { putCache(currentKey, cache); saveCache(currentKey); }
    /**
     * The check is strictly greater, so a change made in the same millisecond as the last save
     * began counts as saved.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * The channel id matches the channel made in onCreate. The notification is ongoing, alerts
     * only once and hides its time, so repeated progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            String channelId = "audio_cache";
            String title = getString(R.string.status_downloading);
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The held map is always the one written, whatever key is given; a SAVE_CACHE with another
     * file name writes the current entries under that name.
     */
    private void saveCache(String key) { startSaver(key, cache); }

    /**
     * A set, so a URI reported both by startDownload and by a DOWNLOADING broadcast is held once.
     */
    private void addPendingDownload(String url)
    {
        if (pendingDownloads == null) { pendingDownloads = new android.support.v4.util.ArraySet<>(); }
        pendingDownloads.add(url);
    }

    /**
     * The loader is a plain started service. A null or empty key, or the key already loading,
     * starts nothing.
     */
    final void startLoader(String key)
    {
        if (key != null && key.length() > 0 && !key.equals(loadFileName))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("id.pritafen.laguminangoffline.extra.FILENAME", key);
            loadFileName = key;
            startService(loaderIntent);
            // Clears a deferred load of the same key, so it is not started a second time when the
            // save in flight ends.
            if (key.equals(pendingLoadName)) { pendingLoadName = ""; }
        }
    }

    /**
     * These setters forward to the held map and do nothing once onDestroy has released it.
     */
    public final void setProgress(String key, int progress) { if (cache != null) { cache.setProgress(key, progress); } }
    public final void setProgressWithState(String key, int progress, CacheItem.Status state) { if (cache != null) { cache.setProgressAndStatus(key, progress, state); } }
    public final void setItemStatus(String key, CacheItem.Status status) { if (cache != null) { cache.setStatus(key, status); } }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setDownloadFlag(String key, boolean value) { if (cache != null) { cache.setDownloaded(key, value); } }

    /**
     * Returns true when the URI is already pending, when its recorded file still exists, or when a
     * download was started. It returns false with no map, an empty URI or no network. A URI
     * flagged as downloaded whose file is gone falls through and is downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUri)) { return true; }
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // The file test matters: the downloaded flag alone is not trusted, and a missing file
            // leads to a new download below.
            if (!overwrite && cache.isDownloaded(fromUri)) { String toPath = cache.getPath(fromUri); File file = new File(toPath); if (file.exists()) { cache.setStatus(fromUri, CacheItem.Status.READY); broadcastAlreadyInCache(fromUri, toPath); return true; } }
            if (NetworkChecker.isAvailable())
            {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File cacheDir = new File(cache.getDirectory());
                // The result of mkdirs is not checked; a directory that already exists is fine.
                cacheDir.mkdirs();
                // The file name is stored before getPath is read below, so TO_PATH already uses
                // the new name.
                String cacheFileName = cache.generateFileName(fromUri);
                cache.setFileName(fromUri, cacheFileName);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("id.pritafen.laguminangoffline.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("id.pritafen.laguminangoffline.extra.TO_PATH", cache.getPath(fromUri));
                downloaderIntent.putExtra("id.pritafen.laguminangoffline.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY", autoplay);
                // The current key rides along and comes back on each downloader broadcast, letting
                // the receiver route the result to the held map or to the updater.
                downloaderIntent.putExtra("id.pritafen.laguminangoffline.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloaderIntent.putExtra("id.pritafen.laguminangoffline.extra.TIMESTAMP", System.currentTimeMillis());
                // The PendingIntent is only attached when present; the receivers fire it after a
                // DOWNLOADED or an updater SAVED carrying AUTOPLAY.
                if (autoplayIntent != null) { downloaderIntent.putExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY_INTENT", autoplayIntent); }
                downloaderIntent.putExtra("id.pritafen.laguminangoffline.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("id.pritafen.laguminangoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // One foreground slot is taken per download started here, matched by one decrement
                // when that URI's download ends.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloaderIntent);
                // Marks the URI so a repeated request returns true at the top without starting a
                // second download.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory() { return cache != null ? cache.getDirectory() : ""; }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with no message and an empty FILE, for failures that carry no detail.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads another cache file flagged MERGE_AND_DELETE; the loader receiver then folds the held
     * entries into it, adopts it and deletes the file. Keys marked missing and the current key are
     * skipped.
     */
    public final void mergeAndDelete(String key)
    {
        if (key.length() > 0 && !isNotFound(this, key) && !key.equals(currentKey)) { Intent loadIntent = new Intent(this, AudioCacheLoader.class); loadIntent.putExtra("id.pritafen.laguminangoffline.extra.FILENAME", key); loadIntent.putExtra("id.pritafen.laguminangoffline.extra.MERGE_AND_DELETE", true); startService(loadIntent); }
    }

    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * An empty key does nothing, and the same key is a no-op. With a key already set, the current
     * map is saved first and the switch does not merge; with no key set yet, the switch merges.
     * For example, downloads recorded while currentKey is "" survive a first setCurrentKey("a").
     * With no map at all, the switch does not merge.
     */
    public final void setCurrentKey(String key)
    {
        if (key.length() > 0)
        {
            if (cache != null)
            {
                if (key.equals(currentKey)) return;
                if (currentKey != null && currentKey.length() > 0) { saveCurrent(); }
                else { switchCurrent(key, true); return; }
            }
            switchCurrent(key, false);
        }
    }

    /**
     * False for a null URI and when nothing is pending.
     */
    final boolean isPending(String fromUri) { return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri); }

    /**
     * Same as startDownload with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fromUri) { return startDownload(fromUri, false, false, null); }

    /**
     * Only a URI that is QUEUED or DOWNLOADING gets a cancel request; the outcome comes back later
     * as a CANCELLED broadcast from the downloader.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                // The cancel goes to the downloader as a service intent, carrying the current key
                // like a new download does.
                Intent cancelIntent = new Intent("id.pritafen.laguminangoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("id.pritafen.laguminangoffline.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("id.pritafen.laguminangoffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("id.pritafen.laguminangoffline.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the URI is flagged as downloaded, even when its path is empty and
     * nothing is done. It returns false with no map, an empty URI, no network, or no downloaded
     * flag.
     */
    public final boolean deleteCache(String fromUri)
    {
        if (cache == null) return false;
        if (fromUri != null && fromUri.length() > 0)
        {
            if (NetworkChecker.isAvailable())
            {
                if (cache.isDownloaded(fromUri))
                {
                    String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            // Deletion runs asynchronously. The entry is only reset and DELETED
                            // broadcast once the file is actually gone, in the map held now, which
                            // outlives a service destroyed meanwhile.
                            final AudioCacheMap map = cache;
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override public final void onComplete(boolean deleted)
                                {
                                    if (deleted)
                                    {
                                        map.setDownloaded(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else { broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path)); }
                                }
                            }).execute(path);
                        }
                        else { cache.setDownloaded(fromUri, false); cache.setStatus(fromUri, CacheItem.Status.READY); }
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * These lookups return an empty item, false or "" when there is no map.
     */
    public final CacheItem getCacheItem(String url) { return cache != null ? cache.getItem(url) : CacheItem.empty(); }
    public final boolean hasItem(String fromUri) { return cache != null && cache.hasItem(fromUri); }
    public final boolean hasCachedFile(String fromUri) { return cache != null && cache.isDownloaded(fromUri); }
    public final String getCachedPath(String fromUri) { return cache != null ? cache.getPath(fromUri) : ""; }
    public final String getCacheName(String fromUri) { return cache != null ? cache.getFileName(fromUri) : ""; }

    /**
     * Sends LOADED for both a plain load and a merge-and-delete load.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends CANCELLED for both a cancelled load and a cancelled save, told apart only by the file
     * name.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.laguminangoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * The order matters: broadcastManager must exist before the receivers are registered or any
     * broadcast is sent.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 on; on older versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            // The channel is low importance, hidden on the lock screen, and has no badge, lights
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps a map that is already set up, so a map built in the constructor is reused rather
        // than replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) { cache = new AudioCacheMap(getRealCacheSize(), deleteListener); }
        cache.statusListener = broadcastingListener;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.pritafen.laguminangoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.pritafen.laguminangoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.pritafen.laguminangoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.pritafen.laguminangoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguminangoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) { broadcastManager.registerReceiver(downloaderReceiver, filter); }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.pritafen.laguminangoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.pritafen.laguminangoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguminangoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Clearing saveFileName on registration means no stale save key blocks the first save.
            if (saverReceiver != null) { broadcastManager.registerReceiver(saverReceiver, filter); saveFileName = ""; }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.pritafen.laguminangoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.pritafen.laguminangoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.pritafen.laguminangoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguminangoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Likewise, no stale load key blocks the first load.
            if (loaderReceiver != null) { broadcastManager.registerReceiver(loaderReceiver, filter); loadFileName = ""; }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.pritafen.laguminangoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.pritafen.laguminangoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguminangoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) { broadcastManager.registerReceiver(updaterReceiver, filter); }
        }
    }

    /**
     * The receivers go first so that no late outcome touches the map being released. The save
     * below then starts with saveFileName cleared, and its outcome is not received by this
     * instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) { broadcastManager.unregisterReceiver(downloaderReceiver); downloaderReceiver = null; }
        if (saverReceiver != null) { broadcastManager.unregisterReceiver(saverReceiver); saverReceiver = null; saveFileName = ""; }
        if (loaderReceiver != null) { broadcastManager.unregisterReceiver(loaderReceiver); loaderReceiver = null; loadFileName = ""; }
        if (updaterReceiver != null) { broadcastManager.unregisterReceiver(updaterReceiver); updaterReceiver = null; }
        // Saves under currentKey if anything changed, before the map is detached.
        saveIfChanged();
        if (cache != null)
        {
            // Detached from this instance's listeners. Any map registered in sCaches stays there,
            // so a later instance can adopt it through getCache.
            cache.statusListener = null;
            cache.deleteListener = null;
            cache = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("id.pritafen.laguminangoffline.AudioCache.action.START"))
        {
            // Starting the service needs no further work.
        }
        else if (action.equals("id.pritafen.laguminangoffline.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME");
            // An empty or missing file name falls back to the current key.
            if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) { fileName = currentKey; }
            // With ONLY_IF_CHANGED set, the save is skipped unless there are unsaved changes;
            // without it, the save always runs.
            if (!intent.getBooleanExtra("id.pritafen.laguminangoffline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("id.pritafen.laguminangoffline.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) { fileName = currentKey; }
            startLoader(fileName);
        }
        else if (action.equals("id.pritafen.laguminangoffline.AudioCache.action.SET_ITEM"))
        {
            // Not handled here.
        }
        else if (action.equals("id.pritafen.laguminangoffline.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FROM_URI");
            // Takes the same path as startDownload; its boolean result is dropped here.
            startDownload(fromUri,
                intent.getBooleanExtra("id.pritafen.laguminangoffline.extra.OVERWRITE", false),
                intent.getBooleanExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY", false),
                intent.getParcelableExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("id.pritafen.laguminangoffline.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("id.pritafen.laguminangoffline.extra.FROM_URI"));
        }
        // Every action, handled or not, returns the same value.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) { super.onTaskRemoved(intent); }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    /**
     * Receives the downloader's broadcasts. A result for another key is still applied to the held
     * map when that map has the URI, and a DOWNLOADED for another key is also passed to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("id.pritafen.laguminangoffline.extra.AUDIO_CACHE_FILENAME");
            // True only when the job was tagged with the key of the held map; a null tag is never
            // current.
            boolean isCurrentFile = filename != null && filename.equals(AudioCacheService.this.currentKey);
            if ("id.pritafen.laguminangoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FROM_URI");
                // Adding the URI as pending lets a download started elsewhere be released later;
                // no foreground slot is taken here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri)))
                {
                    String path = intent.getStringExtra("id.pritafen.laguminangoffline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("id.pritafen.laguminangoffline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("id.pritafen.laguminangoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a new if, not an else; the actions are distinct, so at most one branch runs.
            if ("id.pritafen.laguminangoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cache.hasItem(fromUri))
                    {
                        String path = intent.getStringExtra("id.pritafen.laguminangoffline.extra.TO_PATH");
                        // The flag is set before the status, so listeners reacting to DOWNLOADED
                        // already see the file as present.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY_INTENT");
                            // A PendingIntent that was cancelled is skipped quietly.
                            if (autoplayIntent != null) { try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {} }
                        }
                        boolean hadForeground = true;
                        // A slot is released only for a current-key download or a URI this
                        // instance holds as pending; a foreign, unknown download took no slot.
                        if (!isCurrentFile && !isPending(fromUri)) { hadForeground = false; }
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        broadcastDownloaded(fromUri, path);
                        // When the last slot is released, the map is saved if it changed, and
                        // stopForeground(true) also removes the notification.
                        if (hadForeground && --foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // This runs even when the block above already updated the held map, so a URI
                    // both held and tagged with another key is recorded in both places.
                    if (!isCurrentFile)
                    {
                        // The download belongs to another cache file, so let the updater record it there.
                        String path = intent.getStringExtra("id.pritafen.laguminangoffline.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0)
                        {
                            Intent saveUpdaterIntent = new Intent("id.pritafen.laguminangoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All incoming extras are copied, including AUTOPLAY and its
                            // PendingIntent, so the updater's SAVED can fire autoplay.
                            if (intent != null) { saveUpdaterIntent.putExtras(intent.getExtras()); }
                            saveUpdaterIntent.putExtra("id.pritafen.laguminangoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            saveUpdaterIntent.putExtra("id.pritafen.laguminangoffline.extra.KEY", fromUri);
                            saveUpdaterIntent.putExtra("id.pritafen.laguminangoffline.extra.PATH", path);
                            // Started as a foreground service, like the saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saveUpdaterIntent);
                        }
                    }
                }
            }
            else if ("id.pritafen.laguminangoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri)))
                {
                    // Both sizes default to 0 when missing; a progress bar with max 0 that is not
                    // indeterminate is not shown.
                    long progressBytes = intent.getLongExtra("id.pritafen.laguminangoffline.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("id.pritafen.laguminangoffline.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("id.pritafen.laguminangoffline.extra.TO_PATH");
                    String displayName = "";
                    if (path != null)
                    {
                        displayName = path;
                        // For example, "/a/b/song.mp3" is shown as "song.mp3".
                        int slashIdx = path.lastIndexOf('/');
                        // Falls back to a backslash separator only when the path has no forward
                        // slash.
                        if (slashIdx < 0) { slashIdx = path.lastIndexOf('\\'); }
                        if (slashIdx >= 0) { displayName = path.substring(slashIdx + 1); }
                    }
                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("id.pritafen.laguminangoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri)))
                {
                    // Marked CANCELLED first; the slot release then follows the same rule as for
                    // DOWNLOADED.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean hadForeground = true;
                    if (!isCurrentFile && !isPending(fromUri)) { hadForeground = false; }
                    if (hadForeground)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        // The last download to end saves the map if it changed and removes the
                        // notification.
                        if (--foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("id.pritafen.laguminangoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri)))
                {
                    // The status is set before the error is reported, so the item is already ERROR
                    // when listeners react.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("id.pritafen.laguminangoffline.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded with the URI as FILE; without one,
                    // only a generic ERROR goes out.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("id.pritafen.laguminangoffline.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("id.pritafen.laguminangoffline.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else { broadcastError(); }
                    // The same slot rule as for DOWNLOADED and CANCELLED applies.
                    boolean hadForeground = true;
                    if (!isCurrentFile && !isPending(fromUri)) { hadForeground = false; }
                    if (hadForeground)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        if (--foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the loader's outcomes. Only loads flagged MERGE_AND_DELETE, and loads for the
     * current key, change the held map; a LOADED for any other key is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.pritafen.laguminangoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                boolean mergedAndDeleted = false;
                String fileName = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // For a merge-and-delete load, the map the loader registered under fileName is
                    // looked up; if none is found, nothing changes and no LOADED is sent.
                    if (intent.getBooleanExtra("id.pritafen.laguminangoffline.extra.MERGE_AND_DELETE", false))
                    {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentKey))
                        {
                            AudioCacheMap loadedCache = AudioCacheService.getCache(fileName);
                            if (loadedCache != null)
                            {
                                if (loadedCache != null)
                                {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = broadcastingListener;
                                    // The held entries are merged into the loaded map, which then
                                    // becomes the held map and is registered under the current
                                    // key.
                                    if (loadedCache != cache && cache != null) { loadedCache.mergeFrom(cache); }
                                    cache = loadedCache;
                                    putCache(currentKey, cache);
                                }
                                // The merged file lives in the app's private files directory,
                                // which getFileStreamPath resolves by name.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        // The result of deleting the merged cache file is ignored.
                                        @Override public final void onComplete(boolean deleted) { }
                                    }).execute(filePath);
                                }
                                // The key is marked missing and dropped from the registry, so
                                // mergeAndDelete will not load it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && sCaches != null)
                                {
                                    sCaches.remove(fileName);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                    }
                    else if (fileName.equals(currentKey))
                    {
                        // switchCurrent with merge adopts the map the loader registered under this
                        // key and folds in what was recorded while it loaded.
                        switchCurrent(fileName, true);
                        if (fileName.equals(pendingLoadName))
                        {
                            pendingLoadName = "";
                        }
                        // Stamped as a change so the merged map is written on the next save check.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, letting a later load of the same key start.
                        loadFileName = "";
                    }
                }
                // Stamped here too, so the merged result counts as unsaved and is written at the
                // next save check.
                if (mergedAndDeleted)
                {
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                }
                return;
            }
            else if ("id.pritafen.laguminangoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME");
                // Only a cancel for the load in flight is reported, and it frees that load key.
                if (fileName != null && fileName.equals(loadFileName))
                {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
                return;
            }
            else if ("id.pritafen.laguminangoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME");
                // A merge-and-delete file that is missing is only flagged, so later merges skip
                // it; no error is sent.
                if (intent.getBooleanExtra("id.pritafen.laguminangoffline.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // For a plain load, a missing file is reported as a generic ERROR and frees the
                // load key.
                if (fileName != null && fileName.equals(loadFileName))
                {
                    broadcastError();
                    loadFileName = "";
                }
                return;
            }
            else if ("id.pritafen.laguminangoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped; only the load in flight is
                // reported and cleared.
                if (!intent.getBooleanExtra("id.pritafen.laguminangoffline.extra.MERGE_AND_DELETE", false))
                {
                    if (fileName != null && fileName.equals(loadFileName))
                    {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the saver's outcomes. Each of the three outcomes for the save in flight frees
     * saveFileName and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.pritafen.laguminangoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME");
                // Only the save in flight is counted. lastSaveTime is the moment the save began, so
                // changes made while it was in flight still count as unsaved.
                if (fileName != null && fileName.equals(saveFileName))
                {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("id.pritafen.laguminangoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("id.pritafen.laguminangoffline.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    saveFileName = "";
                    // A deferred load waits until the save ends; startLoader clears
                    // pendingLoadName itself when the keys match.
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            else if ("id.pritafen.laguminangoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so its changes stay unsaved.
                if (fileName != null && fileName.equals(saveFileName))
                {
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            else if ("id.pritafen.laguminangoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("id.pritafen.laguminangoffline.extra.FILENAME");
                // A failed save is reported as a generic ERROR, and lastSaveTime is left as it
                // was.
                if (fileName != null && fileName.equals(saveFileName))
                {
                    broadcastError();
                    saveFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the updater's outcomes after it recorded a download into a cache file that is not
     * current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.pritafen.laguminangoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("id.pritafen.laguminangoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("id.pritafen.laguminangoffline.extra.PATH");
                    // The extras copied onto the updater job come back here, so autoplay can fire
                    // once the other file records the download.
                    if (intent.getBooleanExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.laguminangoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) { try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {} }
                    }
                    // If the downloader receiver already released this URI because the held map
                    // had it, isPending is false here and only DOWNLOADED is sent, so the slot is
                    // released just once.
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (--foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else { broadcastDownloaded(fromUri, toPath); }
                }
                return;
            }
            else if ("id.pritafen.laguminangoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("id.pritafen.laguminangoffline.extra.KEY");
                // A cancelled update only releases the slot when the URI is still pending; nothing
                // is broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
                    if (--foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            else if ("id.pritafen.laguminangoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("id.pritafen.laguminangoffline.extra.KEY");
                // A failed update is handled like a cancelled one: the slot is released if
                // pending, and no error is broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
                    if (--foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
