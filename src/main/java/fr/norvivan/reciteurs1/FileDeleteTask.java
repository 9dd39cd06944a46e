/*
 * One delete per task, run on the AsyncTask worker thread, with its result handed to the callback
 * on the main thread.
 */
package fr.norvivan.reciteurs1;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether the file was deleted. */
    public interface DeleteResultCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means nothing was deleted, for example when the file
        // does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
