/*
 * Drives the Audio71094 screen under Robolectric, with AudioService and AudioCacheService created
 * and bound by hand. Each test checks what the rows, buttons, menus, dialogs and the services show
 * after a user action. setUp creates the services before any launch, so every bind the screen
 * makes is answered by these instances. await then replays any started-service intents into the
 * same controllers and idles the main looper, which is how work the screen hands off reaches the
 * services. The static playlists and cache slot survive between tests in the JVM, so both are
 * reset before and after each test. Download tests add a local HttpServer whose /slow paths block
 * on gate until tearDown.
 */
package fr.norvivan.reciteurs1;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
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

/** The jobs of the Audio71094 screen, launched by its launcher intent with the real services bound and run. */
@RunWith(RobolectricTestRunner.class)
public class Audio71094Test {

    /**
     * Path given to playlists built by served, so the service holds a playlist carrying the
     * screen's own path.
     */
    private static final String ID = "Audio71094/playlist_266803_266178_71094";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service controllers keyed by class name, so bind and await reuse one instance per class; the
     * START and PLAY bindings of AudioService share the single controller made for it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Stays shut during a test, so /slow responses stall after 1000 bytes; tearDown counts it down
     * so blocked handlers can finish.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<Audio71094> controller;
    private Audio71094 screen;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets the static registries left by earlier tests, so each test starts from what the
        // services build themselves.
        AudioService.playlists.clear();
        AudioCacheService.putCache("audio_cache.dat", null);
        // Every media source reports a 60000 ms duration with no preparation delay; this is the
        // seek bar maximum the seek test expects.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = (AudioService) bind("fr.norvivan.reciteurs1.audio.action.START", AudioService.class);
        // A second binding for another action of the same service: service() returns the existing
        // controller, so both intents are answered by the same instance as player.
        bind("fr.norvivan.reciteurs1.audio.action.PLAY", AudioService.class);
        cache = (AudioCacheService) bind("fr.norvivan.reciteurs1.AudioCache.action.START", AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the static registries outlive the test
        close();
        // Services are destroyed only after close(), so the screen unbinds before its services go
        // away.
        services.values().forEach(ServiceController::destroy);
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
        AudioService.playlists.clear();
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** The screen binds the real service for this action. */
    private Service bind(String action, Class<? extends Service> type) {
        // Calls onBind itself and registers the binder for this exact intent. When the screen
        // binds with an equal intent (same action and component), Robolectric connects it to this
        // instance. An intent with another action would get no binder from here.
        ComponentName component = new ComponentName(app, type);
        Intent intent = new Intent(action).setComponent(component);
        Service service = service(intent).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        return service;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) {
        // The first intent for a class builds the service and runs onCreate; later intents get
        // that controller whatever their action. A class name that cannot be loaded fails the test
        // through IllegalStateException.
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs the services started, as the system would, and delivers their replies until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 2400 rounds with a 25 ms sleep, about a minute, before failing. Each round drains
        // started-service intents into onStartCommand, idles the main looper so posted work and
        // local broadcasts run, then checks the condition. A condition of () -> true therefore
        // runs exactly one round.
        for (int i = 0; i < 2400; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Every command is delivered with flags 0 and start id 1.
                service(intent).withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep gives background threads, such as downloads and the HTTP server, time to
            // progress between rounds.
            Thread.sleep(25);
        }
        fail("timed out");
    }

    private void launch() throws InterruptedException {
        // The same intent the home screen sends. setup() takes the activity through create, start,
        // resume and visible. One await round then lets services the launch started process their
        // commands.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio71094.class.getName());
        controller = Robolectric.buildActivity(Audio71094.class, intent).setup();
        screen = controller.get();
        await(() -> true);
    }

    private void close() {
        if (controller != null) {
            // Lifecycle order pause, stop, destroy. Clearing the field keeps tearDown from
            // destroying the same activity twice.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** The service already holds the screen's playlist, here with files by URL after its first track. */
    private void served(String... files) {
        // One extra slot because track 0 is always the bundled asset. For example, served(uri,
        // slow) gives three tracks: "Invocation 1" as asset, then "Sura 1" and "Sura 2" as file.
        // Titles are passed for both title arguments of addTracks. Tests call this before launch,
        // so the playlist is already in the service when the screen connects.
        int n = files.length + 1;
        String[] uris = new String[n], titles = new String[n], types = new String[n];
        uris[0] = "audio71094_1.wav";
        titles[0] = "Invocation 1";
        types[0] = "asset";
        for (int i = 1; i < n; i++) {
            uris[i] = files[i - 1];
            titles[i] = "Sura " + i;
            types[i] = "file";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = ID;
        player.setPlaylist(builder.addTracks(uris, titles, titles, types).build());
    }

    /** A server on 127.0.0.1 of 4000-byte files; those under /slow/ stop after 1000 bytes until the test ends. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 4000 bytes, then writes them as 1000 followed by 3000, so a download can
            // be caught part way.
            exchange.sendResponseHeaders(200, 4000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            try {
                // A zero-second wait returns at once, so other paths send the whole body
                // immediately. /slow paths hold the rest for up to 60 s, or until tearDown opens
                // the gate.
                gate.await(exchange.getRequestURI().getPath().startsWith("/slow") ? 60 : 0, TimeUnit.SECONDS);
                out.write(new byte[3000]);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView makes child views only once measured and laid out. The exact 320x400 size
        // lays out the rows, so getChildAt returns the row at that position, or null past the last
        // one; rows() stops on that null.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return list.getChildAt(position);
    }

    /** Each row's title and state. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Re-lays out the list on every call. An entry reads "title|state", so a row with no state
        // text shows as "Invocation 1|".
        for (int i = 0; row(i) != null; i++) {
            rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText() + "|"
                    + ((TextView) row(i).findViewById(R.id.row_state)).getText());
        }
        return rows;
    }

    private Menu contextMenu(int position) {
        // Filling a ContextMenuBuilder from the row view runs the row's context-menu creation,
        // giving the items a long press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int position) {
        List<Integer> groups = new ArrayList<>();
        Menu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the row's context-menu item of the group. */
    private void choose(int position, int group) {
        Menu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Takes the first item of the group and asserts the screen reports it as handled.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        fail("no item of group " + group + " on row " + position);
    }

    private Menu menu() {
        // A fresh menu each call, created then prepared, so checked states reflect the service's
        // current modes.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
    }

    private boolean checked(int id) {
        return menu().findItem(id).isChecked();
    }

    /** Accepts the confirm dialog that shows the message. */
    private void confirm(int message) {
        // The message is checked against the string resource before the positive button is
        // pressed. The looper is then idled so work posted by the click runs.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shared() {
        // Takes the next started activity, which must be a send intent. Each call consumes one
        // intent, so successive calls see successive shares.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTheTrackListAndPlaysATappedRow() throws Exception {
        launch();
        assertEquals("Récitations 4", screen.getSupportActionBar().getTitle());
        assertEquals(asList("Invocation 1|", "Invocation 2|"), rows());
        // Before anything plays, the title reads "No track"; after a stop the seek test expects an
        // empty title instead.
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));

        row(1).performClick();
        await(player::isPlaying);
        assertEquals("Invocation 2", player.getCurrentItem().title);
        assertEquals("Invocation 2", text(R.id.track_title));
        assertEquals(asList("Invocation 1|", "Invocation 2|Playing"), rows());
        assertTrue(!shows(R.id.play) && shows(R.id.pause));
    }

    @Test
    public void playPausePreviousAndNextButtonsDriveTheServiceOnlyOnThisPlaylist() throws Exception {
        launch();
        click(R.id.play);
        await(player::isPlaying);
        assertEquals("Invocation 1", text(R.id.track_title));
        click(R.id.pause);
        await(player::isPaused);
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        click(R.id.next);
        await(() -> player.isPlaying() && "Invocation 2".equals(text(R.id.track_title)));
        click(R.id.prev);
        await(() -> player.isPlaying() && "Invocation 1".equals(text(R.id.track_title)));

        // the service on another playlist: its news and the buttons leave each other alone
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app);
        other.path = "other";
        String[] two = {"audio71094_2.wav", "audio71094_1.wav"};
        player.setPlaylist(other.addTracks(two, new String[] {"Other", "Other 2"}, two, new String[] {"asset", "asset"}).build());
        // Plays the other playlist through the service's play action, at track index 0. The next
        // click must leave that playlist alone: now-playing stays "Other" and the screen's title
        // stays on its own last track.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", 0), 0, 1);
        await(player::isPlaying);
        click(R.id.next);
        await(() -> true);
        assertEquals("Other", player.getNowPlayingText());
        assertEquals("Invocation 1", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndTheirMenusFollow() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode_on) && player.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode_off));
        List<String> toasts = new ArrayList<>();
        // Starting from OFF, three clicks cycle ONE_TRACK, ALL_TRACKS, OFF, and each toast is
        // paired with the mode the service then holds.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast() + " " + player.getRepeatMode());
        }
        assertEquals(asList("Repeating the current track ONE_TRACK", "Repeating all tracks ALL_TRACKS",
                "Repeat is off OFF"), toasts);

        select(R.id.repeat_mode_single);
        assertTrue(checked(R.id.repeat_mode_single) && player.getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
        select(R.id.shuffle_mode_on);
        assertTrue(checked(R.id.shuffle_mode_on) && player.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE);
    }

    @Test
    public void seeksResetsThePositionAndStops() throws Exception {
        launch();
        row(0).performClick();
        await(player::isPlaying);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        // fromUser true stands for the user dragging the bar. 30000 ms of the 60000 ms track shows
        // as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        await(() -> true);
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        // After group 18 on the playing row, the position is back under 1000 ms.
        choose(0, 18);
        await(() -> true);
        assertTrue(player.getCurrentPosition() < 1000);
        select(R.id.stop);
        await(player::isStopped);
        assertEquals("", text(R.id.track_title));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() throws Exception {
        launch();
        select(R.id.share);
        // Before anything plays, share names the first track. Group 4 on a row shares that row's
        // track, whatever is playing.
        assertEquals("Listening to Invocation 1", shared());
        row(1).performClick();
        await(player::isPlaying);
        select(R.id.share);
        assertEquals("Listening to Invocation 2", shared());
        choose(0, 4);
        assertEquals("Listening to Invocation 1", shared());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManagerWithTheSpinner() throws Exception {
        launch();
        Bundle state = new Bundle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Right after refresh, the saved state records a pending spinner. The loop re-saves each
        // round until that flag is false.
        screen.onSaveInstanceState(state);
        assertTrue(state.getBoolean("StartProgressWhenActionReady"));
        // the manager's PLAYLIST_EXPANDED stops the spinner; its save comes after it
        await(() -> {
            screen.onSaveInstanceState(state);
            return !state.getBoolean("StartProgressWhenActionReady");
        });
        // The service must hold the very playlist instance the manager now reports.
        assertSame(Audio71094_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        assertEquals(asList("Invocation 1|", "Invocation 2|"), rows());
        // Only once the manager's status reads SAVED does the test expect the json file in the
        // app's files directory.
        await(() -> Audio71094_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), "Audio71094_playlist.json").isFile());
    }

    @Test
    public void showsTrackInfo() throws Exception {
        launch();
        choose(1, 6);
        // The info dialog appears later than the choice, so the test waits until an AlertDialog is
        // the latest dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Invocation 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Invocation 2, bundled track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void restoresAWaitForTrackInfoWhileThePlaylistIsStillLoading() throws Exception {
        // An executor that drops every task keeps the lookup from ever finishing in the first
        // activity. reset() restores the executor before the screen is rebuilt from the saved
        // state.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running when the screen turns
        launch();
        choose(1, 6);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
        // The manager's preferences are set to LOADING before the new screen is created from the
        // saved state.
        app.getSharedPreferences("fr.norvivan.reciteurs1.Audio71094.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller = Robolectric.buildActivity(Audio71094.class, screen.getIntent()).setup(state);
        screen = controller.get();
        screen.showDialog(Audio71094.DIALOG_GETTING_TRACK_INFO); // the restore of the managed dialog, which Robolectric leaves out
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Invocation 2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setsASoundAfterThePermissionDialogs() throws Exception {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // Denying write-settings and asking for a storage rationale make both explanation dialogs
        // appear, write-settings first, then storage, each confirmed in turn.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch();
        choose(0, 1);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The settings result is delivered only after the mode is switched to allowed.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the shadow before the result reaches the screen. The test
        // then waits until a ringtone URI is set.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // once allowed, the notification and alarm sounds are set at once
        choose(1, 2);
        choose(1, 3);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        // With storage unmounted, the same choice only toasts the message naming the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(1, 3);
        assertEquals("No external storage: unable to set " + app.getString(R.string.alarm_sound) + ".",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsCancelsDeletesAndResetsATrack() throws Exception {
        String web = serve(), uri = web + "sura.mp3", slow = web + "slow/long.mp3";
        served(uri, slow);
        launch();
        assertEquals(asList("Invocation 1|", "Sura 1|", "Sura 2|"), rows());
        // Group ids a file row offers before it is downloaded, in menu order.
        assertEquals(asList(11, 12, 14, 6, 1, 2, 3, 4), groups(1));
        choose(1, 12);
        await(() -> cache.getItem(uri).cached);
        File file = new File(cache.getItemPath(uri));
        assertEquals(4000, file.length());
        // Once the file is cached, group 19 is offered, and choosing it removes both the cache
        // entry and the file.
        assertTrue(groups(1).contains(19));
        choose(1, 19);
        await(() -> !cache.getItem(uri).cached && !file.exists());

        choose(2, 12);
        // The slow file stays in DOWNLOADING because its server holds the body, so group 13 is
        // offered then.
        await(() -> cache.getItem(slow).state == CacheState.DOWNLOADING);
        assertTrue(groups(2).contains(13));
        choose(2, 13);
        await(() -> cache.getItem(slow).state == CacheState.CANCELLED);

        // A stored position of 5000 is put back to 0 by group 18 on that row.
        cache.setPosition(uri, 5000);
        choose(1, 18);
        assertEquals(0, cache.getItem(uri).position);
    }

    @Test
    public void downloadsAndPlaysATrack() throws Exception {
        String uri = serve() + "sura.mp3";
        served(uri);
        launch();
        // Group 11 fetches the file into the cache and then plays it from the cache, not as a
        // stream.
        choose(1, 11);
        await(player::isPlaying);
        assertTrue(cache.getItem(uri).cached);
        assertEquals(uri, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertEquals("Sura 1", text(R.id.track_title));
    }

    @Test
    public void keepsThePlaylistModesAndPositionAcrossARestart() throws Exception {
        launch();
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        row(1).performClick();
        await(player::isPlaying);
        close();
        // Closing the screen unbinds exactly two service connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        // Relaunching against the same service instances, the screen restores title, playing row,
        // pause button and menu checks from what the services still hold.
        launch();
        assertEquals("Invocation 2", text(R.id.track_title));
        assertEquals(asList("Invocation 1|", "Invocation 2|Playing"), rows());
        assertTrue(shows(R.id.pause));
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Group 16 on the playing row pauses playback.
        choose(1, 16);
        await(player::isPaused);
    }

    @Test
    public void bringsTheCacheStatesInLineOnceBothServicesAreConnected() throws Exception {
        served("a.mp3", "b.mp3", "c.mp3");
        // A stored map whose entries disagree with disk: a DOWNLOADED state and a downloaded flag,
        // each pointing to a path under /gone, and a PLAYING state. Once both services are
        // connected, the test expects NONE, not cached and STOPPED.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState("a.mp3", CacheState.DOWNLOADED);
        map.setPath("a.mp3", "/gone/a.mp3");
        map.setDownloaded("b.mp3", true);
        map.setPath("b.mp3", "/gone/b.mp3");
        map.setState("c.mp3", CacheState.PLAYING);
        AudioCacheService.putCache("audio_cache.dat", map);
        launch();
        await(() -> cache.getItem("a.mp3").state == CacheState.NONE && !cache.getItem("b.mp3").cached
                && cache.getItem("c.mp3").state == CacheState.STOPPED);
    }
}
