/*
 * An IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. It reports outcomes through local broadcasts and persists a PlaylistStatus in private
 * SharedPreferences, so the static helpers can query progress from any context. Loading opens a
 * file with PlaylistLoader, rejects it as stale by age, and hands a fresh playlist to
 * AudioService. Expanding rebuilds the static currentPlaylist with tracks from four string-array
 * resources through PlaylistBuilder, and can then save it. Cancel is seen in onStartCommand on the
 * main thread, which sets volatile flags that the worker checks.
 */
package fr.norvivan.reciteurs1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import fr.norvivan.reciteurs1.Playlist.PlaylistBuilder;
import fr.norvivan.reciteurs1.Playlist.PlaylistLoader;
import fr.norvivan.reciteurs1.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio28622_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX =
      "fr.norvivan.reciteurs1.Audio28622.PlaylistManager.";
  private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String EXTRA_PREFIX =
      "fr.norvivan.reciteurs1.PlaylistManager.extra.";
  private static final String EXTRA_STATUS            = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_PREFIX  =
      ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_ERROR            =
      BROADCAST_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED  =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED  =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED  =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
  /**
   * Names the private SharedPreferences file; under KEY_STATUS it stores the status enum's name.
   */
  private static final String KEY_PREFIX   = "fr.norvivan.reciteurs1.Audio28622.PlaylistManager";
  private static final String KEY_STATUS   = "STATUS";

  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistLoader loader;
  private volatile PlaylistBuilder builder;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * The field is static, so the playlist outlives any single service instance within the process
   * and is shared with the static accessors.
   */
  private static Playlist currentPlaylist;

  public Audio28622_PlaylistManager() {
    super("Audio28622_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
   * positive limit. An intent without this extra gets the 24-hour default instead.
   */
  static Intent loadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio28622_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private Playlist loadPlaylist(String fileName, long maxCacheAgeMilliseconds) {
    Playlist loadedPlaylist = null;
    // The loader is kept in a field so that a cancel arriving on the main thread can reach it
    // while open/read runs.
    this.loader = new PlaylistLoader();

    if (this.loader != null) {
      try {
        long systemTime = System.currentTimeMillis();
        this.loader.open(this, fileName);
        // If open was cancelled or failed, null is returned. A cancel leaves the status LOADING for
        // the caller to report; a failed open is ERROR_LOADING.
        if (!(this.loader.isCancelled() || this.loader.isFailed())) {
          // The age is measured from a time taken before opening, against the timestamp the loader
          // read.
          long fileAge = systemTime - this.loader.timestamp;

          // For example, with a 24h limit (86,400,000 ms), a file 90,000,000 ms old becomes STALE
          // and is not read, so null is returned. A negative age, meaning a timestamp in the
          // future, is also STALE.
          if (maxCacheAgeMilliseconds > 0
              &&
              (fileAge < 0 || fileAge > maxCacheAgeMilliseconds)) {
            this.setStatus(PlaylistStatus.STALE);
          } else {
            loadedPlaylist = this.loader.read(this);
            this.setStatus(PlaylistStatus.FRESH);

            /** set the loaded playlist inside the AudioService */
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        } else if (this.loader.isFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught ahead of its superclass IOException so that a missing
        // file gets its own status.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    // The result is null for a stale, cancelled, failed or missing file; only a FRESH load returns
    // a playlist.
    return loadedPlaylist;
  }


  /**
   * The status is read from preferences, not from the field, so callers need no reference to a
   * running instance. A stored name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      playlistStatus =
          PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  /**
   * Every action and broadcast name starts with this prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio28622_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * error only becomes false after write returns. A null or empty name, or an IOException, ends
   * with ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    boolean error = true;

    if (playlist != null && fileName != null && !"".equals(fileName)) {
      this.setStatus(PlaylistStatus.SAVING);
      // The new loader replaces the field, so a cancel or onDestroy during the write targets this
      // save.
      this.loader     = new PlaylistLoader(playlist);
      if (this.loader != null) {
          try {
              this.loader.write(this, fileName);
              error = false;
              this.setStatus(PlaylistStatus.SAVED);
              Intent intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_SAVED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra(EXTRA_FILENAME, fileName);
              this.broadcastManager.sendBroadcast(intent);
          } catch (IOException e) {
              e.printStackTrace();
          }
      }
    }

    if (error) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
    }
  }

  /**
   * commit writes synchronously, so the status is on disk before the following broadcast, and
   * receivers calling getStatus see the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs =
        this.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is the field's current value, which is why every caller sets the status
   * before calling this.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName     != null) intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId   != null) intent.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return Audio28622_PlaylistManager.currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Like getStatus, these read the persisted value, which can remain from an earlier run of the
   * service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, and onCreate runs before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is not cancelled, so a write in progress is left to finish; a
    // pending or running builder is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null &&
        (this.loader.isLoading() || this.loader.isSaving())
        ) {
        this.loader.cancelMode = CancelMode.CANCELLED;
      }
    }

    if (this.builder != null &&
      (this.builder.isPending() || this.builder.isRunning())
      ) {
      this.builder.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
        long   maxCacheAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            24L * 60L * 60L * 1000L);
        if (fileName == null || "".equals(fileName)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(fileName, null);
        } else {
          Playlist playlist = this.loadPlaylist(fileName, maxCacheAgeMilliseconds);
          // A cancel from any of the three sources overrides the load result and is reported as
          // CANCELLED_LOADING.
          if (this.cancelled    ||
              (this.loader  != null && this.loader.isCancelled()) ||
              (this.builder != null && this.builder.isCancelled())
              ) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only when the load succeeds.
                Audio28622_PlaylistManager.currentPlaylist = playlist;
                result.putExtra(EXTRA_FILENAME, fileName);
                result.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
                this.broadcastManager.sendBroadcast(result);
              }
            } else {
              // Carries STALE, NOT_FOUND or ERROR_LOADING so that receivers can tell why nothing
              // was loaded.
              Intent result = new Intent();
              result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
              result.putExtra(EXTRA_STATUS, status.name());
              result.putExtra(EXTRA_FILENAME,fileName);
              this.broadcastManager.sendBroadcast(result);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist      = Audio28622_PlaylistManager.currentPlaylist;
        Playlist newPlaylist   = null;
        String errorPlaylistId = null;

        if (playlist != null) {
          errorPlaylistId = playlist.id;
          int playlistFilesResourceId        = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
          int playlistTitlesResourceId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
          int playlistDescriptionsResourceId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
          int playlistTrackTypesResourceId   =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
          final String playlistOutputFileName =
              intent.getStringExtra(EXTRA_FILENAME);
          // A save needs both the flag and a name other than "". A null name passes this check but
          // is then rejected by savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding =
              !(("".equals(playlistOutputFileName))) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel seen before building returns at once, without creating a builder.
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              final Resources res = this.getResources();
              if (res != null) {
                // The rebuilt playlist keeps the current id, title, author, version, description
                // and language, while its tracks come from the four resource arrays.
                this.builder = new PlaylistBuilder(playlist.id, playlist.title);

                if (this.builder != null) {
                  String[] files        = res.getStringArray(playlistFilesResourceId);
                  String[] titles       = res.getStringArray(playlistTitlesResourceId);
                  String[] descriptions = res.getStringArray(playlistDescriptionsResourceId);
                  String[] trackTypes   = res.getStringArray(playlistTrackTypesResourceId);
                  PlaylistBuilder playlistBuilder = this.builder;
                  playlistBuilder.author      = playlist.author;
                  playlistBuilder.version     = playlist.version;
                  playlistBuilder.description = playlist.description;
                  playlistBuilder.language    = playlist.language;
                  newPlaylist = playlistBuilder
                      .addTracks(files, titles, descriptions, trackTypes)
                      .build();
                }
              }
            }
          }

          // A cancel during build wins even if build returned a playlist.
          if (this.builder != null && this.builder.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, errorPlaylistId);
          } else {
            if (newPlaylist != null) {
              // EXPANDED is stored before AudioService and receivers are told. A save that follows
              // moves the status on to SAVING, and then to SAVED or ERROR_SAVING.
              this.setStatus(PlaylistStatus.EXPANDED);

              /** notify the AudioService about the playlist change */
              AudioService.onPlaylistExpanded(newPlaylist);

              if (newPlaylist != null) {
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                Audio28622_PlaylistManager.currentPlaylist = newPlaylist;
                result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                this.broadcastManager.sendBroadcast(result);
              }

              if (saveAfterExpanding)
                this.savePlaylist(newPlaylist, playlistOutputFileName);
            } else {
              this.setStatus(PlaylistStatus.ERROR_EXPANDING);
              this.broadcastError(null, errorPlaylistId);
            }
          }
        } else {
          // With no current playlist there is no id to report, so the error carries neither a file
          // name nor an id.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // This always saves the shared currentPlaylist; if it is null, the request ends as
        // ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        String fileName    = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(Audio28622_PlaylistManager.currentPlaylist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // nothing to be done
      }
    }
  }

  /**
   * This runs on the main thread, so a cancel takes effect while the worker is still busy with an
   * earlier intent. The cancel intent is still passed to super, which queues it, and
   * onHandleIntent then does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action    = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader  != null)
          this.loader.cancelMode = CancelMode.CANCELLED;
        if (this.builder != null)
          this.builder.cancel();
        this.stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
