/*
 * Base callback that folds failures into the success path.
 */
package fr.norvivan.reciteurs1;

/** AsyncTaskCallback with defaults: an error is reported as onSucceeded(null); cancel and progress are ignored. */
abstract class AsyncTaskCallbackBase<T> implements AsyncTaskCallback<T> {

    @Override
    public void onError(Throwable error) {
        // Implementations of onSucceeded must therefore accept null as the sign of a failed load.
        onSucceeded(null);
    }

    @Override
    public void onCanceled() {
    }

    @Override
    public void onTrackFetchDownloadProgress(int progress, int max, int total) {
    }
}
