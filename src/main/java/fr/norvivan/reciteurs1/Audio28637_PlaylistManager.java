/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file from internal
 * storage, expanding the in-memory playlist with tracks taken from string-array resources, and
 * writing a playlist to a file. The loaded or expanded playlist is kept in a static field, which a
 * save job writes out and other components read or replace through the static helpers. Each job
 * step writes its status both to a field and to a SharedPreferences file, so other components can
 * query it. Outcomes go out as local broadcasts carrying a filename, playlist id or status name. A
 * cancel request is acted on at once in onStartCommand on the main thread, and the worker checks
 * the cancel flags after each blocking step.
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

// Loads, expands and saves the playlist in the background.
// Results are reported to the rest of the app through local broadcasts.
//
public class Audio28637_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every job below can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance; replaced only by a successful load or
	 * expand, or by setCurrentPlaylist, and read by EXPAND and SAVE jobs.
	 */
	private static Playlist savedPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus mirrors each value into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created on the worker thread but flagged for cancellation from onStartCommand and onDestroy
	 * on the main thread; savePlaylist replaces it with a writer.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true, so once a cancel arrives, later LOAD or EXPAND intents handled by
	 * this same instance end in their cancelled branch.
	 */
	private volatile boolean cancelled;
	
	public Audio28637_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio28637_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is under way the loader is left alone, so onDestroy does not cut off a
		// write in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (Audio28637_PLAYLIST_MANAGER_CANCEL.equals(action)) {				
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Asks the system to stop the service, which leads to onDestroy and its own cancel
				// checks.
				stopSelf();
			}			
		}
		
		// The super call still queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent,  flags,  startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio28637_PLAYLIST_MANAGER_LOAD.equals(action)) {
				// Set before the filename is checked, so status readers see the job as started
				// even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis 	  = intent.getLongExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename ends the job with ERROR_LOADING and an error broadcast
				// without touching storage.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					// Blocking; the loader may be flagged from the main thread while this runs.
					final Playlist playlist 	  = loadPlaylist(playlistFilename, maxAgeMillis);
					
					// Checked after the load returns, because a cancel may arrive mid-load; a
					// builder left over from an earlier EXPAND in this instance also counts.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						// Null when loadPlaylist ended as STALE, NOT_FOUND, ERROR_LOADING or
						// cancelled; the status name in the broadcast lets receivers tell these
						// apart.
						if (playlist == null) {
							final Intent pmIntent = new Intent();
							pmIntent.setAction(Audio28637_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
							pmIntent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							pmIntent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFilename);
							broadcaster.sendBroadcast(pmIntent);
						} else {
							// Notify local receivers that the playlist was loaded
							final Intent pmIntent = new Intent();
							pmIntent.setAction(Audio28637_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
							savedPlaylist = playlist;
							pmIntent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFilename);
							pmIntent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(pmIntent);
						}
					}
				}
			} else if (Audio28637_PLAYLIST_MANAGER_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the saved playlist with the item arrays whose resource ids are passed in the intent.
				
				final Playlist oldPlaylist 				 = savedPlaylist;
				// EXPAND works only on a playlist already loaded or set; without one it fails
				// before reading any extras.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String oldPlaylistId 				 = oldPlaylist.id;
					// All four ids must name string-array resources of parallel content; they are
					// read with getStringArray below.
					final int unexpandedItemsResId			 = intent.getIntExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId					 = intent.getIntExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId				 = intent.getIntExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);	
					final int trackTypesResId				 = intent.getIntExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String internalStorageFileName	 = intent.getStringExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_FILENAME);				
					// A missing filename extra gives null, which passes the empty-string test;
					// savePlaylist then ends with ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = !"".equals(internalStorageFileName) && intent.getBooleanExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					
					// Checked before any resources are read, so a cancel received while queued
					// skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {	
								// The builder keeps the old id and title, and the settings copied
								// below carry priority, streaming mode, base filename and flags
								// over to the expanded playlist.
								playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
								if (playlistExpander != null) {
									final String[] files		 = res.getStringArray(unexpandedItemsResId);
									final String[] titles 		 = res.getStringArray(titlesResId);
									final String[] descriptions  = res.getStringArray(descriptionsResId);
									final String[] trackTypes 	 = res.getStringArray(trackTypesResId);
									
									playlistExpander.threadPriority = oldPlaylist.priority;
									playlistExpander.streamingMode = oldPlaylist.streaming;
									playlistExpander.baseFilename = oldPlaylist.baseFilename;
									playlistExpander.flags = oldPlaylist.flags;
									
									// addTracks takes the four arrays as parallel columns, one
									// entry per track.
									final Playlist expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
									
									playlist = expandedPlaylist;	
								}
							}
						}
					}
					
					// The builder may be cancelled from the main thread during build, so this
					// check comes before the null check.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);			
					} else {
						// AudioService receives the expanded playlist before savedPlaylist is
						// replaced.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Let the audio service know that the playlist was expanded
						AudioService.onPlaylistExpanded(playlist);
						
						// Notify local receivers of the expanded playlist
						final Intent pmIntent = new Intent();
						pmIntent.setAction(Audio28637_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedPlaylist = playlist;
						pmIntent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(pmIntent);
						
						// Save the expanded playlist if requested
						if (savePlaylistAfterExpanding) {
							savePlaylist(playlist, internalStorageFileName);
						}					
					}
				}

			} else if (Audio28637_PLAYLIST_MANAGER_SAVE.equals(action)) {
				// Writes whatever playlist is held in the static field; with none held,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String internalStorageFileName	 = intent.getStringExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(savedPlaylist, internalStorageFileName);
			} else if (Audio28637_PLAYLIST_MANAGER_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}	

	/**
	 * Returns the stored playlist only when the file opens, is not failed or cancelled and passes
	 * the age test; otherwise returns null with the status saying why. Example: maxAgeMillis
	 * 86400000 and a timestamp 90000000 ms before now give an age above the limit, so STALE is set
	 * and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// On cancel the status stays LOADING and null is returned; onHandleIntent then
				// reports CANCELLED_LOADING.
				if (!playlistLoader.isCancelled()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						final long ageMillis = now - playlistLoader.timestamp;
						// A maxAgeMillis of 0 or below turns the check off; a negative age,
						// meaning a timestamp later than now, is treated as stale.
						if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) { 
							// The cached playlist (if there is one) is too old to use.
							setStatus(PlaylistStatus.STALE);	
						} else {
							playlist = playlistLoader.read(this);
							setStatus(PlaylistStatus.FRESH);
							
							// Let the audio service know about the loaded playlist
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}				
			} catch (FileNotFoundException e) {				
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
	 * through a new loader and broadcasts the outcome.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set again here because the EXPAND path arrives with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field lets onStartCommand flag the writer, while onDestroy skips it
			// because status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					// Notify local receivers that the playlist was saved
					Intent pmIntent = new Intent();
					pmIntent.setAction(Audio28637_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
					pmIntent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(pmIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}		
	}
	
	// Saves the playlist status in its SharedPreferences file, so other components can check it.
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for the status extra.
		this.status = status;
		
		final Audio28637_PlaylistManager context = this;
		if (context != null) {
			final SharedPreferences savedPlaylistPrefs = context.getSharedPreferences(Audio28637_PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
			if (savedPlaylistPrefs != null) {
				final SharedPreferences.Editor e = savedPlaylistPrefs.edit();
				if (e != null) {
					e.putString(Audio28637_PLAYLIST_MANAGER_PREFS_STATUS_KEY, status.name());
					// commit writes synchronously, so the value is stored before the job goes on
					// and other components reading it through getStatus see it.
					e.commit();
				}
			}
		}		
	}
	
	/**
	 * Sends the current status name; callers set status before calling, and null filename or id
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent pmIntent = new Intent();
		pmIntent.setAction(Audio28637_PLAYLIST_MANAGER_BROADCAST_ERROR);
		pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
		pmIntent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			pmIntent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			pmIntent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(pmIntent);
	}
	
	// Helper methods
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no job has ever written a status; a stored value lasts after
		// the service stops.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences savedPlaylistPrefs = context.getSharedPreferences(Audio28637_PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (savedPlaylistPrefs != null && savedPlaylistPrefs.contains(Audio28637_PLAYLIST_MANAGER_PREFS_STATUS_KEY)) {
			final String statusString = savedPlaylistPrefs.getString(Audio28637_PLAYLIST_MANAGER_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;		
	}
	
	static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the age test, so a load started this way accepts a stored file
        // of any age.
        final Intent intent = new Intent(Audio28637_PLAYLIST_MANAGER_LOAD, null, context, Audio28637_PlaylistManager.class);
        intent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(Audio28637_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	public static String getPrefix() {
		return Audio28637_PLAYLIST_MANAGER_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return savedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		savedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here and in isSaving as well, since an expand job can end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}    

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}    

	/** Loading, saving or expanding: a save now would overwrite that job's file. */
	static boolean isBusy(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Shared start of the action and broadcast names; the extra keys below are separate literal
     * strings.
     */
    private final static String Audio28637_PLAYLIST_MANAGER_PREFIX  = "fr.norvivan.reciteurs1.Audio28637.PlaylistManager.";
    
    /**
     * Preferences file that holds the single status entry written by setStatus and read by
     * getStatus.
     */
    private static final String Audio28637_PLAYLIST_MANAGER_PREFS_FILE      = "fr.norvivan.reciteurs1.Audio28637.PlaylistManager";
    private final static String Audio28637_PLAYLIST_MANAGER_PREFS_STATUS_KEY = "STATUS";
    
    /**
     * Actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand instead.
     */
    private final static String Audio28637_PLAYLIST_MANAGER_LOAD = Audio28637_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private final static String Audio28637_PLAYLIST_MANAGER_EXPAND = Audio28637_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private final static String Audio28637_PLAYLIST_MANAGER_SAVE = Audio28637_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private final static String Audio28637_PLAYLIST_MANAGER_CANCEL = Audio28637_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    
    /**
     * Extra keys used both in incoming intents and in outgoing broadcasts.
     */
    private final static String Audio28637_PLAYLIST_MANAGER_EXTRA_FILENAME = "fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME";
    private final static String Audio28637_PLAYLIST_MANAGER_EXTRA_STATUS = "fr.norvivan.reciteurs1.PlaylistManager.extra.STATUS";
    private final static String Audio28637_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "fr.norvivan.reciteurs1.PlaylistManager.extra.FILES_RES_ID";
    private final static String Audio28637_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "fr.norvivan.reciteurs1.PlaylistManager.extra.TITLES_RES_ID";
    private final static String Audio28637_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.reciteurs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String Audio28637_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.reciteurs1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String Audio28637_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "fr.norvivan.reciteurs1.PlaylistManager.extra.PLAYLIST_ID";
    private final static String Audio28637_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.reciteurs1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String Audio28637_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.reciteurs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent through the LocalBroadcastManager, so only receivers in this app get
     * them.
     */
    private final static String Audio28637_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = Audio28637_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String Audio28637_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = Audio28637_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String Audio28637_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = Audio28637_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String Audio28637_PLAYLIST_MANAGER_BROADCAST_ERROR = Audio28637_PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
    private final static String Audio28637_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = Audio28637_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
}
