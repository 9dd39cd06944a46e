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
 * Service that handles a playlist.
 */
public class Audio71094_PlaylistManager extends IntentService {

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	private static Playlist currentPlaylist;
	
	public static String getIntentPrefix()
	{
		return "fr.norvivan.reciteurs1.Audio71094.PlaylistManager.";
	}
	
	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to give
	 * a name to the IntentService's worker thread.
	 */
	public Audio71094_PlaylistManager() {
		super("Audio71094_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist.
	 * @param filename the path and filename of the playlist.
	 */
	static Intent createLoadIntent(
			Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio71094_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the age check of the loaded playlist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Stores the current status of the Playlist Manager in the  shared preferences.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so that broadcastError, which reads it, reports the new status.
		// The stored copy lets readStatus see the status from another component.
		status = newStatus;
		SharedPreferences preferences = 
				getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message containing the playlist name or identifier.
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		// An intent filter matches only if it declares every category of the intent, so receivers
		// must register with CATEGORY_DEFAULT.
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			message.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(message);
	}
	
	/**
	 * Returns the current status of the Playlist Manager from the shared preferences.
	 * @param context
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
				context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				// valueOf throws IllegalArgumentException for a stored name that is no longer a
				// PlaylistStatus constant, so renaming a constant breaks status values already
				// stored.
				status = PlaylistStatus.valueOf(
						preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the current playlist or null if it is not initialized yet 
	 * or could not be loaded or created.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist to the specified playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Called when the PlaylistManager is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stops the playlist loading and expanding threads when the service is destroyed.
	 * A save in progress is not cancelled.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running load or save under another status
		// is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isLoading() || storage.isSaving())) {
				storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Starts the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus( PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day are rejected; createLoadIntent
				// passes 0 to accept any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if ((filename != null) && (!"".equals(filename))) {
					// A filename was specified
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancel loading if a cancel request has been received
					// or the loading or expanding has been cancelled
					if (cancelled || 
							((storage != null) && storage.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						// Cancellation is checked after loading, so a playlist read before the
						// cancel is discarded and currentPlaylist keeps its old value.
						setStatus( PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){		
						if (playlist != null) {
							// Broadcast playlist loaded event
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							message.putExtra(EXTRA_FILENAME, filename);
							message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(message);
						}
					}
					else
					{
						// Broadcast playlist not loaded event
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						message.putExtra(EXTRA_STATUS, status.name());
						message.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(message);
					}
				} else {
					// No filename was specified
					setStatus(  PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Works on a snapshot, so a concurrent setCurrentPlaylist does not change the
				// playlist during expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// There is no playlist to expand
					setStatus(  PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four array ids are required; getStringArray throws
				// Resources.NotFoundException for the default 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving whatever the extra says. A missing filename
				// does not, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = 
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									SAVE_AFTER_EXPANDING);
				}
				
				// Expand playlist
				Playlist newPlaylist = null;
				if (cancelled) {
					// Cancel playlist expansion if a cancelled event has been received 
					setStatus( PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							final String[] tracksFilenames = resources.getStringArray(filesResId);
							final String[] trackTitles = 
									resources.getStringArray(titlesResId);
							final String[] trackDescriptions =
									resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder builder = expander;
							builder.description = playlist.description;
							builder.language = playlist.language;
							builder.category = playlist.category;
							builder.version = playlist.version;
							newPlaylist = 
									builder.addTracks(tracksFilenames, trackTitles, 
											trackDescriptions, trackTypes)
										.build();
						}
					}
				}
				
				// Cancel playlist expansion if the expander has been cancelled
				if (expander != null) 
					if (expander.isCancelled()) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Process playlist expansion results
				if (newPlaylist != null) {
					setStatus( PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						// Raise playlist expanded event
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_EXPANDED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in the load case.
						currentPlaylist = newPlaylist;
						message.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(message);
					}
					// Save the playlist, if asked for
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				} else {
					setStatus(  PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus( PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing or empty filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Called when the service is started (after the onCreate() method is called).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent because this runs on the main
			// thread as soon as the intent arrives, while onHandleIntent runs queued intents one
			// at a time on the worker thread and would only see the cancel after the current load
			// or expansion had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if ((playlist != null) && 
				(filename != null) && 
				(!"".equals(filename))) {
			// Save playlist
			setStatus( PlaylistStatus.SAVING);
			// Stored in the field so that a cancel or onDestroy can reach the save in progress.
			storage = new Playlist.PlaylistLoader(playlist);

			if (storage != null)
				try {
					{
						storage.write(this, filename);
						setStatus( PlaylistStatus.SAVED);

						// Raise playlist saved event
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_SAVED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						message.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(message);
						error = false;
					}
				} catch (IOException e) {
					// FileNotFoundException extends IOException.
					e.printStackTrace();
				}
		}	
		
		// Still true for a null playlist, a null or empty filename, or an IOException.
		if (error) {
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	public static final String ACTION_LOAD = 
			getIntentPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = 
			getIntentPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = 
			getIntentPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = 
			getIntentPrefix() + "action.CANCEL";
	public static final String BROADCAST_ERROR = 
			getIntentPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			getIntentPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			getIntentPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = 
			"fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			"fr.norvivan.reciteurs1.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"fr.norvivan.reciteurs1.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"fr.norvivan.reciteurs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"fr.norvivan.reciteurs1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = 
			"fr.norvivan.reciteurs1.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"fr.norvivan.reciteurs1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
			"fr.norvivan.reciteurs1.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"fr.norvivan.reciteurs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Maximum age of a loaded playlist, in milliseconds */
	private static final long MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l;
	public static final boolean SAVE_AFTER_EXPANDING = false;
	
	/**
	 * Assigned in the static block. They name the preferences file and the key under which
	 * setStatus stores the status.
	 */
	private static final String KEY_STATUS, PREFS_FILE;
	
	/**
	 * Load a playlist file
	 * @param filename
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		boolean error = true;
		// Assigned to the field before open() so that a cancel arriving during open() reaches this
		// loader.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			long now;
			try {
				// Taken before open(), so the time spent opening does not add to the age.
				now = System.currentTimeMillis();
				storage.open(this, filename);
				if (!(storage.isCancelled() ||
						storage.isFailed())) {
					// A max age of zero or less disables the age check
					final long age = now - storage.timestamp;
					// With the default maximum of 1000 * 60 * 60 * 24 = 86,400,000 ms, a file
					// stamped 90,000,000 ms ago is STALE. A timestamp in the future gives a
					// negative age and is also STALE.
					if (!(maxAgeMillisecs > 0) || 
							((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = storage.read(this);
						error = false;
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Too old 
						playlist = null;
						error = false;
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					// A cancelled open is not an error; the status stays LOADING and
					// onHandleIntent decides what to report. A failed one is ERROR_LOADING.
					error = storage.isFailed();
					playlist = null;
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				error = false;
			} catch (IOException e) {
				// Any other I/O failure leaves error set, giving ERROR_LOADING.
				e.printStackTrace();
			} 
			if (error)
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static {
		KEY_STATUS = "STATUS";
		// Changing this value loses the status stored under the old file name.
		PREFS_FILE = "fr.norvivan.reciteurs1.Audio71094.PlaylistManager";
	}
}
