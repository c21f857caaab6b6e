/*
 * In-memory store of cache entries, one CacheItem per track key, backed by an access-ordered
 * LinkedHashMap, so iteration and JSON output run from least to most recently used. Adding past
 * capacity evicts the eldest entry, deletes its audio file from the external cache directory and
 * reports through deleteListener. Reads return copies or defaults instead of the stored items,
 * setters create an entry on first use, and status changes reach statusListener after the lock is
 * released. toJson and readJson define the format that AudioCacheSaver writes and AudioCacheLoader
 * reads back.
 */
package id.pritafen.laguminangoffline;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cache entries of one cache file, keyed by track URI, least recently used first. Past
 * capacity the least recently used entry is dropped and its file deleted. Methods are
 * synchronized: the service's receivers and the screens' sync task use a map from two threads.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        /** An entry dropped past capacity had a file at path; deleted tells whether it is gone. */
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** A shared placeholder that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Matches a dot and one to five letters or digits at the very end: ".mp3" in "song.mp3", but
     * nothing in "archive.backup1".
     */
    private static final Pattern EXTENSION = Pattern.compile("\\.[A-Za-z0-9]{1,5}$");

    /**
     * volatile so a listener set on one thread is seen by the thread that fires it; each use
     * copies it to a local first, so it cannot become null between the check and the call.
     */
    public volatile AudioCacheListener.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * Maximum entry count; pinned entries are counted and evicted like any other. With 0, as EMPTY
     * uses, each entry is evicted right after it is added, so EMPTY stays empty.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access: get and put move a key to the end, so
        // the eldest entry is the least recently used. Even read methods such as getStatus
        // therefore change the map, which is why they are synchronized like the writers.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Checked after each put: with capacity 2 and keys A, B, C added in turn, the
                // third put leaves size 3 > 2, so A is removed and its file deleted.
                if (size() <= AudioCacheMap.this.capacity) { return false; }
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(String key, CacheItem item)
    {
        // Entries without a file name, such as ones that were only given a status, have nothing on
        // disk to remove, and the listener hears only of files that existed.
        if (item.fileName != null && item.fileName.length() > 0)
        {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists())
            {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) { listener.onDeleteResult(key, file.getPath(), deleted); }
            }
        }
    }

    /** The app's external cache folder for audio (Android/data/<package>/cache/audio). */
    public String getDirectory()
    {
        // The folder name is this class's Java package name.
        String packageName = AudioCacheMap.class.getPackage().getName();
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache/audio").getPath();
    }

    /** A file name that stays the same for a URI: its MD5 in hex plus the URI's extension. */
    public String generateFileName(String key)
    {
        String name = key.replaceAll("[?#].*$", "");
        Matcher matcher = EXTENSION.matcher(name.substring(name.lastIndexOf('/') + 1));
        String extension = matcher.find() ? matcher.group().toLowerCase(Locale.US) : "";
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes BigInteger read the 16 digest bytes as non-negative, and %032x pads
            // with leading zeros, so the name always starts with 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest)) + extension;
        }
        catch (NoSuchAlgorithmException e) { return Integer.toHexString(key.hashCode()) + extension; }
    }

    /**
     * Only called with the map's lock held; putting a new item may evict the eldest entry and
     * delete its file under that lock.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) { item = new CacheItem(); items.put(key, item); }
        return item;
    }

    public synchronized String getFileName(String key)
    {
        CacheItem item = items.get(key);
        // A missing key gives "", while an existing entry returns its stored fileName as it is.
        return item != null ? item.fileName : "";
    }

    /**
     * A null key is ignored; any other key gets an entry, which counts toward capacity and can
     * evict the eldest one.
     */
    public synchronized void setFileName(String key, String fileName) { if (key != null) { obtain(key).fileName = fileName; } }

    /** A copy of the entry, or an empty one. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A copy, so callers cannot change the stored entry outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The full path of the entry's file in the cache directory, or "" when the key has no entry or no file name. */
    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : "";
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        CacheItem item = items.get(key);
        // Unknown keys report NONE rather than null.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Goes through update so that statusListener hears the change.
     */
    public void setStatus(String key, CacheItem.Status status) { update(key, null, status); }

    public synchronized boolean hasItem(String key) { return items.containsKey(key); }

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        // A key with no entry counts as not downloaded.
        return item != null && item.pinned;
    }

    /**
     * Changes pinned only and leaves the status as it is, so callers set DOWNLOADED separately, as
     * AudioCacheUpdater does.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) { if (key != null) { obtain(key).pinned = downloaded; } }

    /** Copies every entry of other into this map, replacing entries under the same key. */
    public void mergeFrom(AudioCacheMap other)
    {
        // Entries are copied under other's lock and put under this map's lock, so the two locks
        // are never held together and two maps merging into each other cannot deadlock. Merged
        // entries become the most recently used, and a full map evicts its own oldest entries to
        // make room.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) { for (Map.Entry<String, CacheItem> entry : entries) { items.put(entry.getKey(), entry.getValue()); } }
    }

    public void setProgress(String key, int progress) { update(key, progress, null); }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) { update(key, progress, status); }

    /** Sets what is given; a status that changed is told to statusListener outside the lock. */
    private void update(String key, Integer progress, CacheItem.Status status)
    {
        // A null key is ignored, with no listener call.
        if (key == null) { return; }
        boolean changed = false;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            if (progress != null) { item.progress = progress; }
            // Setting the same status again is not a change, so repeats are not reported; a
            // progress change alone never notifies.
            if (status != null && item.status != status) { item.status = status; changed = true; }
        }
        AudioCacheListener.StatusListener listener = statusListener;
        // Called outside the lock, so a listener that calls back into this map or takes other
        // locks cannot deadlock with it.
        if (changed && listener != null) { listener.onStatusChanged(key, status); }
    }

    /** The entries as JSON, least recently used first. */
    synchronized JSONArray toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        // Iterating entrySet does not count as access, so saving leaves the order unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("path", item.fileName)
                .put("pinned", item.pinned).put("status", item.status.name()).put("progress", item.progress));
        }
        return array;
    }

    /** Adds the entries of toJson's array. */
    synchronized void readJson(JSONArray array) throws JSONException
    {
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.optString("path", "");
            item.pinned = object.optBoolean("pinned");
            // Status names must match CacheItem.Status constants exactly; an unknown name throws
            // IllegalArgumentException and leaves the map with the entries read so far.
            item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.NONE.name()));
            item.progress = object.optInt("progress");
            // getString makes the key mandatory and throws JSONException when it is missing, while
            // the other fields fall back to defaults. Putting in array order restores the saved
            // recency order, and a repeated key keeps its last entry, moved to the end.
            items.put(object.getString("key"), item);
        }
    }
}
