/*
 * Runs a stream status lookup off the main thread. doInBackground turns the stream URL into the
 * status URL and fetches it with a browser User-Agent and timeouts. readPage collects the page as
 * UTF-8, stopping near 64 KiB, and parse pulls the comma-separated values out of the page body.
 * onPostExecute then hands the result to the callback on the main thread. Every failure, from a
 * malformed URL to a non-200 answer or unparsable text, ends in StreamInfo.unknown(), so the
 * callback is never given null.
 */
package id.pritafen.laguminangoffline;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the SHOUTcast server of a stream URL for its status page, scheme://host:port/7.html, whose
 * body reads "currentListeners,status,peak,max,unique,bitrate,song". Any failure answers
 * StreamInfo.unknown().
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    /** SHOUTcast v1 serves 7.html only to clients that look like a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Used for both connecting and reading, so each phase gives up after 15 s of silence.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * The loop checks this before each read, so the kept text can exceed it by up to one 4096-byte
     * buffer.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;
    /**
     * Non-greedy with DOTALL, so the content of the first body element is captured even across
     * line breaks, in any letter case.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Receives the stream's status on the main thread. */
    public interface Callback {
        void onStreamInfo(StreamInfo info);
    }

    private final Callback callback;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used. An empty array throws here and is caught as unknown().
            URL stream = new URL(urls[0]);
            // Keeps scheme, host and port but replaces the path and query. A port of -1 (none in
            // the URL) stays -1, so the scheme's default port is used.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.unknown();
            }
            return parse(readPage(connection.getInputStream()));
        } catch (Exception e) {
            return StreamInfo.unknown();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early non-200 return and exceptions.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (callback != null) {
            callback.onStreamInfo(info);
        }
    }

    private static String readPage(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Size is checked before reading, so the loop ends once the cap is reached or the
            // stream ends.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** A page without a body of at least six numbers gives unknown(). */
    static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return StreamInfo.unknown();
        }
        // A limit of 7 keeps commas inside the song title in the last field. For example,
        // "5,1,9,100,7,128,A, B" gives the song "A, B".
        String[] fields = body.group(1).trim().split(",", 7);
        // Six values without a title is still a valid report; the title then becomes "".
        if (fields.length < 6) {
            return StreamInfo.unknown();
        }
        try {
            // Maps page order to constructor order: field 1 is online, 0 is current, 4 unique, 2
            // peak, 3 max and 5 bitrate. For "5,1,9,100,7,128" that gives online 1, current 5,
            // unique 7, peak 9, max 100 and bitrate 128.
            return new StreamInfo(
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            return StreamInfo.unknown();
        }
    }
}
