/*
 * Robolectric tests that drive the Audio28622 screen end to end. The launched activity is bound to
 * real AudioService and AudioCacheService instances, a local HTTP server serves remote tracks and
 * a stream status page, and shadows stand in for media, toasts, dialogs and permissions. setUp
 * clears shared static state and registers both services so that binds reach them. Each test
 * launches the screen, acts through clicks, options items and context menus, then uses run() or
 * await() to start the requested services and drain the main looper before asserting. tearDown
 * releases everything so that playlists and cache records do not leak into the next test.
 */
package fr.norvivan.reciteurs1;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The Audio28622 screen's jobs, through the launched screen with the real player and cache services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio28622Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers are keyed by class name, so run() reuses one instance for repeated start
     * requests and tearDown destroys every one of them.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio28622> screen;
    private Audio28622 a;
    /**
     * Holds back '/gated' response bodies. It is counted down in a test or in tearDown.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /** Serves "/7.html" (a stream's status page), "/missing..." (404) and audio, "/gated..." once the gate opens. */
    private final HttpServer server = server();

    private HttpServer server() {
        try {
            // Port 0 lets the system choose a free port; web() reads back the port actually bound.
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", x -> {
                String path = x.getRequestURI().getPath();
                byte[] body = path.equals("/7.html") ? "<body>5,1,9,50,8,64,Al-Fatiha</body>".getBytes() : new byte[1000];
                // The status code is chosen by prefix, so '/missing.mp3' gets a 404 but still
                // carries a 1000-byte body.
                x.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
                try (OutputStream out = x.getResponseBody()) {
                    // A zero timeout returns at once whatever the gate's count. Only '/gated'
                    // paths block, until the gate opens or 60 seconds pass.
                    gate.await(path.startsWith("/gated") ? 60 : 0, TimeUnit.SECONDS);
                    out.write(body);
                } catch (InterruptedException e) {
                    // stopped
                }
            });
            s.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String web(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Hands the player this screen's playlist (as left by an earlier visit) of web tracks "type path", titled A, B... */
    private void remoteTracks(String... tracks) {
        String[] types = new String[tracks.length], files = new String[tracks.length], titles = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            // Each argument is split on spaces. For 'file /a.mp3' the first token 'file' becomes
            // the type and the second becomes the URL web('/a.mp3'). Titles run A, B, C by index.
            types[i] = tracks[i].split(" ")[0];
            files[i] = web(tracks[i].split(" ")[1]);
            titles[i] = String.valueOf((char) ('A' + i));
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The same playlist path as this screen uses, so on launch the screen treats the service's
        // playlist as its own. leavesAnotherPlaylistPlayingUntilARowIsTapped uses a different path
        // to get the opposite case.
        builder.path = "Audio28622/playlist_266803_266178_28622";
        // The letter titles are passed for both title arguments.
        service().setPlaylist(builder.addTracks(files, titles, titles, types).build());
    }

    @Before
    public void setUp() {
        // Static playlists, the cached audio_cache.dat map and the manager's current playlist
        // outlive a single test, so each is reset before any service is created.
        AudioService.playlists.clear();
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio28622_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a duration of 100000 ms, which the screen shows as a total of
        // 1:40.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The services are only created here. Start requests made by the screen are delivered
        // later by run().
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioService.class.getName(), player);
        services.put(AudioCacheService.class.getName(), cache);
        // Binds to AudioService resolve to the created instance's binder, so the screen and the
        // test share the object behind player.get().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.get().onBind(null));
        // The cache service is reached only through a bind whose intent carries this action and
        // component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("fr.norvivan.reciteurs1.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // Pause, stop and destroy run in lifecycle order so the screen is torn down before its
            // services are destroyed.
            screen.pause().stop().destroy();
        }
        services.values().forEach(ServiceController::destroy);
        AudioService.playlists.clear();
        AudioCacheService.putCache("audio_cache.dat", null);
        // Opening the gate before stopping the server lets a handler still waiting on a '/gated'
        // path finish instead of blocking for up to 60 seconds.
        gate.countDown();
        server.stop(0);
    }

    private Audio28622 launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio28622.class);
        // setup() takes the activity through create, start, postCreate, resume and visible. idle()
        // then runs whatever those steps posted.
        screen = Robolectric.buildActivity(Audio28622.class, launcher).setup();
        a = screen.get();
        idle();
        return a;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted callbacks take effect before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the screen started, as the system would, and delivers their broadcasts. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        // Loops until no start request is left, since starting one service can queue another.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // A service the test did not prepare is built from its class name and the first
                // intent that started it, then kept for later starts.
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            }
            // startCommand(0, 1) delivers the intent with no flags and start id 1.
            services.get(name).withIntent(intent).startCommand(0, 1);
            idle();
        }
        idle();
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Polls up to 2400 times with 25 ms sleeps, about 60 seconds in all. It runs services
        // between checks so that the results of background work are delivered. The final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); ++i) {
            run();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View row(int i) {
        RecyclerView list = list();
        // measure(0, 0) passes UNSPECIFIED specs, and the explicit 320x400 layout gives the list
        // room to bind its rows. findViewHolderForAdapterPosition needs those bound holders.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private TextView view(int id) {
        return (TextView) a.findViewById(id);
    }

    /** Long-presses the row and picks its context menu item of the group. */
    private boolean choose(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item with the group id is chosen. If no item has it, the test fails
            // with an AssertionError.
            if (menu.getItem(i).getGroupId() == group) {
                return a.onContextItemSelected(menu.getItem(i));
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private void menu(int id) {
        // Sends a RoboMenuItem carrying just the id. Unlike click(), it does not run started
        // services, so callers that need them call run() themselves.
        a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private void click(int id) throws Exception {
        a.findViewById(id).performClick();
        run();
    }

    private AudioService service() {
        return player.get();
    }

    private String playing() {
        // Null unless the service is playing, so a paused or stopped player never matches a title.
        return service().isPlaying() ? service().getNowPlayingText() : null;
    }

    private boolean visible(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheTrackListAndPlaysATappedRow() throws Exception {
        launch();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Sourate 1", text(row(0), R.id.row_title));
        assertEquals("Sourate 2", text(row(1), R.id.row_title));
        // Before any tap, the track title shows the no_track string.
        assertEquals(a.getString(R.string.no_track), view(R.id.track_title).getText().toString());
        // The tap only asks for playback. run() delivers the service start and the looper posts
        // before the title, row state and buttons are checked.
        row(1).performClick();
        run();
        assertEquals("Sourate 2", playing());
        assertEquals("Sourate 2", view(R.id.track_title).getText().toString());
        assertEquals("Playing", text(row(1), R.id.row_state));
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
    }

    @Test
    public void playPausePreviousNextAndStop() throws Exception {
        launch();
        click(R.id.play);
        assertEquals("Sourate 1", playing());
        click(R.id.pause);
        // Pause leaves the service paused rather than stopped, and the visible button switches
        // back to play.
        assertTrue(service().isPaused() && visible(R.id.play) && !visible(R.id.pause));
        click(R.id.play);
        assertEquals("Sourate 1", playing());
        click(R.id.next);
        assertEquals("Sourate 2", playing());
        click(R.id.prev);
        assertEquals("Sourate 1", playing());
        menu(R.id.stop);
        run();
        assertTrue(service().isStopped() && visible(R.id.play));
        // After stop the title is empty, unlike the no_track text shown before anything has
        // played.
        assertEquals("", view(R.id.track_title).getText().toString());
    }

    @Test
    public void seeksAndSharesWhatIsPlaying() throws Exception {
        launch();
        menu(R.id.share);
        // With nothing played yet, sharing names the first track, Sourate 1.
        assertEquals("Listening to Sourate 1", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        run();
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // The provider's 100000 ms is 100 s, shown as 1:40.
        assertEquals("1:40", view(R.id.time_total).getText().toString());
        // The listener is called with fromUser true, as for a drag; the 61000 ms position then
        // reads 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle();
        assertEquals(61000, service().getCurrentPosition());
        assertEquals("1:01", view(R.id.time_current).getText().toString());
        menu(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Sourate 2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenus() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        List<String> toasts = new ArrayList<>();
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        // Three taps step the repeat cycle through ONE_TRACK, ALL_TRACKS and back to OFF, each
        // with its own toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
            modes.add(service().getRepeatMode());
        }
        assertEquals(asList("Repeating the current track", "Repeating all tracks", "Repeat is off"), toasts);
        assertEquals(asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF), modes);
        // Menu items set a mode directly instead of stepping through the cycle.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManagerAndKeepsTheTrack() throws Exception {
        launch();
        row(1).performClick();
        run();
        // Kept so the await below can tell by identity when refresh has replaced the service's
        // playlist.
        Playlist before = service().getPlaylist();
        menu(R.id.refresh);
        // Refresh finishes in the background, so await keeps running services until the playlist
        // object changes.
        await(() -> service().getPlaylist() != before);
        Playlist expanded = Audio28622_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service().getPlaylist());
        // The adapter holds the same item objects as the new playlist, and index 1 is still
        // current, so the tapped track survives the refresh.
        assertSame(expanded.getItem(1), ((AudioListAdapter) list().getAdapter()).getItem(1));
        assertEquals(1, expanded.getCurrentIndex());
        // The file is checked only after the swap, and through await, because it may be written
        // later.
        await(() -> app.getFileStreamPath("Audio28622_playlist.json").exists());
    }

    @Test
    public void showsTrackInfo() throws Exception {
        // Every file-descriptor data source maps to 'asset', so the artist registered under that
        // source below is what a retriever reading any such descriptor sees.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Reciter");
        launch();
        // Picks row 0's group-6 entry. The dialog that follows arrives from background work, hence
        // the await.
        choose(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Sourate 1", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Reciter", text(info.getWindow().getDecorView(), R.id.artist_text));
        // No album was registered, so the album field is hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void restoresAWaitForTrackInfoWhileThePlaylistIsStillLoading() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running when the screen turns
        launch();
        choose(0, 6);
        Bundle state = new Bundle();
        // The state is saved while the lookup is still held by the empty executor, and the
        // recreated screen receives it through setup(state).
        screen.saveInstanceState(state).pause().stop().destroy();
        // The executor is restored so that work started by the recreated screen actually runs.
        ShadowPausedAsyncTask.reset();
        // The manager's preferences report LOADING, so the recreated screen sees the playlist as
        // still loading.
        app.getSharedPreferences("fr.norvivan.reciteurs1.Audio28622.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        screen = Robolectric.buildActivity(Audio28622.class, a.getIntent()).setup(state);
        a = screen.get();
        a.showDialog(3); // the restore of the managed wait dialog, which Robolectric's own dialog record leaves out
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Sourate 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    private void writeSettings(int mode) {
        // Sets the app-op that governs writing system settings: MODE_ERRORED refuses it and
        // MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Presses the positive button of the newest dialog, then drains the looper so its handler
     * takes effect.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Uri sound(int type) {
        // Null until a sound of that type has been stored, which is what the awaits below poll
        // for.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarmSound() throws Exception {
        launch();
        // The grant chain runs in this order. With settings writes refused, confirming leads to
        // the system's manage-write-settings screen. Its result, with writes now allowed and the
        // storage rationale set to show, brings a second confirmation and then the storage
        // request. Only the granted answer lets the ringtone be set.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, 1);
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> sound(RingtoneManager.TYPE_RINGTONE) != null);
        // With both grants in place, the row's group-2 and group-3 entries need no further dialog.
        choose(0, 2);
        await(() -> sound(RingtoneManager.TYPE_NOTIFICATION) != null);
        choose(0, 3);
        await(() -> sound(RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesATrack() throws Exception {
        launch();
        choose(1, 4);
        assertEquals("Listening to Sourate 2", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepsThePlaylistItsModesAndTheTrackAcrossARestart() throws Exception {
        launch();
        // Shuffle is turned on and repeat moved one step to ONE_TRACK, and row 1 is played. All of
        // this must come back after the screen is destroyed and launched again.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        row(1).performClick();
        run();
        Playlist playing = service().getPlaylist();
        screen.pause().stop().destroy();
        launch();
        // The relaunched screen shows the very item objects of the service's playlist, not copies.
        assertSame(playing.getItem(0), ((AudioListAdapter) list().getAdapter()).getItem(0));
        assertEquals("Playing", text(row(1), R.id.row_state));
        assertEquals("Sourate 2", view(R.id.track_title).getText().toString());
        // A ContextMenuBuilder serves as a plain menu, so the check marks set in
        // onPrepareOptionsMenu can be read.
        Menu menu = new ContextMenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void downloadsPlaysCancelsDeletesAndResetsPosition() throws Exception {
        // Row 0 downloads at once. Row 1's body is held by the gate, so it can be cancelled while
        // it downloads.
        remoteTracks("file /a.mp3", "file /gated/b.mp3");
        String file = web("/a.mp3"), gated = web("/gated/b.mp3");
        // a download whose file has gone is no longer counted once the screen has both services
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(gated, true);
        // The recorded path names a file that is not on disk.
        map.setPath(gated, "gone.mp3");
        // The map is installed as the cache before launch, so the services start from this record.
        AudioCacheService.putCache("audio_cache.dat", map);
        launch();
        AudioCacheService acs = cache.get();
        await(() -> !acs.isItemCached(gated));
        choose(0, 12);
        await(() -> acs.isItemCached(file));
        choose(0, 19);
        // The path is read inside the condition, so the check covers both the cache record and the
        // file on disk.
        await(() -> !acs.isItemCached(file) && !new File(acs.getItemPath(file)).exists());
        choose(1, 12);
        choose(1, 13);
        // The group-13 entry comes while the gated body is still held, and the record must reach
        // CANCELLED.
        await(() -> acs.getItem(gated).state == CacheItem.CacheState.CANCELLED);
        // Releases the held response now that the cancel has been recorded.
        gate.countDown();
        // A 5000 ms resume point on a row that is not playing is cleared to 0 by the group-18
        // entry.
        acs.setPosition(gated, 5000);
        choose(1, 18);
        assertEquals(0, acs.getItem(gated).position);
        choose(0, 11);
        await(() -> "A".equals(playing()));
        // The downloaded track must play from the cache rather than stream from the server.
        assertTrue(acs.isItemCached(file) && !service().isStreaming());
        // On the playing row, the same group-18 entry moves playback from 30000 ms back to under
        // 1000 ms.
        service().seekTo(30000);
        choose(0, 18);
        idle();
        assertTrue(service().getCurrentPosition() < 1000);
    }

    @Test
    public void trackInfoOfALiveStreamAndOfAFileThatCannotBeRead() throws Exception {
        // Row 0 is a live stream whose status comes from the server's '/7.html'. Row 1 gets a 404,
        // so its tags cannot be read.
        remoteTracks("stream /;stream", "file /missing.mp3");
        launch();
        choose(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String eol = System.lineSeparator();
        // The title joins the track title A, a blank line, and the song title from the status
        // page.
        assertEquals("A" + eol + eol + "Al-Fatiha", text(info, R.id.title_text));
        // The status body's numbers show up as listeners 5 of 8, peak 9, max 50 and a bitrate of
        // 64, and its 1 as Online.
        assertEquals(String.join(eol, "Online", "Listeners: 5 of 8", "Peak listeners: 9", "Max listeners: 50", "Bitrate: 64 kbps"),
                text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        choose(1, 6);
        // The unreadable file produces a toast naming its title B instead of a dialog.
        await(() -> "Unable to get track info: B".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusesSoundsOfLiveStreamsWithoutStorageOrWithoutTheGrant() throws Exception {
        remoteTracks("stream /;stream", "file /a.mp3");
        launch();
        run();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even with storage granted, a live stream is refused as an alarm sound, and the toast
        // names the sound type.
        choose(0, 3);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the file track is refused too.
        choose(1, 2);
        assertEquals("No external storage: unable to set notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Storage is denied and the request is answered with PERMISSION_DENIED; afterwards no
        // service start is pending, so no sound job was started.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void leavesAnotherPlaylistPlayingUntilARowIsTapped() throws Exception {
        // A one-track playlist under a different path, started through the service's play action
        // at index 0, stands in for playback left running by another screen.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio28634/other";
        String[] track = {"audio28634_1.wav"};
        Playlist other = builder.addTracks(track, track, track, new String[] {"asset"}).build();
        service().setPlaylist(other);
        player.withIntent(new Intent(service().getPlayAction()).putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", 0)).startCommand(0, 1);
        launch();
        // Next leaves the other playlist and its track untouched while this screen has not taken
        // over.
        click(R.id.next);
        assertSame(other, service().getPlaylist());
        assertEquals("audio28634_1.wav", playing());
        assertEquals(a.getString(R.string.no_track), view(R.id.track_title).getText().toString());
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
        // Tapping a row swaps this screen's playlist into the service and plays that row.
        row(0).performClick();
        run();
        assertEquals("Sourate 1", playing());
        assertEquals("Sourate 1", view(R.id.track_title).getText().toString());
    }
}
