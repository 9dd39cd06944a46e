/*
 * Runs a subclass's load off the main thread through AsyncTask and turns its outcome into one
 * AsyncTaskCallback call on the main thread: onError when load threw, onSucceeded otherwise, or
 * onCanceled when the task was cancelled. The static connect helper opens the HTTP connections
 * that subclasses read from.
 */
package fr.norvivan.reciteurs1;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Common base of the track-info lookups: runs load() on the first parameter off the main thread and
 * reports its result, its error or the cancel to an AsyncTaskCallback.
 */
abstract class BackgroundLoadTask<P, R> extends AsyncTask<P, Integer, R> {

    private final AsyncTaskCallback<R> callback;
    private Throwable error;

    BackgroundLoadTask(AsyncTaskCallback<R> callback) {
        this.callback = callback;
    }

    /** The lookup itself; it runs off the main thread. */
    abstract R load(P source) throws Exception;

    @Override
    protected R doInBackground(P... sources) {
        try {
            // Only the first parameter is used, so execute needs at least one.
            return load(sources[0]);
        } catch (Exception e) {
            // The exception is kept and null returned; onPostExecute checks error first, so a null
            // result with no error still counts as success.
            error = e;
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // publishProgress must pass at least three values, which are forwarded in order.
        callback.onTrackFetchDownloadProgress(values[0], values[1], values[2]);
    }

    @Override
    protected void onPostExecute(R result) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSucceeded(result);
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCanceled();
    }

    /** Sends a GET for url; any answer but 200 OK is an error. */
    static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Shoutcast v1 servers send their status pages only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // getResponseCode sends the request; on 200 the open connection is returned, and the
        // caller must disconnect it.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }
}
