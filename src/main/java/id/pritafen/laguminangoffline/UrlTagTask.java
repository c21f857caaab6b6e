/*
 * Reads a remote file's tags in the background. doInBackground points a MediaMetadataRetriever at
 * the URL, reads the tags with readTags and releases the retriever on every path. onPostExecute
 * then hands the array, or null when the URL is missing or the read fails, to the callback through
 * answer.
 */
package id.pritafen.laguminangoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its URL.
 */
public class UrlTagTask extends TrackInfoTask<String, String[]> {
    private final Callback callback;

    public UrlTagTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        String url = urls.length > 0 ? urls[0] : null;
        // A missing or empty URL answers all-null tags without opening a connection.
        if (url == null || url.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not a media file
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        answer(callback, tags);
    }
}
