/*
 * Runs playlist jobs one at a time on a worker thread. LOAD reads a playlist file within an age
 * limit, EXPAND rebuilds the static current playlist with tracks from string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in memory
 * and in shared preferences, so static helpers such as isBusy can read it from other components.
 * Results go out as local broadcasts. A CANCEL intent, caught in onStartCommand on the main
 * thread, flags the running loader or builder.
 */
package fr.norvivan.reciteurs1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * This is solely a helper class for managing loading, expansion, and saving of
 * a {@link Playlist}; results are reported through local broadcasts.
 */
public class Audio28634_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread by each job and read on the main thread in onStartCommand and
   * onDestroy to cancel it, hence volatile. It keeps the last job's loader after that job ends.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Builder of the last EXPAND job, kept so that a CANCEL or onDestroy can tell it to cancel.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a CANCEL intent, and nothing in this class clears it. Every later LOAD handled by this
   * instance, and every EXPAND that finds a current playlist, then reports itself cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status set, used for the STATUS extra of broadcasts and by
   * onDestroy; the static helpers read the copy kept in preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Obtained in onCreate, which the service lifecycle runs before any intent is handled.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives each service instance within the process. LOAD and EXPAND replace it,
   * EXPAND and SAVE read it, and other classes reach it through the static accessors.
   */
  private static Playlist currentPlaylist;


  public Audio28634_PlaylistManager() {
    super("Audio28634_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a max age of 0, so the file is read however old it is; a LOAD intent
   * without that extra gets the one-day default in onHandleIntent.
   */
  static Intent buildLoadIntent(final Context context, final String filename) {
    final Intent loadIntent = new Intent("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.action.LOAD", null,
                                         context, Audio28634_PlaylistManager.class);

    loadIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No age limit
    return loadIntent;
  }

  /**
   * Loads a {@link Playlist} from the given file.
   *
   * @param filename required name of file containing the playlist.
   * @param maxAgeMillisecs maximum age of a valid file,
   * 86400000 = 1 day in milliseconds. If 0 or negative, the file is used
   * whatever its age.
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMillisecs) {
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();

        loader.open(this, filename);

        // A cancelled open returns null without touching the status, which stays LOADING; a
        // failed one returns null with ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Example: with a limit of 86400000 and a file stamped two hours ago, fileAge is 7200000
          // and the playlist is read. At two days, 172800000 exceeds the limit and the status
          // becomes STALE. A timestamp in the future gives a negative fileAge, which counts as
          // stale unless the limit is 0 or less.
          final long fileAge = now - loader.timestamp;
          if (maxAgeMillisecs <= 0 || fileAge >= 0 && fileAge <= maxAgeMillisecs) {
            // If read throws an IOException, the catch below sets ERROR_LOADING and FRESH is never
            // written.
            loadedPlaylist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service learns of the new playlist here, before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          } else {
            // Even though reading from playlist might succeed, it would give stale results
            setStatus(PlaylistStatus.STALE);
            loadedPlaylist = null;
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

  /**
   * Reads the persisted status, so it reflects the last value any instance of the service wrote,
   * even after that instance is gone; it is UNKNOWN if none was ever stored. Enum.valueOf throws
   * IllegalArgumentException for a stored string that names no constant.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
        context.getSharedPreferences("fr.norvivan.reciteurs1.Audio28634.PlaylistManager", MODE_PRIVATE);

    if (prefs != null && prefs.contains("STATUS")) {
      resultStatus =
          PlaylistStatus.valueOf(
              prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return resultStatus;
  }

  /**
   * Prefix shared by the action and broadcast names; the extras keys use the different prefix
   * fr.norvivan.reciteurs1.PlaylistManager.extra.
   */
  public static String getPrefix() {

    return "fr.norvivan.reciteurs1.Audio28634.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves a {@link Playlist} to a local file and broadcasts the result.
   *
   * @param playlist required.
   * @param filename required name of the local file into which the playlist
   * will be written.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename skips the write and falls through to
    // ERROR_SAVING, as does an IOException from write.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        // Returning here keeps a successful save from falling through to the error status and
        // broadcast below.
        return;
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    // The failure broadcast carries the ERROR_SAVING status and the filename, if there is one, but
    // no playlist id.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final PlaylistStatus status) {
    // Sets the memory copy first, then commits synchronously, so a helper reading preferences
    // right afterwards gets the new value.
    this.status = status;
    final SharedPreferences prefs =
        getSharedPreferences("fr.norvivan.reciteurs1.Audio28634.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * The STATUS extra carries the current status name, which tells receivers which job failed or
   * was cancelled; filename and playlist id are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These predicates test the persisted status rather than the field, so they work from any
   * context without a reference to the running service.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /** Loading, saving or expanding: a save now would overwrite that job's file. */
  static boolean isBusy(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // Cancel any loading or expanding still running when the service is destroyed
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }

    // A builder that is running or pending is told to cancel.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME");
        // A sender that omits the max-age extra gets the one-day limit; buildLoadIntent passes 0
        // to remove it.
        final long maxAgeMillisecs = intent.getLongExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                         86400000L);
        // A missing or empty filename fails at once with ERROR_LOADING, without opening anything.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

          // Send appropriate broadcast if playlist wasn't loaded (and wasn't cancelled)
          if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loaded == null) {
            // Can't load playlist and listeners need to know it failed
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING as set in
            // loadPlaylist.
            broadcastIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else if (loaded != null) {
            // Playlist successfully loaded, so notify listeners
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so that a receiver calling getCurrentPlaylist gets this
            // playlist; the status stays FRESH.
            currentPlaylist = loaded;
            broadcastIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if ("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist currentPlaylist = getCurrentPlaylist();

        if (currentPlaylist != null) {
          final String currentPlaylistSrcURI = currentPlaylist.id;
          // All four extras must name string-array resources. A missing one defaults to 0, which
          // is never a valid resource id, and Resources.getStringArray throws NotFoundException
          // for an id it can't find.
          final int itemFilenamesSrcArrayResId =
              intent.getIntExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILES_RES_ID", 0);
          final int itemTitlesSrcArrayResId =
              intent.getIntExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int itemDescriptionsSrcArrayResId =
              intent.getIntExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int itemTrackTypesSrcArrayResId =
              intent.getIntExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME");
          // True only if the save flag is set and filename is not the empty string; a null
          // filename still passes here, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(filename) &&
              intent.getBooleanExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist expanded = null;
          // A cancel that arrived before this job began stops it before any resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander =
                  new Playlist.PlaylistBuilder(currentPlaylist.id,
                                               currentPlaylist.title);
              if (expander != null) {
                final String[] itemFilenames =
                    resources.getStringArray(itemFilenamesSrcArrayResId);
                final String[] itemTitles =
                    resources.getStringArray(itemTitlesSrcArrayResId);
                final String[] itemDescriptions =
                    resources.getStringArray(itemDescriptionsSrcArrayResId);
                final String[] itemTrackTypes =
                    resources.getStringArray(itemTrackTypesSrcArrayResId);

                // Copy the header metadata from the stored playlist
                expander.creator = currentPlaylist.creator;
                expander.info = currentPlaylist.info;
                expander.annotation = currentPlaylist.annotation;
                expander.image = currentPlaylist.image;

                // Expand the playlist with the new track items
                expanded =
                    expander.addTracks(itemFilenames, itemTitles, itemDescriptions, itemTrackTypes)
                            .build();
              }
            }
          }

          // Send appropriate broadcast if playlist wasn't expanded (and wasn't cancelled)
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistSrcURI);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // The audio service is told first, then currentPlaylist is replaced before the
            // broadcast, so receivers read the expanded playlist.
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              this.currentPlaylist = expanded;
              broadcastIntent
                  .putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // A save here moves the status on to SAVING and then SAVED or ERROR_SAVING, so
            // EXPANDED is visible to the busy checks only briefly.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          } else {
            // Reached when getResources returned null or build produced no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistSrcURI);
          }
        } else {
          // No known current playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.action.SAVE".equals(action)) {
        // The status is marked before the playlist is looked up; a null current playlist or a
        // missing filename ends as ERROR_SAVING in savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        final Playlist currentPlaylist = getCurrentPlaylist();
        final String filename = intent.getStringExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.action.CANCEL".equals(action)) {
        // Flags the loader and builder, then stops the service, whose onDestroy applies its own
        // cancellation checks as well.
        cancelled = true;
        if (loader != null) {
          loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does nothing
    // for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
