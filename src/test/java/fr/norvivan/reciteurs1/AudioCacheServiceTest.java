/*
 * Exercises AudioCacheService directly and watches its results through the local broadcasts it
 * sends, its download notification, the files on disk and its item states. Helper services it
 * starts are created on demand by runServices, so downloads run through them. Idling the main
 * looper then delivers the broadcasts into events. The HTTP server sends a 40000-byte body as 1000
 * bytes and then the rest, holding /gated paths until gate opens. It gives .html paths a text/html
 * type and answers /missing paths with 404. setUp points the service at "audio_cache.dat", the
 * file the restart and merge tests read back.
 */
package fr.norvivan.reciteurs1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import fr.norvivan.reciteurs1.CacheItem.CacheState;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The download cache's jobs through AudioCacheService, its helper services and an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra name read from the broadcasts.
     */
    private static final String X = "fr.norvivan.reciteurs1.extra.";
    /**
     * Forty thousand zero bytes; a finished download is compared with it byte for byte.
     */
    private static final byte[] BODY = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order received; event() returns the last match.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    /**
     * One controller per helper class, reused for every intent it gets and destroyed in tearDown.
     */
    private final Map<String, ServiceController<?>> helpers = new HashMap<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        // "/gated..." stops after 1000 bytes until the gate opens; "*.html" is a web page; "/missing..." is 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For 404 a length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(code, code == 200 ? BODY.length : -1);
            if (code == 200) {
                OutputStream out = exchange.getResponseBody();
                out.write(BODY, 0, 1000);
                out.flush();
                try {
                    // A zero-second wait returns at once, so only /gated paths stall after the
                    // first 1000 bytes.
                    gate.await(path.startsWith("/gated") ? 60 : 0, TimeUnit.SECONDS);
                    out.write(BODY, 1000, BODY.length - 1000);
                } catch (Exception e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The default category is added, so broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("fr.norvivan.reciteurs1.AudioCache.broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        acs.setCurrentFile("audio_cache.dat");
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: none of its receivers may stay registered
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        gate.countDown();
        server.stop(0);
        helpers.values().forEach(ServiceController::destroy);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the services the app asked for, as the system would, and delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!helpers.containsKey(name)) {
                // The first intent for a class builds and creates it; every intent then goes
                // through onStartCommand.
                helpers.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            }
            helpers.get(name).withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) throws Exception {
        // One round runs before the first check, so events already sent are seen. After about 2400
        // sleeps of 25 ms, the final assertTrue fails the test.
        runServices();
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(25);
            runServices();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last broadcast of the event about the key (FROM_URI or FILE; any key when null). */
    private Intent event(String event, String key) {
        Intent found = null;
        for (Intent e : events) {
            // A broadcast matches when its action ends in the event name and the key equals either
            // its FROM_URI or its FILE extra.
            if (e.getAction().endsWith("." + event) && (key == null || key.equals(e.getStringExtra(X + "FROM_URI"))
                    || key.equals(e.getStringExtra(X + "FILE")))) {
                found = e;
            }
        }
        return found;
    }

    private Bundle notificationExtras() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification).extras;
    }

    @Test
    public void downloadsATrackForOfflineUseWithAProgressNotification() throws Exception {
        String uri = url("/gated/sura.mp3");
        assertTrue(acs.downloadWithDefaults(uri));
        // Progress above 0 means the first 1000 bytes arrived while the rest is held. The maximum
        // comes from the 40000 announced, and nothing is at the final path yet.
        await(() -> notificationExtras().getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(BODY.length, notificationExtras().getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("sura.mp3", notificationExtras().getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CacheState.DOWNLOADING, acs.getItem(uri).state);
        assertFalse(new File(acs.getItemPath(uri)).exists());
        gate.countDown();
        await(() -> event("DOWNLOADED", uri) != null);
        String path = event("DOWNLOADED", uri).getStringExtra(X + "TO_PATH");
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // After the body is complete, the item is cached and the service has left the foreground.
        assertTrue(acs.isItemCached(uri) && shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void downloadsAndPlaysAlsoWhenTheCacheFileChangedMeanwhile() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String first = url("/a.mp3"), second = url("/b.mp3");
        acs.download(first, false, true, play);
        await(() -> event("DOWNLOADED", first) != null);
        // The pending intent passed to download is sent once the file is in; each download adds
        // one.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // the second ends after the screen moved to another cache file: it is recorded in its own file
        acs.download(second, false, true, play);
        acs.setCurrentFile("other.dat");
        await(() -> event("DOWNLOADED", second) != null);
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        // The second item is absent from the now-current map but ends up in the original file.
        // Reading throws until that file is written, so the read is retried.
        assertFalse(acs.hasItem(second));
        await(() -> {
            try {
                return AudioCacheMap.read(app, "audio_cache.dat").isCached(second);
            } catch (Exception notWrittenYet) {
                return false;
            }
        });
    }

    @Test
    public void cancelsAQueuedAndARunningDownloadAtOnce() throws Exception {
        String running = url("/gated/a.mp3"), queued = url("/b.mp3"), later = url("/c.mp3");
        acs.downloadWithDefaults(running);
        acs.downloadWithDefaults(queued);
        await(() -> notificationExtras().getInt(Notification.EXTRA_PROGRESS) > 0);
        // The queued one is cancelled before the running one. A single round then leaves both
        // CANCELLED while the server still holds the .part file open.
        acs.cancelDownload(queued);
        acs.cancelDownload(running);
        runServices();
        assertTrue(acs.getItem(queued).state == CacheState.CANCELLED && acs.getItem(running).state == CacheState.CANCELLED);
        assertTrue(shadowOf(acs).isForegroundStopped());
        String path = acs.getItemPath(running);
        assertTrue(new File(path + ".part").exists());
        gate.countDown();
        acs.downloadWithDefaults(later);
        await(() -> event("DOWNLOADED", later) != null);
        // After the gate opens and a later download completes, neither the .part nor the final
        // file of the cancelled download remains.
        assertFalse(new File(path + ".part").exists() || new File(path).exists());
        assertFalse(acs.isItemCached(running) || acs.isItemCached(queued));
    }

    @Test
    public void deletesADownloadedTrack() throws Exception {
        String uri = url("/sura.mp3");
        acs.downloadWithDefaults(uri);
        await(() -> event("DOWNLOADED", uri) != null);
        // a track already in the cache, or one asked for with no storage, starts no download and no foreground
        assertTrue(acs.downloadWithDefaults(uri));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(acs.downloadWithDefaults(url("/other.mp3")));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(shadowOf(acs).isForegroundStopped());
        String path = acs.getItemPath(uri);
        assertTrue(acs.deleteItem(uri));
        await(() -> event("DELETED", uri) != null);
        assertEquals(path, event("DELETED", uri).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists() || acs.isItemCached(uri));
        assertEquals(CacheState.READY, acs.getItem(uri).state);
        // a delete that ends after the screen moved to another cache file is recorded in its own file's map
        acs.downloadWithDefaults(uri);
        await(() -> acs.isItemCached(uri));
        // The map is taken before the switch, so the delete can be checked in the original file's
        // map.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(acs.deleteItem(uri));
        acs.setCurrentFile("other.dat");
        await(() -> !map.isCached(uri));
        assertFalse(acs.hasItem(uri));
    }

    @Test
    public void keepsTheCacheAcrossRestartsAndMergesAScreensOldCacheFile() throws Exception {
        await(() -> event("ERROR", "") != null); // the first load has ended: no cache file yet
        acs.setItemStatus("k1", CacheState.DOWNLOADED);
        acs.setItemDownloaded("k1", true);
        // Saving goes through the service's SAVE_CACHE action, like any other command.
        controller.withIntent(new Intent("fr.norvivan.reciteurs1.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        await(() -> event("SAVED", null) != null);
        // restart: a new service in a process with no cache in memory
        controller.destroy();
        // Dropping the static map forces the new service to read the cache back from disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        events.clear();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        acs.setCurrentFile("audio_cache.dat");
        await(() -> event("LOADED", null) != null);
        assertTrue(acs.isItemCached("k1"));
        // a screen's old cache file is merged in, then deleted and not asked for again
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("k2", CacheState.QUEUED);
        old.write(app, "Audio28622_cache.dat");
        acs.loadAndMerge("Audio28622_cache.dat");
        // After the merge, k2 is present with its old state, k1 is kept and the old file is
        // deleted.
        await(() -> acs.getItem("k2").state == CacheState.QUEUED && !app.getFileStreamPath("Audio28622_cache.dat").exists());
        assertTrue(acs.isItemCached("k1"));
        // A second merge of the same name starts no service.
        acs.loadAndMerge("Audio28622_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void reportsRefusedTypesHttpErrorsAndMissingCacheFiles() throws Exception {
        await(() -> event("ERROR", "") != null); // the current cache file does not exist yet
        String page = url("/page.html"), missing = url("/missing.mp3");
        acs.downloadWithDefaults(page);
        acs.downloadWithDefaults(missing);
        await(() -> event("ERROR", page) != null && event("ERROR", missing) != null);
        assertTrue(event("ERROR", page).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(event("ERROR", missing).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheState.ERROR, acs.getItem(page).state);
        assertFalse(new File(acs.getItemPath(page)).exists() || acs.isItemCached(missing));
        // a missing old cache file is flagged, without an error, and not asked for again
        Intent lastError = event("ERROR", null);
        acs.loadAndMerge("Audio28634_cache.dat");
        // A missing old file is recorded as a notfound_ preference and sends no new error
        // broadcast. A later merge of that name starts nothing.
        await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio28634_cache.dat", false));
        assertSame(lastError, event("ERROR", null));
        acs.loadAndMerge("Audio28634_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
