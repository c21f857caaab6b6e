/*
 * Removes files on an AsyncTask worker thread and reports one combined result to an optional
 * callback on the main thread.
 */
package id.pritafen.laguminangoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback, on the main thread,
 * whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A path that does not exist counts as deleted. Only a failed delete of an existing
            // file makes the result false, and the loop still tries the remaining paths.
            if (file.exists() && !file.delete()) { deleted = false; }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) { if (callback != null) { callback.onComplete(deleted); } }
}
