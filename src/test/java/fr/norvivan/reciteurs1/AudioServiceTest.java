/*
 * Drives AudioService under Robolectric by starting it with action intents and checking the local
 * broadcasts it sends back, each reduced to a short string in one shared list. Each test builds a
 * Playlist from "type uri" pairs, hands it to the service, then sends PLAY, PAUSE, STOP, NEXT or
 * PREVIOUS and compares the drained list as a whole, so the order of broadcasts matters.
 * Robolectric's shadow MediaPlayer plays every source, each lasting 1000 ms and preparing at once,
 * so idling the main looper that long ends a track. The static playlist registry and the audio
 * cache are shared between tests, so they are reset before and after each one.
 */
package fr.norvivan.reciteurs1;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import fr.norvivan.reciteurs1.Playlist.RepeatMode;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback driven by AudioService's action intents and seen through its broadcasts; Robolectric's MediaPlayer plays. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * X prefixes every extra key read or sent here; WEB is the loopback base for the file and
     * stream URIs.
     */
    private static final String X = "fr.norvivan.reciteurs1.extra.", WEB = "http://127.0.0.1/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 33 is the length of "fr.norvivan.reciteurs1.broadcast.", so only the action's
            // suffix, such as STATE_CHANGED, is kept.
            String action = intent.getAction().substring(33);
            // Either extra may be absent, and string concatenation turns it into "null", which the
            // replace below removes: NOW_PLAYING_TEXT "t1" with no error gives "t1null", then
            // "t1".
            String value = intent.getStringExtra(X + "NOW_PLAYING_TEXT") + intent.getStringExtra(X + "ERROR_MESSAGE");
            // A state change records just the state (Preparing, Playing, Paused, Stopped), a
            // position change "position N", a track change its bare name, and the rest the name
            // plus text, e.g. "ERROR Unable to play t1".
            events.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(X + "STATE")
                    : action.equals("POSITION_CHANGED") ? "position " + intent.getIntExtra(X + "SEEK_POSITION", -1)
                    : action.equals("TRACK_CHANGED") ? action : action + " " + value.replace("null", ""));
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // other tests' managers and caches registered theirs
        AudioService.playlists.clear();
        // Drops any cache that downloaded() stored earlier, so file tracks are played from their
        // URL until a test stores one.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Every data source reports a 1000 ms duration and a zero preparation delay, which is why
        // getDuration() is 1000 and ended() idles exactly 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("fr.norvivan.reciteurs1.broadcast." + name);
        }
        // Adding the default category lets the filter also match broadcasts that carry it, and it
        // still matches intents that carry no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is created, so anything the service
        // broadcasts from onCreate is recorded too.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs only onCreate; onStartCommand runs later, once per send().
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the registries outlive the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        AudioService.playlists.clear();
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** A screen's playlist of "type uri" tracks titled t0, t1... */
    private Playlist playlist(String id, String... tracks) {
        String[] types = new String[tracks.length], files = new String[tracks.length], titles = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            // Each entry is split at its space: "asset audio28622_1.wav" gives type asset and file
            // audio28622_1.wav.
            types[i] = tracks[i].split(" ")[0];
            files[i] = tracks[i].split(" ")[1];
            titles[i] = "t" + i;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = id;
        // This class name is the screen the foreground notification reopens, as the first test
        // checks.
        builder.className = "fr.norvivan.reciteurs1.Audio28622";
        // The same tN strings fill both text arrays that addTracks takes after the files.
        return builder.addTracks(files, titles, titles, types).build();
    }

    private Playlist assets() {
        return playlist("Audio28622/p", "asset audio28622_1.wav", "asset audio28622_2.wav", "asset audio28634_1.wav",
                "asset audio28634_2.wav");
    }

    private static Intent action(String name) {
        return new Intent("fr.norvivan.reciteurs1.audio.action." + name);
    }

    private static Intent play(int index) {
        return action("PLAY").putExtra(X + "TRACK_INDEX", index);
    }

    /**
     * Delivers the intent through onStartCommand with flags 0 and start id 1, then returns the
     * broadcasts it caused.
     */
    private List<String> send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        return events();
    }

    private List<String> events() {
        // LocalBroadcastManager delivers on the main looper, so pending deliveries are run before
        // the list is copied and cleared.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    /** The broadcasts of the end of the playing track. */
    private List<String> ended() {
        // Advancing the clock by the shadow duration lets the current track finish, capturing both
        // the completion handling and whatever starts next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return events();
    }

    /**
     * The broadcasts of starting a track from scratch, in order; a resumed track sends only
     * "Playing".
     */
    private static List<String> started(String title) {
        return asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + title, "Preparing", "Playing");
    }

    private DataSource source() {
        // The source the shadow player was last given, which tells a cache path apart from a URL.
        return shadowOf(service.player).getDataSource();
    }

    private static String downloaded(String uri) throws IOException {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // Registers a cache in which uri maps to the temporary file and is marked downloaded; the
        // returned path is what the service should then play.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        return file.getPath();
    }

    @Test
    public void playsInTheForegroundPausesResumesAndStops() {
        Playlist p = assets();
        service.setPlaylist(p);
        // An asset track is prepared locally, so it is playing, prepared and not streaming, with
        // the shadow duration of 1000.
        assertEquals(started("t1"), send(play(1)));
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming() && service.getDuration() == 1000);
        assertTrue(p.getCurrentIndex() == 1 && service.getCurrentItem() == p.getItem(1) && "t1".equals(service.getNowPlayingText()));
        // The foreground notification's content intent reopens the playlist's screen class with
        // fromNotification set.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("fr.norvivan.reciteurs1.Audio28622", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        ShadowMediaPlayer player = shadowOf(service.player);
        assertEquals(asList("Paused"), send(action("PAUSE")));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // the play button sends the current track: the paused one goes on
        assertEquals(asList("Playing"), send(play(1)));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(asList("Stopped"), send(action("STOP")));
        // STOP releases the player to END, leaves the foreground and reports position -1.
        assertTrue(service.isStopped() && !service.isPrepared() && service.getCurrentPosition() == -1);
        assertTrue(shadowOf(service).isForegroundStopped() && player.getState() == ShadowMediaPlayer.State.END);
        // After a stop the same track starts over with the full sequence rather than the bare
        // "Playing" of a resume.
        assertEquals(started("t1"), send(play(1)));
    }

    @Test
    public void playsDownloadedFilesFromTheCacheOthersByUrlAndReportsErrors() throws Exception {
        String file = WEB + "a.mp3", stream = WEB + "live", gone = WEB + "gone.mp3";
        service.setPlaylist(playlist("Audio71094/p", "file " + file, "stream " + stream, "file " + gone));
        send(play(0));
        // With no downloaded entry a file track is played from its URL and counts as streaming.
        assertTrue(service.isStreaming() && source().equals(DataSource.toDataSource(file)));
        String local = downloaded(file);
        // PLAY on the current track only resumes it, so the stop forces a fresh start that looks
        // the URI up in the new cache.
        send(action("STOP"));
        assertEquals(started("t0"), send(play(0)));
        assertTrue(!service.isStreaming() && source().equals(DataSource.toDataSource(local)));
        send(play(1));
        assertTrue(service.isPlaying() && service.isStreaming() && source().equals(DataSource.toDataSource(stream)));
        // A player error stops playback and broadcasts an error naming the track.
        shadowOf(service.player).invokeErrorListener(1, 0);
        assertEquals(asList("Stopped", "ERROR Unable to play t1"), events());

        // Making setDataSource throw for this URI shows the failure after Preparing: the track
        // still becomes current and is announced before the stop and error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("not found"));
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED t2", "Preparing", "Stopped", "ERROR Unable to play t2"),
                send(play(2)));
    }

    @Test
    public void goesToThePreviousAndNextTrackAndSeeks() {
        service.setPlaylist(assets());
        send(play(0));
        assertEquals(started("t1"), send(action("NEXT")));
        assertEquals(started("t0"), send(action("PREVIOUS")));
        // PREVIOUS from the first track wraps to the last one.
        assertEquals(started("t3"), send(action("PREVIOUS")));
        // seekTo is a direct call, so events() drains its broadcast without any intent being sent.
        service.seekTo(500);
        assertEquals(asList("position 500"), events());
        assertEquals(500, service.getCurrentPosition());
    }

    @Test
    public void followsTheRepeatModeAtTheEndOfATrack() {
        Playlist p = assets();
        service.setPlaylist(p);
        send(play(2));
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // With ONE_TRACK set while t2 plays, its end restarts t2.
        assertEquals(started("t2"), ended());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // ALL_TRACKS moves on to t3, and the end of t3 wraps to t0.
        assertEquals(started("t3"), ended());
        assertEquals(started("t0"), ended());
        service.setRepeatMode(RepeatMode.OFF);
        // OFF still moves on while a later track exists.
        assertEquals(started("t1"), ended());
        // Two NEXTs reach t3, the last track.
        send(action("NEXT"));
        send(action("NEXT"));
        // Ending the last track with OFF stops playback and resets the current index to 0.
        assertEquals(asList("Stopped"), ended());
        assertTrue(service.isStopped() && p.getCurrentIndex() == 0);
    }

    @Test
    public void followsTheShuffledOrder() {
        Playlist p = assets();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        int[] order = new int[4];
        // The shuffled order is walked with MANUAL advances, recording four positions, and redrawn
        // while it ends on track 3, so the final stop cannot come from reaching the last index in
        // list order.
        do {
            p.shuffle();
            for (int i = 0; i < 4; i++) {
                order[i] = p.getCurrentIndex();
                p.next(Playlist.AdvanceReason.MANUAL);
            }
        } while (order[3] == 3);
        // The service gets the playlist already shuffled, so NEXT and each track end must follow
        // the recorded order.
        service.setPlaylist(p);
        send(play(0));
        assertEquals(started("t" + order[1]), send(action("NEXT")));
        assertEquals(started("t" + order[2]), ended());
        assertEquals(started("t" + order[3]), ended());
        assertEquals(asList("Stopped"), ended());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void playsADownloadedTrackOfAPlaylistItLoadsFirst() throws Exception {
        String file = WEB + "b.mp3", local = downloaded(file);
        // Audio71094/p is saved to p.json with a downloaded file as its second track, while the
        // service holds a different playlist.
        new Playlist.PlaylistLoader(playlist("Audio71094/p", "asset audio71094_1.wav", "file " + file)).write(app, "p.json");
        service.setPlaylist(assets());
        Intent load = Audio71094_PlaylistManager.createLoadIntent(app, "p.json");
        // The play intent names a playlist the service lacks, and carries the manager prefix and a
        // pending intent that loads it.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", "Audio71094/p").putExtra(X + "TITLE", "t1")
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio71094_PlaylistManager.getIntentPrefix())
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // the cache sends it when the download is done
        PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
        // Nothing plays yet: the service starts the load intent instead, which is the next started
        // service.
        assertEquals(asList(), send(shadowOf(app).getNextStartedService()));
        load = shadowOf(app).getNextStartedService();
        // Once the manager has loaded p.json, t1 starts from the cached local path with no further
        // intent.
        Robolectric.buildService(Audio71094_PlaylistManager.class).create().get().onHandleIntent(load);
        assertEquals(started("t1"), events());
        assertTrue(service.getPlaylist().id.equals("Audio71094/p") && source().equals(DataSource.toDataSource(local)));

        // a playlist a manager has loaded already plays at once
        AudioService.onPlaylistLoaded(playlist("Audio28634/p", "asset audio28634_1.wav"));
        // The playlist is already registered, so PLAY with its id starts at once and no load
        // service is started.
        assertEquals(started("t0"), send(play(0).putExtra(X + "PLAYLIST_ID", "Audio28634/p")));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
