/*
 * Background task that reads the tags of one bundled audio asset with MediaMetadataRetriever and
 * hands them to the callback in onPostExecute. The retriever reads only the asset's byte range
 * inside the APK, and both the retriever and the descriptor are released whether or not reading
 * succeeds. A missing descriptor or an unreadable file yields null, which is passed to the
 * callback like any other result.
 */
package id.pritafen.laguminangoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled (uncompressed) asset, given as the AssetFileDescriptor that
 * getAssets().openFd() returns. The descriptor is closed when done.
 */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Callback callback;

    public AssetTagTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is used; any further ones are neither read nor closed.
        AssetFileDescriptor fd = fds.length > 0 ? fds[0] : null;
        if (fd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Start offset and length are needed because an asset descriptor points into the APK
            // file, not at a file of its own.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a readable media file
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both the success and the exception path; the early return for a null
            // descriptor happens before the retriever exists.
            release(retriever);
            try {
                fd.close();
            } catch (Exception ignored) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        answer(callback, tags);
    }
}
