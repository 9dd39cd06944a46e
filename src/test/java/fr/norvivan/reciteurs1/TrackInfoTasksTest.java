/*
 * Runs the three track-info tasks against a local HTTP server and Robolectric's metadata retriever
 * shadow, recording each task's callbacks in a Recorder. The server serves the field statusPage at
 * /7.html and 20000 zero bytes at /track.mp3. Any other path gets HttpServer's 404. Each test sets
 * statusPage or registers retriever metadata before starting a task, then waits in Recorder.await,
 * which idles the main looper until a terminal callback arrives.
 */
package fr.norvivan.reciteurs1;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups: a stream's Shoutcast status page, a bundled track's and a remote file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String statusPage;
    private final byte[] file = new byte[20000];
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and stop()
     * closes it afterwards.
     */
    private final HttpServer server = server();

    private HttpServer server() {
        try {
            // Port 0 takes a free port, which url() reads back; backlog 0 takes the system
            // default.
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The status tests hand the task "/;stream.mp3" or "/", yet their result depends on
            // statusPage, so they rely on the task requesting /7.html on the same host.
            s.createContext("/7.html", x -> reply(x, statusPage.getBytes("UTF-8")));
            s.createContext("/track.mp3", x -> reply(x, file));
            s.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void reply(com.sun.net.httpserver.HttpExchange x, byte[] body) throws IOException {
        // A length of -1 tells HttpServer there is no body, while 0 would mean chunked; an empty
        // statusPage is therefore sent with no body.
        x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Records what a task reports. */
    static class Recorder<T> implements AsyncTaskCallback<T> {
        T result;
        Throwable error;
        boolean canceled, done;
        int lastTotal;

        public void onSucceeded(T r) { result = r; done = true; }
        public void onError(Throwable e) { error = e; done = true; }
        public void onCanceled() { canceled = done = true; }
        /**
         * Keeps only the last reported total.
         */
        public void onTrackFetchDownloadProgress(int progress, int max, int total) { lastTotal = total; }

        /**
         * Waits up to 6000 rounds of 10 ms (60 s), idling the main looper each round so callbacks
         * posted there run; the test fails if no terminal callback has come by then.
         */
        Recorder<T> await() throws InterruptedException {
            for (int i = 0; i < 6000 && !done; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(done);
            return this;
        }
    }

    @Test
    public void streamStatusComesFromTheServersStatusPage() throws Exception {
        // The test expects the comma list to map in order to current listeners 12, status 1, peak
        // 30, max 100, unique 20 and bitrate 128. Everything from the seventh field on, including
        // its comma, is the title, with &amp; decoded to &.
        statusPage = "<html><body>12,1,30,100,20,128,Tom &amp; Jerry, live</body></html>";
        Recorder<StreamMetadata> r = new Recorder<>();
        new LiveStreamInfoTask(r).execute(url("/;stream.mp3"));
        StreamMetadata m = r.await().result;
        assertEquals("Tom & Jerry, live", m.getSongTitle());
        assertEquals(1, m.status);
        assertEquals(12, m.currentListeners);
        assertEquals(30, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(20, m.uniqueListeners);
        assertEquals(128, m.bitrate);
    }

    @Test
    public void bundledTrackTagsAreReadFromItsAsset() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio71094_1.wav");
        // The metadata is keyed by the asset's descriptor, offset and length, so the retriever
        // returns it only when the task sets that same data source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), METADATA_KEY_TITLE, "Bundled");
        Recorder<TrackTags> r = new Recorder<>();
        new AssetInfoTask(r).execute(asset);
        assertEquals("Bundled", r.await().result.title);
    }

    @Test
    public void remoteFileIsDownloadedThenItsTagsRead() throws Exception {
        // The retriever gets a descriptor of the downloaded file: name it by that file's size.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "size " + new FileInputStream(fd).getChannel().size();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("size 20000"), METADATA_KEY_ARTIST, "Remote");
        Recorder<TrackTags> r = new Recorder<>();
        new RemoteTrackInfoTask(r).execute(url("/track.mp3"));
        assertEquals("Remote", r.await().result.artist);
        // The total reported in progress callbacks must equal the served file's length.
        assertEquals(20000, r.lastTotal);
    }

    @Test
    public void unusableRepliesAndFailuresAreErrors() throws Exception {
        // An empty page is expected to fail with code -1.
        statusPage = "";
        Recorder<StreamMetadata> empty = new Recorder<>();
        new LiveStreamInfoTask(empty).execute(url("/"));
        assertEquals(-1, ((LiveStreamInfoTask.BadReplyException) empty.await().error).code);

        // A page with a body but no comma fields is expected to fail with code -3, and the
        // exception carries the raw page.
        statusPage = "<html><body>offline</body></html>";
        Recorder<StreamMetadata> bad = new Recorder<>();
        new LiveStreamInfoTask(bad).execute(url("/"));
        LiveStreamInfoTask.BadReplyException e = (LiveStreamInfoTask.BadReplyException) bad.await().error;
        assertEquals(-3, e.code);
        assertEquals(statusPage, e.html);

        Recorder<TrackTags> missing = new Recorder<>();
        // No context serves /missing.mp3, so HttpServer answers 404, which the task must report in
        // a message starting "HTTP 404".
        new RemoteTrackInfoTask(missing).execute(url("/missing.mp3"));
        assertTrue(missing.await().error.getMessage().startsWith("HTTP 404"));

        Recorder<TrackTags> canceled = new Recorder<>();
        // cancel(true) is called immediately after execute, and the task must then report
        // onCanceled instead of a result.
        new RemoteTrackInfoTask(canceled).execute(url("/track.mp3")).cancel(true);
        assertTrue(canceled.await().canceled);
    }
}
