/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome through app-local broadcasts. Every job step records a status in a volatile
 * field and commits it to shared preferences, so other components can poll progress through the
 * static readers at the bottom. LOAD opens a file with a PlaylistLoader and rejects it when too
 * old. EXPAND rebuilds the current playlist from four string-array resources and may then save it,
 * and SAVE writes the current playlist. The resulting playlist is kept in a static field and
 * handed to AudioService before the success broadcast, while CANCEL is handled early in
 * onStartCommand so it can reach a job already running.
 */
package fr.norvivan.reciteurs1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio28677_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and PLAYLIST_NOT_LOADED report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in a field so onStartCommand and onDestroy can set its cancel mode from the main thread
     * while a read or write runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept after an EXPAND finishes, so later cancel checks in onHandleIntent still see the last
     * builder.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL intent on the main thread and checked by LOAD and EXPAND jobs on the worker
     * thread.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /**
     * Static so the playlist outlives this service instance, which IntentService destroys once its
     * queue is empty; set only on a successful load or expand.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio28677_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build them the same way.
     */
    public static String getActionPrefix() {
        return "fr.norvivan.reciteurs1.Audio28677.PlaylistManager.";
    }

    public Audio28677_PlaylistManager() {
        super("Audio28677_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio28677_PlaylistManager.class);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", filename);
        // Zero disables the age check in loadPlaylist, which accepts any age when the limit is
        // zero or less; an intent without this extra gets the one-day default instead.
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect even while a long job blocks the worker thread.
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels whatever is still active.
            stopSelf();
        }
        // The CANCEL intent is still queued here, so onHandleIntent later receives it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader or expander before service destruction.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            // Skipped while status is SAVING, so a write already in progress is allowed to finish
            // rather than leave a partly written file.
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME");
                // The default is 3,600,000 ms times 24, which is 86,400,000 ms or one day; the
                // product fits in an int before being widened to long.
                final long maxPlaylistAgeMillis = intent.getLongExtra(
                        "fr.norvivan.reciteurs1.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600000 * 24);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an ERROR
                // broadcast, not PLAYLIST_NOT_LOADED.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a load cancelled mid-read reports
                // CANCELLED_LOADING through broadcast.ERROR even if a playlist was read.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", filename);
                        bIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    // Broadcast the playlist load failure.
                    Intent bIntent = new Intent();
                    bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    bIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.STATUS", status.name());
                    bIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    // Captured before currentPlaylist can be replaced, so failure broadcasts name
                    // the playlist that was being expanded.
                    String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME");
                    // Only an empty filename forces false; a null filename with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveExpanded = ("".equals(filename)) ? false
                            : intent.getBooleanExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Build the expanded playlist from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // The builder keeps the current id and title and copies author,
                                // category, description and language, so the expanded playlist
                                // replaces the old one under the same id; the four arrays are
                                // passed to addTracks together.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.description = currentPlaylist.description;
                                expander.language = currentPlaylist.language;
                                playlist = expander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand can land during addTracks or build, so
                    // cancellation is checked before trusting the result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist replaces the old one in AudioService before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING, so the final stored status reflects the save.
                        if (saveExpanded) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME");
                // currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING
                // with this filename.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the playlist from the specified file.
     *
     * @param filename             file to load the playlist from.
     * @param maxPlaylistAgeMillis a playlist older than this is reported as stale; zero or less
     *                             accepts any age.
     * @return the loaded playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        // Returns null whenever the status ends as anything other than FRESH, and onHandleIntent
        // picks the broadcast from that status.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before opening, so time spent on the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A failed open sets ERROR_LOADING, and onHandleIntent then sends PLAYLIST_NOT_LOADED.
                // A cancelled one leaves LOADING, and onHandleIntent sends CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                else {
                    long age = now - loader.timestamp;
                    // Example: a limit of 86,400,000 and a timestamp two hours old gives age
                    // 7,200,000, which is accepted as FRESH; a timestamp in the future gives a
                    // negative age, which is STALE.
                    if ((maxPlaylistAgeMillis <= 0) || ((age >= 0) && (age <= maxPlaylistAgeMillis))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the specified playlist in the specified file, or broadcasts an error.
     *
     * @param playlist playlist to save; null is reported as an error.
     * @param filename file to save to; null or empty is reported as an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist replaces any earlier one, so a CANCEL during the
            // write reaches this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast playlist saved.
                    Intent bIntent = new Intent();
                    bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for null playlist, null or empty filename, or a failed write; the ERROR
        // broadcast then carries ERROR_SAVING and the filename if given.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Reads what setStatus commits, so any component with a context can query progress; gives
     * UNKNOWN when no status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "fr.norvivan.reciteurs1.Audio28677.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The field copy feeds the broadcasts, and the preference copy feeds readStatus in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("fr.norvivan.reciteurs1.Audio28677.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is updated before the job
                // moves to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR with the current status name; the filename and playlist id extras are
     * added only when non-null, so load and save errors carry a filename and expand errors carry a
     * playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * True only while the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts an expansion in progress as loading as well.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Treats both SAVING and EXPANDING as saving, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

}
