/*
 * Holds the per-track record an audio cache keeps. The fields are plain public values, and copy()
 * gives a separate record that callers may change without affecting the stored entry.
 */
package id.pritafen.laguminangoffline;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, whether that
 * file is a finished download (pinned), the entry's status and the saved playback position.
 */
public class CacheItem
{
    /**
     * The status is kept independent of pinned, so an entry can be DOWNLOADED, PLAYING and so on
     * whatever its flag.
     */
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** The downloaded flag: fileName names a complete file. */
    public boolean pinned;
    /** The file's name inside the cache directory ("" when none). */
    public String fileName = "";
    public Status status = Status.NONE;
    /** The saved playback position in milliseconds. */
    public int progress;

    /** A fresh entry with no file and status NONE. */
    public static CacheItem empty() { return new CacheItem(); }

    /**
     * Field-by-field copy; fileName is a String, so sharing it between the two entries is
     * harmless.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
