/*
 * Robolectric tests for the Audio28634 screen, run against real AudioService and AudioCacheService
 * objects that binds reach through registered intents. setUp resets static playlist and cache
 * state and prepares both services. launch() builds the activity, and run() then plays the part of
 * the system by starting the requested services and draining the main looper. Tests that need
 * remote tracks call serve() before launch(); it starts a local HTTP server and gives the service
 * a playlist of its URLs under this screen's ID. tearDown destroys the screen, then the services,
 * opens the gate, stops the server and clears the statics.
 */
package fr.norvivan.reciteurs1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import fr.norvivan.reciteurs1.AudioService.PlaybackState;
import fr.norvivan.reciteurs1.CacheItem.CacheState;
import fr.norvivan.reciteurs1.Playlist.RepeatMode;
import fr.norvivan.reciteurs1.Playlist.ShuffleMode;
import java.io.File;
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

/** The Audio28634 screen's jobs, through the launched screen bound to real AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio28634Test {

    /**
     * This screen's playlist path. A service playlist built with it is adopted by the screen as
     * its own.
     */
    private static final String ID = "Audio28634/playlist_266803_266178_28634";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so repeated start requests reuse one controller and tearDown destroys
     * each one once.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Holds back the second half of '/gated' bodies. tearDown counts it down before stopping the
     * server so that no handler stays blocked.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio28634> controller;
    private Audio28634 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        AudioService.playlists.clear();
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio28634_PlaylistManager.setCurrentPlaylist(null);
        // Every source reports 60000 ms, so a 30000 ms seek lands mid-track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binds must use these exact intents, action plus component, to reach the prepared
        // services.
        audio = service(AudioService.class, new Intent("fr.norvivan.reciteurs1.audio.action.START", null, app, AudioService.class));
        cache = service(AudioCacheService.class, new Intent("fr.norvivan.reciteurs1.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        services.values().forEach(ServiceController::destroy);
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
        AudioService.playlists.clear();
        AudioCacheService.putCache("audio_cache.dat", null);
        // Cleared after the test as well as before, since these statics outlive the test instance.
        Audio28634_PlaylistManager.setCurrentPlaylist(null);
    }

    /** A created service that a bind with this intent reaches. */
    private <S extends Service> S service(Class<S> type, Intent bind) {
        ServiceController<S> c = Robolectric.buildService(type).create();
        services.put(type.getName(), c);
        // onBind receives the same intent the screen will bind with. The binder it returns is
        // registered against that intent and its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), c.get().onBind(bind));
        return c.get();
    }

    private void launch() {
        // The activity is launched with a bare ACTION_MAIN intent. run() then delivers the service
        // starts requested during setup.
        controller = Robolectric.buildActivity(Audio28634.class, new Intent(Intent.ACTION_MAIN)).setup();
        screen = controller.get();
        run();
    }

    /** Starts the services the app asked for, as the system would, and delivers what they post. */
    @SuppressWarnings("unchecked")
    private void run() {
        // Idles first, so that posts made before the call, which may request services, are handled
        // before the start queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            try {
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
                }
            } catch (ClassNotFoundException e) {
                // A start request for a class that cannot be loaded fails the test instead of
                // being skipped.
                throw new AssertionError(e);
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Runs once before the first check, then polls up to 2400 rounds of 25 ms sleep plus
        // run(), about 60 seconds, before the final assert.
        run();
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(25);
            run();
        }
        assertTrue(condition.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Exact 320x480 specs and layout give the list room for its rows, so
        // findViewHolderForAdapterPosition finds a bound holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    /** Picks the row's context menu entry of the group; false when the menu has none. */
    private boolean select(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Only the first item of the group is selected. run() follows so that any service
                // it starts is delivered before returning.
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return true;
            }
        }
        // Returning false lets a test assert that an entry is missing, as for the ringtone on a
        // device without a phone.
        return false;
    }

    private void seek(int ms) {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true makes the change count as a user drag, which is what moves the player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        run();
    }

    private String shared() {
        // Consumes the next started activity, so each share is read once. It must be a SEND intent
        // before its text is returned.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String listening(String what) {
        return app.getString(R.string.listening_to, what);
    }

    private String url(String path) {
        // Built on the server's bound port, so it works only after serve() has started the server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void showsTheTracksAndPlaysATappedRow() {
        launch();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Récitation 2", text(row(1), R.id.row_title));
        row(1).performClick();
        run();
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals("Récitation 2", audio.getCurrentItem().title);
        assertEquals("Récitation 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPausePreviousNextSeekResetAndStop() {
        launch();
        click(R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Récitation 2", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Récitation 1", audio.getCurrentItem().title);
        // A 30000 ms seek shows 0:30. The group-18 entry on the playing row then brings the
        // position back under 1000 ms.
        seek(30000);
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertTrue(select(0, 18));
        assertTrue(audio.getCurrentPosition() < 1000);
        // the context menu's pause and stop act on the playing row
        assertTrue(select(0, 16));
        assertEquals(PlaybackState.Paused, audio.getState());
        assertTrue(select(0, 17));
        assertEquals(PlaybackState.Stopped, audio.getState());
        // Playback starts again so the options menu's stop has something to end, after which the
        // title reads empty.
        click(R.id.play);
        option(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenus() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        // The toast strings are looked up by resource name, in step with the repeat cycle
        // ONE_TRACK, ALL_TRACKS, OFF.
        String[] toasts = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(app.getResources().getIdentifier(toasts[i], "string", app.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        Menu menu = menu();
        // Both choices made through the menu show as checked when the menu is built and prepared
        // again.
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    private Menu menu() {
        // A fresh MenuBuilder receives the options menu; onPrepareOptionsMenu sets the check marks
        // the tests read.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() {
        launch();
        option(R.id.share);
        assertEquals(listening("Récitation 1"), shared());
        row(1).performClick();
        run();
        option(R.id.share);
        assertEquals(listening("Récitation 2"), shared());
        // Shares row 0 even though row 1 is playing.
        assertTrue(select(0, 4));
        assertEquals(listening("Récitation 1"), shared());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        launch();
        // Item identity before refresh, so the await can tell when the service holds new item
        // objects.
        AudioItem before = audio.getPlaylist().getItem(0);
        option(R.id.refresh);
        // Waits for the manager to hold a two-track playlist and for the service's first item to
        // be a new object.
        await(() -> Audio28634_PlaylistManager.getCurrentPlaylist() != null
                && Audio28634_PlaylistManager.getCurrentPlaylist().size() == 2 && audio.getPlaylist().getItem(0) != before);
        assertSame(Audio28634_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
        assertSame(audio.getPlaylist().getItem(1), ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1));
    }

    @Test
    public void showsATracksInfoFromItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        launch();
        assertTrue(select(1, 6));
        // The dialog must be showing, not just created.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Récitation 2", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Reciter", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        // The retriever gives no description, so this text comes from the track entry itself.
        assertEquals("Récitation 2, bundled track", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void restoresAWaitForTrackInfoWhileThePlaylistIsStillLoading() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running when the screen turns
        launch();
        assertTrue(select(1, 6));
        Bundle state = new Bundle();
        // The state is saved while the lookup is still held by the empty executor, then the screen
        // is torn down.
        controller.saveInstanceState(state).pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
        app.getSharedPreferences("fr.norvivan.reciteurs1.Audio28634.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller = Robolectric.buildActivity(Audio28634.class, new Intent(Intent.ACTION_MAIN)).setup(state);
        screen = controller.get();
        screen.showDialog(3); // the restore of the managed wait dialog, which Robolectric's own dialog record leaves out
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Récitation 2", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    private void canWriteSettings(boolean allowed) {
        // Uses the op's string name to set whether writing system settings is allowed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void showsALiveStreamsStatusAndSetsNoSoundFromIt() throws Exception {
        // One stream track at '/;stream.mp3'; the same server answers its status page at
        // '/7.html'.
        serve("stream", "/;stream.mp3");
        launch();
        assertTrue(select(0, 6));
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String crlf = System.getProperty("line.separator");
        // The title is the track's path-title, a blank line, then 'Sura' from the status body.
        assertEquals("/;stream.mp3" + crlf + crlf + "Sura", text(info, R.id.title_text));
        // The status body's 12 and 20 fill the current-listeners line after the online line.
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online) + crlf
                + app.getString(R.string.metadata_current_listeners, 12, 20)));
        // With writes and storage both granted, the refusal below can only come from the track
        // being a live stream.
        canWriteSettings(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        assertTrue(select(0, 3));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundsAfterThePermissions() throws Exception {
        // Settings writes are refused from the start, so the first sound request shows a
        // permission dialog.
        canWriteSettings(false);
        launch();
        assertTrue(select(0, 1));
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // Confirming the dialog opens the system's manage-write-settings screen for a result.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        canWriteSettings(true);
        // With writes now allowed, the activity result goes straight to a permission request with
        // code 1, with no rationale dialog in between.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Granting the permissions and answering with 0 (PERMISSION_GRANTED) lets the ringtone be
        // set.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {0});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        // with the permissions granted, notification and alarm sounds are set at once
        assertTrue(select(1, 2) && select(1, 3));
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        // without shared storage nothing is set
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, even a permitted alarm sound is refused, and the toast names the
        // sound type.
        assertTrue(select(1, 3));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // a device without a phone offers no ringtone
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setPhoneType(0);
        assertFalse(select(0, 1));
    }

    /** The service holds the screen's playlist made of files served on 127.0.0.1; the screen adopts it. */
    private void serve(String type, String... paths) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Status page whose comma-separated numbers and trailing title the info dialog shows.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,30,100,20,128,Sura</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 2000 bytes but sends only 1000 at first, so every download has a second
            // half still to come.
            exchange.sendResponseHeaders(200, 2000);
            exchange.getResponseBody().write(new byte[1000]);
            // The flush pushes the first half to the client, so the download is under way while
            // the handler waits.
            exchange.getResponseBody().flush();
            try {
                // Ungated paths wait zero seconds and finish at once. '/gated' paths stay
                // mid-download until the gate opens or 60 seconds pass.
                gate.await(exchange.getRequestURI().getPath().startsWith("/gated") ? 60 : 0, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[1000]);
            } catch (Exception e) {
                // the download was cancelled
            }
            exchange.close();
        });
        server.start();
        String[] files = new String[paths.length], types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = url(paths[i]);
            types[i] = type;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = ID;
        // The paths serve as both title arguments, so '/b.mp3' is also a track title.
        audio.setPlaylist(builder.addTracks(files, paths, paths, types).build());
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesDownloads() throws Exception {
        serve("file", "/a.mp3", "/b.mp3", "/gated/c.mp3");
        launch();
        assertTrue(select(0, 12));
        // Picking row 0's group-12 entry must end with its URL in the cache.
        await(() -> cache.isItemCached(url("/a.mp3")));
        assertTrue(select(1, 11));
        await(() -> audio.getState() == PlaybackState.Playing);
        // The group-11 entry on row 1 plays from a completed download, not from a stream.
        assertTrue(cache.isItemCached(url("/b.mp3")) && !audio.isStreaming());
        assertEquals("/b.mp3", audio.getCurrentItem().title);
        assertTrue(select(2, 12));
        // Waits for DOWNLOADING, so the cancel hits a transfer held open by the gate.
        await(() -> cache.getItem(url("/gated/c.mp3")).state == CacheState.DOWNLOADING);
        assertTrue(select(2, 13));
        await(() -> cache.getItem(url("/gated/c.mp3")).state == CacheState.CANCELLED);
        // The path is read while the record still exists, so the later check can confirm the file
        // itself is gone.
        String path = cache.getItemPath(url("/a.mp3"));
        assertTrue(select(0, 19));
        await(() -> !cache.isItemCached(url("/a.mp3")) && !new File(path).exists());
    }

    @Test
    public void resetsTheResumePositionOfATrackNotPlaying() throws Exception {
        serve("file", "/a.mp3", "/b.mp3");
        // The cache file is chosen before any record is written into it.
        cache.setCurrentFile("audio_cache.dat");
        cache.setPosition(url("/b.mp3"), 5000);
        launch();
        assertTrue(select(1, 18));
        assertEquals(0, cache.getItem(url("/b.mp3")).position);
    }

    @Test
    public void keepsThePlaylistModesAndPositionAcrossARestart() {
        launch();
        option(R.id.repeat_mode_all);
        row(1).performClick();
        run();
        seek(30000);
        click(R.id.pause);
        controller.pause().stop().destroy();
        // Destroying the screen must unbind both services.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        launch();
        // The paused state, the title and the 0:30 position come back from the service on
        // relaunch.
        assertEquals(app.getString(R.string.status_paused), text(row(1), R.id.row_state));
        assertEquals("Récitation 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void theCacheRecordsAreMendedOnceBothServicesAreBound() throws Exception {
        cache.setCurrentFile("audio_cache.dat");
        String gone = "audio28634_1.wav", kept = "audio28634_2.wav";
        // gone is recorded as downloaded but has no file on disk. kept gets a real empty file at
        // its cache path.
        cache.setItemStatus(gone, CacheState.DOWNLOADED);
        cache.setItemDownloaded(gone, true);
        cache.setItemStatus(kept, CacheState.DOWNLOADED);
        // createPath gives the location the cache would use; its parent folders are made before
        // the file is created.
        File file = new File(AudioCacheService.getCache("audio_cache.dat").createPath(kept));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AudioCacheService.getCache("audio_cache.dat").setPath(kept, file.getPath());
        launch();
        // Once both services are bound, the records must agree with the disk: gone is no longer
        // cached and kept still is.
        await(() -> !cache.isItemCached(gone) && cache.isItemCached(kept));
    }
}
