/*
 * Tests the per-screen playlist managers by calling onHandleIntent directly with load, expand,
 * save and cancel intents and recording their local broadcasts as "NAME STATUS" strings. Each
 * manager has its own action and broadcast prefix, a static current playlist and a status kept in
 * shared preferences, and the playlists it loads or expands are also registered in
 * AudioService.playlists. One helper runs the same corrupt-load, expand and cancel sequence
 * against all five managers. The last test turns "link" tracks into audio items by fetching an
 * HTML page, an M3U and a PLS file from a local HTTP server, and cancels a build while one
 * response is held open.
 */
package fr.norvivan.reciteurs1;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers' jobs, run with their own intents and seen through their broadcasts; then link expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this one prefix across all managers; only actions and broadcasts carry a
     * per-manager prefix.
     */
    private static final String EXTRA = "fr.norvivan.reciteurs1.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver registered through listen() and drained by events().
     */
    private final List<String> received = new ArrayList<>();

    /** Records the manager's broadcasts as "NAME STATUS". */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // E.g. prefix + "broadcast.PLAYLIST_LOADED"; the helpers pass prefixes ending in a
            // dot.
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // prefix.length() + 10 skips the prefix and the ten characters of "broadcast.",
                // leaving e.g. PLAYLIST_NOT_LOADED, followed by " STALE" when a status extra was
                // sent.
                received.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private List<String> events() {
        // LocalBroadcastManager delivers on the main looper, so pending deliveries run before the
        // list is copied and cleared.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>(received);
        received.clear();
        return out;
    }

    /**
     * All tracks get the same type, and each file name also fills both text arrays.
     */
    private static Playlist.PlaylistBuilder builder(String id, String type, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, type);
        return new Playlist.PlaylistBuilder(id, id).addTracks(files, files, files, types);
    }

    @Test
    public void loadTakesAFreshFileAndReportsStaleCorruptOrMissingOnes() throws Exception {
        Playlist saved = builder("Audio71094/p", "asset", "a.wav", "b.wav", "c.wav").build();
        // A current index of 1 and shuffle mode are saved so the load can be shown to keep both.
        saved.setCurrentIndex(1);
        saved.shuffle();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        new Playlist.PlaylistLoader(saved).write(app, "p.json");
        Audio71094_PlaylistManager pm = Robolectric.buildService(Audio71094_PlaylistManager.class).create().get();
        listen(Audio71094_PlaylistManager.getIntentPrefix());
        // A plain LOAD intent built from ACTION_LOAD, which behaves differently from
        // createLoadIntent's on a stale file.
        Intent load = new Intent(Audio71094_PlaylistManager.ACTION_LOAD).putExtra(EXTRA + "FILENAME", "p.json");

        pm.onHandleIntent(load);
        assertEquals(asList("PLAYLIST_LOADED"), events());
        Playlist loaded = Audio71094_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object that matches by tracks and identity yet is not
        // isEqualTo the saved one, and it is the object registered in AudioService.
        assertTrue(loaded.hasSameTracks(saved) && loaded.isSamePlaylist(saved) && !loaded.isEqualTo(saved));
        assertTrue(loaded.getCurrentIndex() == 1 && loaded.shuffleMode == Playlist.ShuffleMode.SHUFFLE);
        assertSame(loaded, AudioService.playlists.get("Audio71094/p"));

        File file = app.getFileStreamPath("p.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The timestamp is moved 2 × 86400000 ms, two days, back: the plain load then reports
        // STALE while createLoadIntent's intent still loads the file.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes("UTF-8"));
        pm.onHandleIntent(load);
        pm.onHandleIntent(Audio71094_PlaylistManager.createLoadIntent(app, "p.json"));
        // An empty JSON object gives ERROR_LOADING, and a file that does not exist gives
        // NOT_FOUND.
        Files.write(file.toPath(), "{}".getBytes("UTF-8"));
        pm.onHandleIntent(load);
        pm.onHandleIntent(Audio71094_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "PLAYLIST_NOT_LOADED NOT_FOUND"), events());
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysKeepsTheIdAndSaves() {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.path = "Audio28634/p";
        // Only the path is set before building, and the creator afterwards, so the expansion must
        // carry both over.
        Playlist old = template.build();
        old.creator = "creator";
        // The old playlist is both registered in AudioService and the manager's current one.
        AudioService.onPlaylistLoaded(old);
        Audio28634_PlaylistManager.setCurrentPlaylist(old);
        Audio28634_PlaylistManager pm = Robolectric.buildService(Audio28634_PlaylistManager.class).create().get();
        listen(Audio28634_PlaylistManager.getPrefix());

        pm.onHandleIntent(new Intent(Audio28634_PlaylistManager.getPrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio28634_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio28634_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio28634_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio28634_track_types)
                .putExtra(EXTRA + "FILENAME", "e.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING adds a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events());
        Playlist expanded = Audio28634_PlaylistManager.getCurrentPlaylist();
        // The id and creator come from the old playlist, and the tracks come from the resource
        // arrays.
        assertEquals("Audio28634/p creator audio28634_1.wav audio28634_2.wav",
                expanded.id + " " + expanded.creator + " " + expanded.getItemUri(0) + " " + expanded.getItemUri(1));
        assertTrue(expanded.getItem(1).isAsset() && app.getFileStreamPath("e.json").exists());
        // The registry now holds the expanded object itself.
        assertSame(expanded, AudioService.playlists.get("Audio28634/p"));
    }

    /** A corrupt file, an expansion and an expansion after a cancel, through the manager's own intents. */
    private void corruptFileExpandAndCancel(String screen, Service pm, Consumer<Intent> handle, Consumer<Playlist> setCurrent)
            throws Exception {
        // Every manager follows this prefix pattern, so one helper can build all of its intents.
        String prefix = "fr.norvivan.reciteurs1." + screen + ".PlaylistManager.";
        listen(prefix);
        // An empty JSON object makes the load report ERROR_LOADING.
        Files.write(app.getFileStreamPath("c.json").toPath(), "{}".getBytes("UTF-8"));
        handle.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "c.json"));
        // An empty playlist with the screen's id becomes current before expanding.
        setCurrent.accept(builder(screen + "/p", "asset").build());
        Intent expand = new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio28634_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio28634_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio28634_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio28634_track_types);
        handle.accept(expand);
        // The screen is the message so a failure names the manager; the arrays hold two tracks.
        assertEquals(screen, 2, AudioService.playlists.get(screen + "/p").size());
        // CANCEL goes through onStartCommand, not onHandleIntent; the next expansion then reports
        // CANCELLED_EXPANDING with no PLAYLIST_EXPANDED.
        pm.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle.accept(expand);
        assertEquals(screen, asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "ERROR CANCELLED_EXPANDING"), events());
    }

    @Test
    public void everyManagerReportsACorruptFileRegistersItsExpansionAndCancelsOnce() throws Exception {
        Audio28622_PlaylistManager pm22 = Robolectric.buildService(Audio28622_PlaylistManager.class).create().get();
        corruptFileExpandAndCancel("Audio28622", pm22, pm22::onHandleIntent, Audio28622_PlaylistManager::setCurrentPlaylist);
        Audio28634_PlaylistManager pm34 = Robolectric.buildService(Audio28634_PlaylistManager.class).create().get();
        corruptFileExpandAndCancel("Audio28634", pm34, pm34::onHandleIntent, Audio28634_PlaylistManager::setCurrentPlaylist);
        Audio28637_PlaylistManager pm37 = Robolectric.buildService(Audio28637_PlaylistManager.class).create().get();
        corruptFileExpandAndCancel("Audio28637", pm37, pm37::onHandleIntent, Audio28637_PlaylistManager::setCurrentPlaylist);
        Audio28677_PlaylistManager pm77 = Robolectric.buildService(Audio28677_PlaylistManager.class).create().get();
        corruptFileExpandAndCancel("Audio28677", pm77, pm77::onHandleIntent, Audio28677_PlaylistManager::setCurrentPlaylist);
        Audio71094_PlaylistManager pm94 = Robolectric.buildService(Audio71094_PlaylistManager.class).create().get();
        corruptFileExpandAndCancel("Audio71094", pm94, pm94::onHandleIntent, Audio71094_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() {
        Audio28637_PlaylistManager.setCurrentPlaylist(builder("Audio28637/p", "asset", "x.wav").build());
        Audio28637_PlaylistManager pm = Robolectric.buildService(Audio28637_PlaylistManager.class).create().get();
        listen(Audio28637_PlaylistManager.getPrefix());
        Intent save = new Intent(Audio28637_PlaylistManager.getPrefix() + "action.SAVE");

        pm.onHandleIntent(save.putExtra(EXTRA + "FILENAME", "s.json"));
        // The same intent is reused and putExtra replaces FILENAME, so an empty name yields
        // ERROR_SAVING.
        pm.onHandleIntent(save.putExtra(EXTRA + "FILENAME", ""));
        assertEquals(asList("PLAYLIST_SAVED", "ERROR ERROR_SAVING"), events());
        // The first save left a non-empty file behind.
        assertTrue(app.getFileStreamPath("s.json").length() > 0);
    }

    @Test
    public void cancelStopsTheLaterLoadAndExpandJobs() throws Exception {
        // This prefix serves both for the actions and, through listen(), for the broadcasts.
        String prefix = Audio28677_PlaylistManager.getActionPrefix();
        Audio28677_PlaylistManager.setCurrentPlaylist(builder("Audio28677/p", "asset").build());
        // The current playlist is empty while p.json holds one track, so a load that went through
        // would change its size.
        new Playlist.PlaylistLoader(builder("Audio28677/p", "asset", "x.wav").build()).write(app, "p.json");
        Audio28677_PlaylistManager pm = Robolectric.buildService(Audio28677_PlaylistManager.class).create().get();
        listen(prefix);

        pm.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // Only the first event is checked, since this expand carries no resource extras.
        pm.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        assertEquals("ERROR CANCELLED_EXPANDING", events().get(0));
        pm.onHandleIntent(Audio28677_PlaylistManager.createLoadIntent(app, "p.json"));
        assertEquals(asList("ERROR CANCELLED_LOADING"), events());
        // The load after the cancel leaves the empty playlist in place and stores
        // CANCELLED_LOADING.
        assertEquals(0, Audio28677_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio28677_PlaylistManager.readStatus(app));
    }

    @Test
    public void statusHelpersReportTheStoredStatus() {
        // Nothing stored yet reads as UNKNOWN; a load with an empty file name then stores
        // ERROR_LOADING.
        assertEquals(PlaylistStatus.UNKNOWN, Audio28622_PlaylistManager.getStatus(app));
        Robolectric.buildService(Audio28622_PlaylistManager.class).create().get()
                .onHandleIntent(Audio28622_PlaylistManager.loadIntent(app, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio28622_PlaylistManager.getStatus(app));

        String[] stored = {"LOADING", "SAVING", "EXPANDING", "SAVED"};
        String[] expected = {"true true false false", "true false true false", "true true true true", "false false false false"};
        for (int i = 0; i < stored.length; i++) {
            for (String pm : new String[] {"Audio28634", "Audio71094"}) {
                // The status is written straight under STATUS in each manager's preferences;
                // commit() writes synchronously, so the helpers read it at once.
                app.getSharedPreferences("fr.norvivan.reciteurs1." + pm + ".PlaylistManager", 0).edit().putString("STATUS", stored[i]).commit();
            }
            // Each expected string lists isBusy, isLoading, isSaving and isExpanding: SAVING gives
            // busy and saving only, EXPANDING makes all four true and SAVED none.
            assertEquals(expected[i], Audio28634_PlaylistManager.isBusy(app) + " " + Audio71094_PlaylistManager.isLoading(app)
                    + " " + Audio71094_PlaylistManager.isSaving(app) + " " + Audio71094_PlaylistManager.isExpanding(app));
        }
    }

    @Test
    public void expandingTurnsPagesAndPlaylistFilesIntoTheirAudioItemsAndCanBeCancelled() throws Exception {
        // slowStarted tells the test the slow response has begun; slowRelease holds that response
        // open.
        CountDownLatch slowStarted = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The page holds a duplicate link, an entity-encoded query and a link to another page.
            String body = path.equals("/page.html") ? "<a href=\"a.mp3\">A</a> <audio src='/m/b.ogg?x=1&amp;y=2'> <a href=\"a.mp3\"> <a href=\"c.html\">"
                    : path.equals("/list.m3u") ? "#EXTM3U\n#EXTINF:-1,Radio\n/live\n#EXTINF:120,Song\nsong.mp3\n"
                    : path.equals("/list.pls") ? "[playlist]\nFile1=p1.mp3\nTitle1=P one\nLength1=60\n" : "<p>\n";
            // A length of 0 sends a chunked body of any length; /missing answers 404.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes("UTF-8"));
                // Flushing sends the first part, so the client is already reading when the handler
                // blocks.
                out.flush();
                if (path.equals("/slow")) {
                    slowStarted.countDown();
                    slowRelease.await(60, TimeUnit.SECONDS);
                    out.write("<a href=\"z.mp3\">\n".getBytes("UTF-8"));
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped in an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist playlist = builder("id", "link", base + "/page.html", base + "/list.m3u", base + "/list.pls").build();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                items.add(item.title + " " + item.uri.replace(base, "") + " " + item.type);
            }
            // a.mp3 appears once, &amp; becomes &, c.html is dropped, EXTINF -1 gives a STREAM and
            // 120 a FILE, relative paths resolve against the base, and the PLS title is used.
            assertEquals(asList("a /a.mp3 FILE", "b /m/b.ogg?x=1&y=2 FILE", "Radio /live STREAM", "Song /song.mp3 FILE",
                    "P one /p1.mp3 FILE"), items);
            // A 404 makes the build return null.
            assertNull(builder("id", "link", base + "/missing").build());

            Playlist.PlaylistBuilder slow = builder("id", "link", base + "/slow");
            // The array lets the lambda assign a result, and seeding it with a non-null playlist
            // shows that null really came from build().
            Playlist[] result = {playlist};
            Thread thread = new Thread(() -> result[0] = slow.build());
            thread.start();
            assertTrue(slowStarted.await(60, TimeUnit.SECONDS) && slow.isRunning());
            // Cancelling before releasing the response makes the cancel land while the builder is
            // still reading.
            slow.cancel();
            slowRelease.countDown();
            thread.join(60000);
            // The cancelled build returns null and is no longer running.
            assertTrue(result[0] == null && slow.isCancelled() && !slow.isRunning());
        } finally {
            // A delay of 0 stops the server at once, whatever the outcome.
            server.stop(0);
        }
    }
}
