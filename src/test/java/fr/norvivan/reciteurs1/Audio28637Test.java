/*
 * Drives the Audio28637 screen under Robolectric against live service instances and checks both
 * the service state and the views after each step. setUp clears static state, creates the
 * AudioService and AudioCacheService controllers and registers their binders before any test calls
 * launch. Later start requests go through runServices, which drains the application's
 * started-service queue into matching controllers and then idles and lays out the list. await
 * repeats that drain while it polls for background work. Every test must call launch, because
 * tearDown reads the activity field.
 */
package fr.norvivan.reciteurs1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import fr.norvivan.reciteurs1.CacheItem.CacheState;
import java.io.File;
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

/** The Audio28637 screen's jobs, from the launched screen bound to a real AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio28637Test {

    /**
     * The Robolectric application; its shadow records the started services, the binder
     * registrations and the unbound connections that the helpers and tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers for any other service class the screen starts, keyed by class name, built on
     * first start by runServices and destroyed in tearDown.
     */
    private final Map<String, ServiceController<?>> helpers = new HashMap<>();
    /**
     * FilterComparison compares intents with filterEquals, so extras are ignored and a start of a
     * bound intent matches whatever its payload.
     */
    private final Set<Intent.FilterComparison> bindings = new HashSet<>();
    /**
     * Holds the test server's "/gated" responses after their first half; tearDown counts it down
     * so a blocked handler can finish before the server stops.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio28637> controller;
    private Audio28637 activity;
    private HttpServer server;

    @Before
    public void setUp() {
        // Code that checks the external storage state finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These statics live on across tests in the same JVM, so each test starts with no
        // playlists, no cache map and no current playlist.
        AudioService.playlists.clear();
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio28637_PlaylistManager.setCurrentPlaylist(null);
        // Every media source reports a duration of 100000 ms and no preparation delay, which is
        // why the seek bar's maximum is 100000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // Both services are created before launch so bind can take their binders from live
        // instances.
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Registered before the activity exists, so its bindService calls in onCreate or onStart
        // already find these binders.
        bind(new Intent("fr.norvivan.reciteurs1.audio.action.START", null, app, AudioService.class), player.get());
        bind(new Intent("fr.norvivan.reciteurs1.AudioCache.action.START", null, app, AudioCacheService.class), cache.get());
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: every receiver goes
        if (!activity.isDestroyed()) {
            // Runs the normal teardown callbacks only when the test has not destroyed the screen
            // itself.
            controller.pause().stop().destroy();
        }
        player.destroy();
        cache.destroy();
        // Services are destroyed after the screen, so the screen is never left bound to a dead
        // service.
        helpers.values().forEach(ServiceController::destroy);
        gate.countDown();
        if (server != null) {
            // A delay of 0 stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Hands the screen the service's binder; Robolectric lists the binding among the started services: not run. */
    private void bind(Intent intent, Service service) {
        // Recorded so nextStarted can drop later starts of this same intent.
        bindings.add(new Intent.FilterComparison(intent));
        // A bindService call with an equal intent is handed this binder and component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio28637.class);
        // setup runs create, start, postCreate, resume and makes the window visible.
        controller = Robolectric.buildActivity(Audio28637.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // Runs everything posted to the main thread, such as service connection callbacks and
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = rows();
        // RecyclerView creates child views only in layout. A 480 by 800 list holds every row of
        // these short lists, so getChildAt(i) matches adapter position i.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Starts the services the app asked for, as the system would, and delivers their broadcasts. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // Each start command may queue further starts, and the loop handles those in the same call
        // until the queue is empty.
        for (Intent intent; (intent = nextStarted()) != null; ) {
            String name = intent.getComponent().getClassName();
            // Starts of AudioService or AudioCacheService go to the instances the screen is bound
            // to, so commands and binder calls reach the same state.
            ServiceController<?> c = name.equals(AudioService.class.getName()) ? player
                    : name.equals(AudioCacheService.class.getName()) ? cache : helpers.get(name);
            if (c == null) {
                // The first start of any other class builds its controller with that intent; later
                // starts reuse it.
                helpers.put(name, c = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            }
            // Flags 0 and start id 1 for every command.
            c.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Recursion skips any number of starts of bound intents; the first other intent, or null,
        // ends it.
        return intent != null && bindings.contains(new Intent.FilterComparison(intent)) ? nextStarted() : intent;
    }

    private void await(BooleanSupplier condition) throws Exception {
        // At most 2400 rounds of 25 ms, about 60 s. Each round also runs services and idles, so
        // background work that posts back to the main thread can move on.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(25);
            runServices();
        }
        // The final check makes a timeout fail instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String row(int index) {
        View row = rows().getChildAt(index);
        // Gives "title|state", for example "Lecture 2|Playing", or "Lecture 1|" when the state
        // text is empty.
        return ((TextView) row.findViewById(R.id.row_title)).getText() + "|" + ((TextView) row.findViewById(R.id.row_state)).getText();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        runServices();
    }

    private boolean menu(int id) throws Exception {
        // The item carries only the id, so this checks only dispatch by id; the result tells
        // whether the screen handled it.
        boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
        return handled;
    }

    /** Long-presses the row and picks the item of the group from its context menu. */
    private void choose(int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The view's createContextMenu fills the menu through the screen's onCreateContextMenu.
        rows().getChildAt(row).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last item of the group. With no match the item stays null and the next
            // assertion gets null.
            item = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : item;
        }
        // Nothing runs here; callers run services or await afterwards.
        assertTrue(activity.onContextItemSelected(item));
    }

    private boolean playing(String title) {
        // The service and the screen must agree: playing, the same title in the service and the
        // title view, play hidden and pause shown.
        return player.get().isPlaying() && title.equals(player.get().getNowPlayingText()) && title.equals(text(R.id.track_title))
                && activity.findViewById(R.id.play).getVisibility() == View.GONE
                && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
    }

    private Intent shared() {
        // Pops the next activity start and requires it to be a send intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void showsTheTrackListSyncsItsCacheStatesAndPlaysATappedRow() throws Exception {
        // a download whose file is gone: the sync run once both services are connected clears it
        AudioCacheMap stale = new AudioCacheMap(null);
        // Marks a download whose path points to a file that does not exist.
        stale.setPath("audio28637_2.wav", "/gone.mp3");
        stale.setDownloaded("audio28637_2.wav", true);
        AudioCacheService.putCache("audio_cache.dat", stale);
        launch();
        assertEquals(2, rows().getChildCount());
        // The check runs in the background once both services are connected, so the test polls for
        // it.
        await(() -> !stale.isCached("audio28637_2.wav"));
        assertEquals("Lecture 1|", row(0));
        assertEquals("Lecture 2|", row(1));
        assertEquals("No track", text(R.id.track_title));

        // Tapping a row asks the player for that track; runServices delivers the start.
        rows().getChildAt(1).performClick();
        runServices();
        assertTrue(playing("Lecture 2"));
        assertEquals("Lecture 2|Playing", row(1));
    }

    @Test
    public void playsPausesAndGoesToThePreviousAndNextTrack() throws Exception {
        launch();
        click(R.id.play);
        assertTrue(playing("Lecture 1"));
        click(R.id.next);
        assertTrue(playing("Lecture 2"));
        click(R.id.pause);
        // After a pause the play button is shown again and the row reads "Paused".
        assertTrue(player.get().isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals("Lecture 2|Paused", row(1));
        click(R.id.play);
        assertTrue(playing("Lecture 2"));
        click(R.id.prev);
        assertTrue(playing("Lecture 1"));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenus() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        String toasts = "";
        // From OFF, three presses go to ONE_TRACK, then ALL_TRACKS, then back to OFF, each with
        // its own toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts += ShadowToast.getTextOfLatestToast() + " " + player.get().getRepeatMode() + ", ";
        }
        assertEquals("Repeating the current track ONE_TRACK, Repeating all tracks ALL_TRACKS, Repeat is off OFF, ", toasts);

        assertTrue(menu(R.id.repeat_mode_all));
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        // A fresh options menu, prepared by the screen, shows which mode items it marks checked.
        Menu options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked() && options.findItem(R.id.shuffle_mode_on).isChecked());
        assertNull(options.findItem(R.id.refresh)); // the tracks hold no link to expand
    }

    @Test
    public void seeksAndStops() throws Exception {
        launch();
        click(R.id.play);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(100000, bar.getMax());
        // fromUser true acts as a user drag to 61000 ms, shown as "1:01" (61 s).
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        idle();
        // Allows 500 ms of drift, since the shadow player clock may have moved.
        assertEquals(61000, player.get().getCurrentPosition(), 500);
        assertEquals("1:01", text(R.id.time_current));
        assertTrue(menu(R.id.stop));
        assertTrue(player.get().isStopped() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() throws Exception {
        launch();
        // Before anything plays, sharing names the first track.
        menu(R.id.share);
        assertEquals("Listening to Lecture 1", shared().getStringExtra(Intent.EXTRA_TEXT));
        rows().getChildAt(1).performClick();
        runServices();
        menu(R.id.share);
        assertEquals("Listening to Lecture 2", shared().getStringExtra(Intent.EXTRA_TEXT));
        // The share item on row 0 names that row, not the track that is playing.
        choose(0, 4);
        assertEquals("Listening to Lecture 1", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        launch();
        // Kept to compare identity once the adapter gets the expanded list.
        AudioItem before = ((AudioListAdapter) rows().getAdapter()).getItem(0);
        assertTrue(menu(R.id.refresh));
        // the manager's PLAYLIST_EXPANDED hands the screen the new list
        await(() -> ((AudioListAdapter) rows().getAdapter()).getItem(0) != before);
        Playlist expanded = Audio28637_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio28637/playlist_266803_266178_28637", expanded.id);
        assertSame(expanded.getItem(0), ((AudioListAdapter) rows().getAdapter()).getItem(0));
        assertEquals("Lecture 1|", row(0));
        // The expanded list is also written to the app's files, in the background.
        await(() -> app.getFileStreamPath("Audio28637_playlist.json").exists());
    }

    @Test
    public void restoresAWaitForTrackInfoWhileThePlaylistIsStillLoading() throws Exception {
        // An executor that drops every task, so no AsyncTask runs while the first screen is shown.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running when the screen turns
        launch();
        choose(0, 6);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // Tasks of the recreated screen run normally again.
        ShadowPausedAsyncTask.reset();
        // The restored screen reads this status from preferences and finds the playlist still
        // loading.
        app.getSharedPreferences("fr.norvivan.reciteurs1.Audio28637.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        // setup(state) passes the saved bundle into creation and restore.
        controller = Robolectric.buildActivity(Audio28637.class, activity.getIntent()).setup(state);
        activity = controller.get();
        activity.showDialog(3); // the restore of the managed wait dialog, which Robolectric's own dialog record leaves out
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Lecture 1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void showsTheTrackInfoOfABundledTrack() throws Exception {
        // Every data source set from a file descriptor maps to "asset", so the metadata registered
        // below is found for a bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        launch();
        choose(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Lecture 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Reciter", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // No album metadata was registered, so the album view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("Lecture 1, bundled track", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsARingtoneNotificationOrAlarmSoundAfterThePermissionDialogs() throws Exception {
        launch();
        // Clears the starts made by launch, so nextStarted later returns only the ringtone
        // requests.
        shadowOf(app).clearStartedServices();
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // The write-settings app op is denied, so the screen sends the user to the settings page
        // first.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result comes in, so the screen moves on to the storage
        // permission request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        String sounds = "";
        for (int group : new int[] {0, 1, 3}) {
            // Group 0 reads the request already made on row 0; groups 1 and 3 choose again on row
            // 1.
            if (group != 0) {
                choose(1, group);
            }
            // The starts are read without running, so the test only checks the track and type each
            // carries.
            Intent set = nextStarted();
            AudioItem item = set.getParcelableExtra("fr.norvivan.reciteurs1.SetRingtoneService.AUDIO_ITEM");
            sounds += item.uri + " " + set.getIntExtra("fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_TYPE", 0) + ", ";
        }
        assertEquals("audio28637_1.wav 2, audio28637_2.wav 1, audio28637_2.wav 4, ", sounds);
    }

    @Test
    public void downloadsAndPlaysDownloadsCancelsDeletesAndResetsThePosition() throws Exception {
        // "/gated..." sends half of the file, then waits for the gate
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 2000 bytes but sends only the first 1000 at once.
            exchange.sendResponseHeaders(200, 2000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            try {
                // Other paths wait 0 s and send the rest at once; "/gated" waits up to 60 s for
                // the latch.
                gate.await(exchange.getRequestURI().getPath().startsWith("/gated") ? 60 : 0, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (Exception e) {
                // the download was cancelled
            }
            exchange.close();
        });
        server.start();
        String web = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The third file is gated, so its download stays in progress until it is cancelled.
        String[] files = {web + "a.mp3", web + "b.mp3", web + "gated/c.mp3"}, titles = {"A", "B", "C"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio28637/playlist_266803_266178_28637";
        builder.addTracks(files, titles, titles, new String[] {"file", "file", "file"});
        // Written to the app's files as "web.json", which the load intent names.
        new Playlist.PlaylistLoader(builder.build()).write(app, "web.json");
        launch();
        // the playlist manager loads a list of web files
        ServiceController<Audio28637_PlaylistManager> manager = Robolectric.buildService(Audio28637_PlaylistManager.class).create();
        helpers.put(Audio28637_PlaylistManager.class.getName(), manager);
        // Handled in the test thread; runServices then delivers the starts and broadcasts it leads
        // to.
        manager.get().onHandleIntent(Audio28637_PlaylistManager.createLoadIntent(app, "web.json"));
        runServices();
        assertEquals("A|", row(0));
        AudioCacheService acs = cache.get();

        choose(0, 12);
        // Choosing group 12 on row 0 leads to a finished cache entry for the first file.
        await(() -> acs.isItemCached(files[0]));
        choose(1, 11);
        await(() -> player.get().isPlaying());
        assertTrue(playing("B") && acs.isItemCached(files[1]));
        String local = AudioCacheService.getLocalPath(acs.getItemPath(files[1]));
        // The player reads the downloaded local file, not the web address.
        assertEquals(DataSource.toDataSource(local), shadowOf(player.get().player).getDataSource());

        player.get().seekTo(30000);
        // Sets both the player position and the cached position to 30000 ms, so group 18 on row 1
        // must reset both to 0.
        acs.setPosition(files[1], 30000);
        choose(1, 18);
        idle();
        assertEquals(0, player.get().getCurrentPosition(), 500);
        assertEquals(0, acs.getItem(files[1]).position);

        String path = AudioCacheService.getLocalPath(acs.getItemPath(files[0]));
        choose(0, 19);
        // Both the cache entry and the file on disk must be gone.
        await(() -> !acs.isItemCached(files[0]) && !new File(path).exists());

        choose(2, 12);
        // The gated response keeps this download running until group 13 cancels it.
        await(() -> acs.getItem(files[2]).state == CacheState.DOWNLOADING);
        choose(2, 13);
        await(() -> acs.getItem(files[2]).state == CacheState.CANCELLED);
        assertFalse(acs.isItemCached(files[2]));
    }

    @Test
    public void keepsThePlaylistModesAndPositionAcrossARestart() throws Exception {
        launch();
        // Changes the modes, the track and the position before the restart.
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        rows().getChildAt(1).performClick();
        runServices();
        player.get().seekTo(42000);
        idle();
        controller.pause().stop();
        // Stopping unbinds both service connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size()); // the player and the cache
        controller.destroy();
        // The relaunch binds to the same player instance, which still holds the track, position
        // and modes.
        launch();
        assertTrue(playing("Lecture 2"));
        assertEquals(42000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 500);
        Menu options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked() && options.findItem(R.id.shuffle_mode_on).isChecked());

        // a new process: a new player gets the list with the saved modes
        controller.pause().stop().destroy();
        // A new player instance replaces the binder registered for the start intent.
        player.destroy();
        player = Robolectric.buildService(AudioService.class).create();
        bind(new Intent("fr.norvivan.reciteurs1.audio.action.START", null, app, AudioService.class), player.get());
        launch();
        // The new player has not been set by the test, so these modes come from what was saved.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
    }
}
