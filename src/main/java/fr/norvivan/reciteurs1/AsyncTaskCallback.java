/*
 * Callback contract for background loads: a result, an error, a cancel, or download progress
 * steps.
 */
package fr.norvivan.reciteurs1;

/** Receives the outcome of a track-info lookup (BackgroundLoadTask); calls may come off the main thread. */
interface AsyncTaskCallback<T> {

    void onSucceeded(T result);

    void onError(Throwable error);

    void onCanceled();

    /**
     * A download step: progress is the percent done (0 while the length is unknown), max the length the
     * server announced (-1 when none) and total the bytes received so far.
     */
    void onTrackFetchDownloadProgress(int progress, int max, int total);
}
