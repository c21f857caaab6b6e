/*
 * Runs every queued request in arrival order on the single IntentService worker thread.
 * onStartCommand runs first on the main thread and records cancels in the shared synchronized set.
 * onHandleIntent checks that set before connecting and before each read, so a cancel reaches a
 * queued download and also a running one. Every outcome (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) is reported by send, which copies the request's extras into the broadcast.
 */
package id.pritafen.laguminangoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts
 * that carry every extra of the request (AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME ...).
 * The file is written beside the target as ".part" and renamed when complete, so TO_PATH only
 * ever holds a whole download. The CANCEL action stops a running or queued download of FROM_URI.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "id.pritafen.laguminangoffline.";
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * PROGRESS goes out at most every 500 ms. A download that finishes sooner sends none.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** URIs whose cancel has arrived and not yet been handled in order on the worker thread. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is marked on arrival, so a download already running on the worker sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel with no FROM_URI marks nothing; it is still queued and does nothing on the
            // worker.
            if (fromUri != null) { cancelled.add(fromUri); }
        }
        // The cancel intent is queued too, so its own onHandleIntent clears the mark once the
        // requests queued before it have run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) { return; }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Every download queued before this cancel has been handled: the mark is spent.
            cancelled.remove(fromUri);
            // Requests queued after this cancel therefore download normally. For example, DOWNLOAD
            // A, CANCEL A, DOWNLOAD A cancels the first request and runs the third.
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing source or target is reported as ERROR, never as CANCELLED.
        if (fromUri == null || toPath == null || toPath.length() == 0) { sendError(intent, "No source or target"); return; }
        // A request cancelled while it waited in the queue broadcasts CANCELLED without opening a
        // connection.
        if (cancelled.contains(fromUri)) { send(new Intent(BROADCAST_CANCELLED), intent); return; }
        File target = new File(toPath);
        // Without OVERWRITE a file already at the target is kept as the download.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) { send(new Intent(BROADCAST_DOWNLOADED), intent); return; }
        // The whole body goes to the ".part" file first. Only a finished, uncancelled read
        // replaces the target.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Connecting may take 15 s and each read 30 s before a SocketTimeoutException ends the
            // request as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) { connection.setRequestProperty("Accept", accept); }
            int code = connection.getResponseCode();
            // Any status outside 200–299, redirects left unfollowed included, becomes an ERROR
            // broadcast.
            if (code < 200 || code > 299) { throw new IOException("HTTP " + code + " for " + fromUri); }
            String contentType = connection.getContentType();
            // Parameters are cut off and the type lower-cased, for example "Audio/MPEG; charset=x"
            // becomes "audio/mpeg". A missing header gives "", which is matched like any other
            // type.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mimeType)) { throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri); }
            // An unknown length (-1) is reported as 0 total bytes.
            long total = Math.max(0, connection.getContentLengthLong());
            // DOWNLOADING is sent only once the response is accepted, so a refused type or status
            // never produces it.
            send(new Intent(BROADCAST_DOWNLOADING), intent);
            File parent = target.getParentFile();
            // A failure to create the folders shows up later, as the FileOutputStream's
            // IOException.
            if (parent != null) { parent.mkdirs(); }
            long done = 0;
            long lastReport = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, so a cancel takes effect within one 8
                // KB read.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastReport = now;
                        send(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total), intent);
                    }
                }
            }
            // A cancel that came during the last read still throws away the finished ".part" file.
            if (cancelled.contains(fromUri)) { part.delete(); send(new Intent(BROADCAST_CANCELLED), intent); return; }
            // An existing target is deleted first so the rename can take its place. A failure of
            // either step becomes an ERROR.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) { throw new IOException("Unable to write " + toPath); }
            send(new Intent(BROADCAST_DOWNLOADED), intent);
        }
        catch (IOException | RuntimeException e)
        {
            // Every failure removes the partial file, so no ".part" file is left for a later
            // request.
            part.delete();
            // A cancel can make the stream or connection fail. Such a failure is reported as
            // CANCELLED, not as an error.
            if (cancelled.contains(fromUri)) { send(new Intent(BROADCAST_CANCELLED), intent); }
            else { sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString()); }
        }
        finally
        {
            // The connection is dropped on every path, including the early return after a cancel.
            if (connection != null) { connection.disconnect(); }
        }
    }

    /**
     * The message overrides any EXTRA_ERROR_MESSAGE the request carried.
     */
    private void sendError(Intent request, String message) { send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message), request); }

    /** Sends the broadcast with the request's extras added (its own extras win). */
    private void send(Intent broadcast, Intent request)
    {
        // A new intent is built so only the broadcast's action is sent; the request's action and
        // component are left out.
        Intent intent = new Intent(broadcast.getAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtras(broadcast);
        broadcastManager.sendBroadcast(intent);
    }
}
