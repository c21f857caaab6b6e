/*
 * Holds only the nested StatusListener, which AudioCacheMap calls with an entry's key and its new
 * status.
 */
package id.pritafen.laguminangoffline;

/**
 * What AudioCacheService offers its clients; StatusListener hears each status change of a
 * cache entry.
 */
public interface AudioCacheListener
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
