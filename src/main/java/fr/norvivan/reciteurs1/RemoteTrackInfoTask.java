/*
 * Fetches a remote track's tags: load copies the HTTP response body into a temporary file in 8 KiB
 * chunks, publishing the percent done, the total length and the bytes so far after each chunk. It
 * then hands the file's descriptor to MediaMetadataRetriever and wraps the retriever in TrackTags.
 * The retriever is released and the temporary file deleted on every exit, success or failure.
 */
package fr.norvivan.reciteurs1;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a remote audio file to a temporary file (java.io.tmpdir, the app's cache dir on Android),
 * reporting the download's progress, then reads the file's tags.
 */
class RemoteTrackInfoTask extends BackgroundLoadTask<String, TrackTags> {

    RemoteTrackInfoTask(AsyncTaskCallback<TrackTags> callback) {
        super(callback);
    }

    @Override
    TrackTags load(String uri) throws Exception {
        File file = File.createTempFile("track", null);
        try {
            HttpURLConnection connection = connect(uri);
            int length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int total = 0;
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // length is -1 when the server sends no Content-Length, and the percent then
                    // stays 0; e.g. 4096 of 16384 bytes gives 25. The 100L keeps the product in
                    // long range.
                    publishProgress(length > 0 ? (int) (100L * total / length) : 0, length, total);
                }
            } finally {
                connection.disconnect();
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try (FileInputStream in = new FileInputStream(file)) {
                retriever.setDataSource(in.getFD());
                // TrackTags is built before the finally releases the retriever.
                return new TrackTags(retriever);
            } finally {
                retriever.release();
            }
        } finally {
            file.delete();
        }
    }
}
