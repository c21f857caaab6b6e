/*
 * Answers connectivity and storage checks for callers that have no Context of their own. It holds
 * the application context that init stores and reads it through a volatile field, so a check from
 * any thread sees the context once it is set.
 */
package id.pritafen.laguminangoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the cache folder can be used now. init is called by
 * AudioCacheService.onCreate; until then no network counts as available.
 */
public final class NetworkChecker
{
    private static volatile Context appContext;

    private NetworkChecker() { }

    /**
     * Keeps the application context, which lives as long as the process, rather than the calling
     * service.
     */
    static void init(Context context) { appContext = context.getApplicationContext(); }

    /** A network is connected. */
    public static boolean isAvailable()
    {
        Context context = appContext;
        // Before init, the network always counts as unavailable, so isQueueAllowed is false too.
        if (context == null) { return false; }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Cached files can be kept: the external storage that holds the cache folder is mounted. */
    public static boolean isCacheAllowed() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    /** Queued downloads may start: files can be cached and a network is connected. */
    public static boolean isQueueAllowed() { return isCacheAllowed() && isAvailable(); }
}
