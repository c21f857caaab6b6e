/*
 * Shared helpers for the track tag lookups. A subclass sets a MediaMetadataRetriever's data
 * source, reads the four tags with readTags, frees the retriever with release, and in
 * onPostExecute passes the array (or null on failure) through answer. answer depends on readTags'
 * fixed order: title, album, artist, year.
 */
package id.pritafen.laguminangoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups (tags of a track, status of a stream). A screen keeps the running
 * lookup under this type so it can cancel it; a cancelled lookup answers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a track's tags on the main thread. A tag the track lacks, or every tag of a track
     * that can't be read, is null.
     */
    public interface Callback {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** Reads title, album, artist and year from a retriever whose data source is set. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // Each extractMetadata call returns null for a tag the track lacks, which is passed on
        // unchanged.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions from release are swallowed, so it can sit in a finally block without
            // replacing the result or an earlier exception.
            retriever.release();
        } catch (Exception ignored) {
            // nothing more to free
        }
    }

    /** Passes tags read by readTags (or null when none could be read) to the callback. */
    static void answer(Callback callback, String[] tags) {
        // With no callback, the result is dropped.
        if (callback == null) {
            return;
        }
        if (tags == null) {
            callback.onTrackInfo(null, null, null, null);
        } else {
            callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
