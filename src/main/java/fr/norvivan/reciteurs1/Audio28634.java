/*
 * Drives a screen that lists audio tracks and controls their playback. The list is built directly
 * from resource arrays, or is loaded or expanded by Audio28634_PlaylistManager, and is shown in a
 * RecyclerView. Playback goes through a bound AudioService. Results from the audio service, the
 * playlist manager and the ringtone service arrive as local broadcasts; inner receivers turn them
 * into seek bar, time label, title and play/pause button updates, and a one-second poll moves the
 * seek bar while a track plays. Binding both AudioService and AudioCacheService in onStart, and
 * releasing both in onStop, gates CacheSyncTask, which reconciles each track's cache record with
 * files on disk and with the playing track. Context-menu picks set system sounds after permission
 * checks, share, manage cached copies, control the current track or open a track-information
 * dialog, and shuffle and repeat modes are kept in shared preferences and copied onto both the
 * local and the service playlists.
 */
package fr.norvivan.reciteurs1;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons, as the adapter's row-click
 * target and as the adapter's source of row context menus, so a single instance routes all user
 * input for the screen.
 */
public class Audio28634 extends AndromoActivity implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	/**
	 * Shared by all instances of this screen; it is used only by isParentReachable to decide
	 * whether up-navigation has a parent screen.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private static boolean enabled = true;

	/**
	 * Registered with the local broadcast manager in onStart for five playback actions and
	 * unregistered in onStop, so it only receives events while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String text = "";

			// Every event is dropped when the service is playing some other playlist, so playback
			// started from another screen cannot change this screen's seek bar, title or buttons.
			if (!Audio28634.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("fr.norvivan.reciteurs1.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("fr.norvivan.reciteurs1.extra.STATE");

				// The extra must hold the exact name of a PlaybackState constant, since
				// Enum.valueOf throws for any other string.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// While paused the blinker repeatedly toggles the current-time label; the
					// Playing, Preparing and Stopped branches call stopBlinking, which leaves the
					// label visible.
					case Paused:
						Audio28634.this.updatePlayPauseButtons(false);
						if (Audio28634.this.blinker != null) {
							Audio28634.this.blinker.start();
						}
						break;
					case Playing:
						// refreshPlayerUi re-reads duration and position from the service and
						// posts the one-second progress poll, which stops rescheduling itself once
						// the service stops playing.
						Audio28634.this.refreshPlayerUi();
						Audio28634.this.updatePlayPauseButtons(true);
						Audio28634.this.stopBlinking();
						break;
					// A new track is being prepared, so the title is taken from the service, the
					// pause button is shown ahead of playback and the position is reset to zero
					// because the new track's duration is not yet known.
					case Preparing:
						if (Audio28634.this.audioService != null) {
							Audio28634.this.setTrackTitle(Audio28634.this.audioService.getNowPlayingText());
						}
						Audio28634.this.updatePlayPauseButtons(true);
						Audio28634.this.stopBlinking();
						if (Audio28634.this.seekBar != null) {
							Audio28634.this.seekBar.setProgress(0);
						}
						Audio28634.this.setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so a Stopped event that arrives before
						// refreshPlayerUi runs again looks the view up here before resetting it.
						if (Audio28634.this.seekBar == null) {
							Audio28634.this.seekBar = ((SeekBar) Audio28634.this
									.findViewById(R.id.seekbar));
						}
						if (Audio28634.this.seekBar != null) {
							Audio28634.this.seekBar.setProgress(0);
						}
						Audio28634.this.setCurrentTime("0:00");
						Audio28634.this.updatePlayPauseButtons(false);
						Audio28634.this.stopBlinking();
						// A title showing the no_track text is kept, while any other title is
						// blanked, so a stopped player shows either that text or nothing.
						if ((Audio28634.this.statusText != null)
								&& !Audio28634.this.statusText
										.equals(Audio28634.this
												.getString(R.string.no_track))) {
							Audio28634.this.setTrackTitle("");
						}

						break;
				}

				// Rows are redrawn after every state change so their appearance follows the new
				// playback state.
				RecyclerView.Adapter adapter = Audio28634.this.recycler
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fr.norvivan.reciteurs1.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio28634.this.seekBar != null) {
					int pos = intent
							.getIntExtra(
									"fr.norvivan.reciteurs1.extra.SEEK_POSITION",
									0);
					Audio28634.this.seekBar.setProgress(pos);
					Audio28634.this.setCurrentTime(TimeFormatter.format(pos));
				}

			} else if ("fr.norvivan.reciteurs1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text is shown as no_track; a real text is blanked while the
				// service is Stopped and the title is not no_track, matching the Stopped handling
				// above.
				text = intent
						.getStringExtra("fr.norvivan.reciteurs1.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = Audio28634.this.getString(R.string.no_track);
				} else {
					if ((Audio28634.this.audioService != null)
							&& (Audio28634.this.audioService.getState() == AudioService.PlaybackState.Stopped)
							&& ((Audio28634.this.statusText != null) && (!Audio28634.this.statusText
									.equals(Audio28634.this
											.getString(R.string.no_track))))) {
						text = "";
					}
				}
				Audio28634.this.setTrackTitle(text);
			} else if ("fr.norvivan.reciteurs1.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("fr.norvivan.reciteurs1.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title unchanged.
				text = intent
						.getStringExtra("fr.norvivan.reciteurs1.extra.ERROR_MESSAGE");
				if (text != null) {
					Audio28634.this.setTrackTitle(text);
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Handles the replies to the LOAD, EXPAND and SAVE requests this screen sends to
	 * Audio28634_PlaylistManager; the manager passes the playlist itself through its static
	 * current-playlist slot, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, because isSamePlaylist must compare
				// the service's list with the list shown until now; it is true when the service
				// has no list at all or holds this screen's list.
				boolean wasPlaying = (Audio28634.this.audioService != null)
						&& ((Audio28634.this.audioService.getPlaylist() == null) || (Audio28634.this.audioService
								.getPlaylist().isSamePlaylist(Audio28634.this.playlist)));

				// The modes are read first so that the newly loaded playlist carries the user's
				// saved shuffle and repeat choices rather than whatever was stored with it.
				Playlist.RepeatMode repeat = Audio28634.this.getRepeatMode();
				Playlist.ShuffleMode mode = Audio28634.this.getShuffleMode();
				Playlist p = Audio28634_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio28634.this.playlist = p;

					Audio28634.this.playlist.repeatMode = repeat;
					Audio28634.this.playlist.shuffleMode = mode;

					// Carries the service's current track index and state over to the new list and
					// hands the list to the service before the adapter and indicators are
					// refreshed.
					Audio28634.this.syncServicePlaylist(Audio28634.this.playlist);

					Audio28634.this.refreshAdapter();
					Audio28634.this.updateShuffleIndicator(Audio28634.this.getShuffleMode());
					Audio28634.this.updateRepeatIndicator(Audio28634.this.getRepeatMode());

					// Saving stores this instance in the manager's slot and starts a SAVE request,
					// so the copy on disk matches the modes just applied.
					Audio28634.this.savePlaylist();

					// When the service was already on this list, or had none, it is given the new
					// instance again and its resume position is reset to 0, so playback does not
					// jump to an offset saved for the old instance.
					if (wasPlaying) {
						Audio28634.this.audioService
								.setPlaylist(Audio28634.this.playlist);
						Audio28634.this.audioService.resumePosition = 0;
					}

					Audio28634.this.refreshPlayerUi();

					// A load that completes while the service is paused on this list restarts the
					// blinking time label, which refreshPlayerUi does not do on its own.
					if ((Audio28634.this.audioService != null)
							&& (Audio28634.this.isPlayingCurrentPlaylist())
							&& (Audio28634.this.audioService.getState() == AudioService.PlaybackState.Paused)
							&& (Audio28634.this.blinker != null)) {
						Audio28634.this.blinker.start();
					}
				}

				return;
			}

			// The manager found no usable saved copy, so the list is rebuilt from the resource
			// arrays; that reply arrives later as PLAYLIST_EXPANDED.
			if ("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Audio28634.this.expandPlaylist();

				return;
			}

			// Mirrors the loaded case, except that no save is started here, because expandPlaylist
			// already asks the manager to save after expanding, and the refresh animation started
			// by expandPlaylist is stopped even when no playlist came back.
			if ("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean wasPlaying = (Audio28634.this.audioService != null)
						&& ((Audio28634.this.audioService.getPlaylist() == null) || (Audio28634.this.audioService
								.getPlaylist().isSamePlaylist(Audio28634.this.playlist)));

				Playlist.RepeatMode repeat = Audio28634.this.getRepeatMode();
				Playlist.ShuffleMode mode = Audio28634.this.getShuffleMode();
				Playlist p = Audio28634_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio28634.this.playlist = p;

					Audio28634.this.playlist.repeatMode = repeat;
					Audio28634.this.playlist.shuffleMode = mode;

					Audio28634.this.syncServicePlaylist(Audio28634.this.playlist);

					Audio28634.this.refreshAdapter();
					Audio28634.this.updateShuffleIndicator(Audio28634.this.getShuffleMode());
					Audio28634.this.updateRepeatIndicator(Audio28634.this.getRepeatMode());

					if (wasPlaying) {
						Audio28634.this.audioService
								.setPlaylist(Audio28634.this.playlist);
						Audio28634.this.audioService.resumePosition = 0;
					}
				}

				Audio28634.this.stopRefreshAnimation();

				return;
			}

			if ("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			// PLAYLIST_SAVED and any unrecognised action end here; only ERROR goes on to read a
			// status.
			if (!"fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.ERROR".equals(action)) {
				return;
			}
			String strStatus = intent
					.getStringExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.STATUS");
			if (strStatus != null) {
				// Only an expansion error changes the UI, by stopping the refresh animation; load
				// and save errors are received but leave the screen as it is. An unknown status
				// name makes valueOf throw.
				switch (PlaylistStatus.valueOf(strStatus)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio28634.this.stopRefreshAnimation();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the two results of SetRingtoneService;
	 * both branches take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("fr.norvivan.reciteurs1.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Hold the sound request code (1 ringtone, 2 notification, 3 alarm) and the row position
	 * across the permission dialogs and the system settings screen; -1 in either means no request
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast so that a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Both colors are recomputed in applyToolbarColor, which runs at the end of onCreate and on
	 * each swatch callback; the initial values matter only before that.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceStarting is set just before bindService and serviceBound in onServiceConnected;
	 * onStop unbinds when either is true and then clears both, and onStart binds again only when
	 * both are false.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private boolean serviceStarting = false;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Same bound and starting pair as for the audio service, applied to the cache service
	 * connection.
	 */
	private boolean cacheBound;
	private boolean cacheStarting;
	private AudioCacheService cacheService;
	private CacheEventListener loadTask;
	/**
	 * Non-null once startCacheSync has launched a sync for the current binding; onStop cancels it
	 * and clears it, so the next onStart's bindings can run a fresh sync.
	 */
	private CacheSyncTask cacheTask;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private int rotation = -1;

	/**
	 * Stays -1 until onCreate fills it from AppInfo; the share actions use it to name the app when
	 * no track text is available.
	 */
	int defaultTitleId = -1;

	/**
	 * True when the track list comes from Audio28634_PlaylistManager (load or expand) instead of
	 * being built directly; it also decides whether onStop saves the list and onRestart reloads
	 * it.
	 */
	private boolean playlistExpandable;
	private boolean needsAutoPlay;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh animation made before the options menu exists;
	 * onCreateOptionsMenu starts the animation once the refresh item is available.
	 */
	private boolean refreshAnimationPending;
	private boolean needRefreshAction;
	/**
	 * Together with the trackInfo fields below, this is the content of the track-information
	 * dialog (id 2); onSaveInstanceState and onCreate carry all of it across recreation so the
	 * dialog can be rebuilt with the same text and scroll position.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The item whose information is being fetched while the progress dialog (id 3) is showing;
	 * onCreate treats a non-null saved value as an interrupted fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch for the information dialog; it is cancelled when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	BackgroundLoadTask infoTask;
	/**
	 * Holds the uri of the last live stream whose metadata lookup returned null;
	 * isDifferentFromLast uses it so that a repeat request for that uri shows empty metadata
	 * without another lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * Row index to play once both a playlist and the service are available, taken from the
	 * launching intent's AutoPlayTrack extra; -1 means none, and it is cleared after the first
	 * use.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recycler;

	protected LinearLayoutManager layoutManager;

	/**
	 * May be swapped for the service's own instance in onServiceConnected, after which this screen
	 * and the service share one object and its index.
	 */
	private Playlist playlist;

	private TextView titleView;
	/**
	 * Mirrors the title text through setTrackTitle; several checks compare it with the no_track
	 * string to tell a real title from the placeholder.
	 */
	private String statusText;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object is taken from the binder's serviceReference; later steps still
			// check audioService for null before using it.
			Audio28634.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio28634.this.serviceBound = true;
			Audio28634.this.refreshPlayerUi();
			if ((Audio28634.this.audioService != null) && (Audio28634.this.isPlayingCurrentPlaylist())
					&& (Audio28634.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (Audio28634.this.blinker != null) {
					Audio28634.this.blinker.start();
				}
			}
			// If the service already holds a non-empty list that isSamePlaylist matches, that
			// instance replaces the local one so its current index and state are kept; if the
			// service's list is null or empty it receives the local list; a different non-empty
			// list is left untouched.
			if ((Audio28634.this.playlist != null) && (Audio28634.this.audioService != null)) {
				Playlist servicePlaylist = Audio28634.this.audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (Audio28634.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio28634.this.playlist = servicePlaylist;
						Audio28634.this.audioService.resumePosition = 0;
						Audio28634.this.audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) Audio28634.this.recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio28634.this.audioService.setPlaylist(Audio28634.this.playlist);
					Audio28634.this.audioService.resumePosition = 0;
					Audio28634.this.audioService.setAutoResume(false);
				}
				// An explicit AutoPlayTrack index wins over needsAutoPlay, which starts from row
				// 0; both flags are cleared so the start happens once per screen.
				if (Audio28634.this.autoPlayTrack >= 0) {
					Audio28634.this.playTrackAt(Audio28634.this.autoPlayTrack);
					Audio28634.this.autoPlayTrack = -1;
					Audio28634.this.needsAutoPlay = false;
				} else if (Audio28634.this.needsAutoPlay) {
					Audio28634.this.playTrackAt(0);
					Audio28634.this.needsAutoPlay = false;
				}
			}
			Audio28634.this.updateShuffleIndicator(Audio28634.this.getShuffleMode());
			Audio28634.this.updateRepeatIndicator(Audio28634.this.getRepeatMode());
			// The sync needs both connections; whichever connection completes second actually
			// starts it, since startCacheSync checks both bound flags.
			Audio28634.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio28634.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is pointed at its shared file and then merges this screen's file
			// before the sync runs, so the sync reads merged records.
			Audio28634.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio28634.this.cacheBound = true;
			Audio28634.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio28634.this.cacheService.loadAndMerge("Audio28634_cache.dat");
			Audio28634.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio28634.this.cacheBound = false;
			Audio28634.this.loadTask = null;
		}
	};

	// Runs the cache sync once both services are connected.
	private void startCacheSync() {
		// Runs at most one sync per pair of bindings: both services must be connected and no task
		// may be stored yet.
		if ((this.serviceBound) && (this.cacheBound) && (this.cacheTask == null)) {
			this.cacheTask = new CacheSyncTask();
			this.cacheTask.activity = this;
			this.cacheTask.execute();
		}
	}

	// Toggles the current-time label while playback is paused.
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (Audio28634.this.currentTimeView != null) {
				if (Audio28634.this.blinkVisible) {
					Audio28634.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio28634.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio28634.this.blinkVisible = !Audio28634.this.blinkVisible;
			}
		}
	});

	/**
	 * Polls the service every 1000 ms while it is playing and stops rescheduling itself as soon as
	 * isPlaying is false; refreshPlayerUi posts the first run.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio28634.this.audioService != null) {
				if (Audio28634.this.seekBar != null) {
					int position = Audio28634.this.audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar still receives -1,
					// which ProgressBar clamps into its range, and the label shows 0:00.
					if (position != -1) {
						Audio28634.this.seekBar.setProgress(position);
						Audio28634.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio28634.this.seekBar.setProgress(position);
						Audio28634.this.setCurrentTime("0:00");
					}
					if (Audio28634.this.audioService.isPlaying()) {
						Audio28634.this.seekBar.postDelayed(Audio28634.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The view is looked up lazily and cached; if the current layout has no such view the text is
	 * dropped without error.
	 */
	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the saved state and the
	 * no_track comparisons still see the latest title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Builds the share text for a track. For example, title Song, artist A, no album and year 1999
	 * give Song (A, 1999); a shareable uri is appended after a space; an item with no title falls
	 * back to its uri alone. The result is then placed into the listening_to string.
	 */
	private String describeItem(AudioItem i) {
		String text = "";
		if (i != null) {
			text = i.title;
			if ((text != null) && (text.length() > 0)) {
				String artist = i.artist;
				String album = i.album;
				String year = i.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					StringBuilder builder = new StringBuilder(text);
					builder.append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ").append(album);
						}
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasAlbum) {
						builder.append(album);
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasYear) {
						builder.append(year);
					}
					builder.append(")");
					text = builder.toString();
				}
				if (i.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + i.uri;
				}
			} else {
				text = "";
				String uri = i.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = i.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the pending request first, because the permission result and the rationale dialog
	 * both read it back later; the sound is set at once only when storage permission is already
	 * granted.
	 */
	private void requestStorageForSound(int requestCode, int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, OK requests the permission with the stored code
			// and Cancel or back dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio28634.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio28634.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio28634.this.pendingRequestCode = -1;
								Audio28634.this.pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio28634.this.pendingRequestCode = -1;
						Audio28634.this.pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Permission is already granted, so the request code is mapped straight to a sound
			// type and the pending pair is cleared; codes other than 1 to 3 fall through and do
			// nothing.
			switch (requestCode) {
				case 1:
					setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(position, RingtoneManager.TYPE_ALARM);
			}
			this.pendingRequestCode = -1;
			this.pendingPosition = -1;
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist exists, the position is valid and the
	 * item is not a live stream, and a ringtone needs telephony. It then hands the item, the
	 * playlist folder and the type to SetRingtoneService, whose outcome comes back as a local
	 * broadcast.
	 */
	private void setSystemSound(int position, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem i = null;
				if (this.playlist.isValidIndex(position)) {
					i = this.playlist.getItem(position);
				}
				if (i != null) {
					if (i.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
								getSoundTypeName(ringtoneType)
						}), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.AUDIO_ITEM", i);
					intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
					getSoundTypeName(ringtoneType)
			}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are named; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String returnValue = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				returnValue = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				returnValue = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				returnValue = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return returnValue;
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row position, which
	 * onContextItemSelected reads back. The info entry (group 6) needs a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				AudioItem i = this.playlist.getItem(position);
				if (i != null) {
					menu.setHeaderTitle(i.title);

					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((this.ringtoneEnabled) && (hasTelephony())) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Negative positions, which a row can report when it is no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up the views, restores any saved dialog and playlist state, and then either waits on a
	 * playlist manager already at work, starts a load, or builds the list directly from resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio28634_activity_title);

		// setInflatedId(NO_ID) lets the inflated controls keep the id from their own layout
		// instead of taking the stub's id; if inflation yields nothing the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler view; the later calls on it assume it was found.
		this.recycler = findViewById(R.id.recycler);
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);

		if (this.defaultTitleId == -1) {
			this.defaultTitleId = AppInfo.getAppNameResId(this);
		}
		boolean wasShowingTrackInfo = false;
		// A saved pendingItem means a track-info fetch was interrupted; it later makes the
		// playlist load use a maximum age of 0.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				wasShowingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.needsAutoPlay = false;
		// If the manager is already loading or expanding, no second request is sent; on a fresh
		// start only the expandable and refresh flags are recomputed, and the refresh animation is
		// resumed when an expansion is under way.
		if (Audio28634_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio28634_track_types, R.array.Audio28634_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio28634_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio28634_track_types, R.array.Audio28634_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The maximum age is 86,400,000 ms, which is 24 hours, unless the information
				// dialog was showing or being fetched, in which case 0 is passed.
				long maxAgeMillis = ((this.showingTrackInfo) || (wasShowingTrackInfo)) ? 0L : 86400000L;

				loadPlaylist(maxAgeMillis);
			} else {
				// A list that cannot be expanded is built here from the resource arrays with the
				// saved modes and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio28634/playlist_266803_266178_28634";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio28634_track_files, R.array.Audio28634_track_titles,
						R.array.Audio28634_track_descriptions, R.array.Audio28634_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.className = getClass().getName();
				this.playlist = tracksBuilder.build();
				refreshAdapter();
			}
		}
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));

		// The window manager supplies the display rotation, which is recorded in the rotation
		// field.
		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// -1 tells applyToolbarColor to take its colors from the toolbar theme instead of from a
		// palette swatch.
		applyToolbarColor(-1);
	}

	/**
	 * Asks the manager to read the saved list file; the answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the age limit is passed to the manager as given.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.action.LOAD", null, this, Audio28634_PlaylistManager.class);

		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio28634_playlist.json");
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE request starts, because
	 * the manager saves that slot rather than data carried in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.action.SAVE", null, this, Audio28634_PlaylistManager.class);

		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio28634_playlist.json");

		Audio28634_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

	/**
	 * Dialog 2 shows track information and dialog 3 is the progress dialog shown while that
	 * information is fetched. With managed dialogs, showDialog creates each one once,
	 * onPrepareDialog runs on every show, and removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so updateTrackInfoViewsFor can fill it and
				// onSaveInstanceState can read its scroll position.
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio28634.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio28634.this.showingTrackInfo = false;
					}
				}).create();

				break;
			case 3:
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, clears the pending item and
				// removes the dialog, so the next showDialog(3) starts a new fetch.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio28634.this.infoTask != null) {
							Audio28634.this.infoTask.cancel(true);
							Audio28634.this.infoTask = null;
							Audio28634.this.pendingItem = null;
							Audio28634.this.removeDialog(3);
						}
					}
				});
				dialog = dlg;
				break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Fills the information dialog from the trackInfo fields: the title falls back to
	 * track_has_no_title, and each other section's heading, separator and text are shown only when
	 * that field is non-empty and hidden otherwise. The saved scroll offset is applied only when a
	 * description is shown.
	 */
	static void updateTrackInfoViewsFor(Audio28634 a) {
		if (a.trackInfoView == null) {
			return;
		}
				TextView titleText = a.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((a.trackInfoTitle != null) && (a.trackInfoTitle.length() > 0) ? a.trackInfoTitle
							: a.getString(R.string.track_has_no_title));
				}
				View artistHeading = a.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = a.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = a.trackInfoView.findViewById(R.id.artist_text);
				if ((a.trackInfoArtist != null) && (a.trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(a.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = a.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = a.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = a.trackInfoView.findViewById(R.id.album_text);
				if ((a.trackInfoAlbum != null) && (a.trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(a.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = a.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = a.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = a.trackInfoView.findViewById(R.id.year_text);
				if ((a.trackInfoYear != null) && (a.trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(a.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = a.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = a.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = a.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((a.trackInfoShoutcast != null) && (a.trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(a.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = a.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = a.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = a.trackInfoView.findViewById(R.id.description_text);
				if ((a.trackInfoDescription != null) && (a.trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(a.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = a.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, a.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
	}

	/**
	 * Dialog 2 is refilled each time it is shown; dialog 3 is where a fetch starts, chosen by item
	 * kind: live stream metadata, tags read from a bundled asset, or tags read from a remote uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				updateTrackInfoViewsFor(this);
				return;
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// A live stream is looked up unless its uri equals lastBadHtml, the last stream
				// that returned no metadata; in that case empty metadata is shown at once.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLast(item.uri)) {
						this.pendingItem = item;
						AsyncTaskCallback<StreamMetadata> streamListener = new AsyncTaskCallbackBase<StreamMetadata>() {
							@Override
							public void onSucceeded(StreamMetadata metadata) {
								// A null result records this uri as bad before the dialog is shown
								// with whatever arrived.
								if (metadata == null) {
									Audio28634.this.lastBadHtml = item.uri;
								}
								Audio28634.this.showTrackInfo(item, metadata);
							}
						};
						LiveStreamInfoTask streamTask = new LiveStreamInfoTask(streamListener);
						this.infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				this.pendingItem = item;
				// Tag results fall back to the item's own title and description, the stream text
				// is cleared and the scroll reset, and the dialog switch is posted to the UI
				// handler because this callback does not post on its own.
				AsyncTaskCallback<TrackTags> trackListener = new AsyncTaskCallbackBase<TrackTags>() {
					@Override
					public void onSucceeded(final TrackTags tags) {
						final String title = tags != null ? tags.title : null, album = tags != null ? tags.album : null, artist = tags != null ? tags.artist : null, year = tags != null ? tags.year : null;
						Audio28634.this.infoTask = null;
						Audio28634.this.pendingItem = null;
						if (Audio28634.this.handler != null) {
							Audio28634.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio28634.this.removeDialog(3);
									Audio28634.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
									Audio28634.this.trackInfoAlbum = album;
									Audio28634.this.trackInfoArtist = artist;
									Audio28634.this.trackInfoYear = year;
									Audio28634.this.trackInfoShoutcast = "";
									Audio28634.this.trackInfoDescription = item.description;
									Audio28634.this.trackInfoScrollY = 0;
									Audio28634.this.showingTrackInfo = true;
									Audio28634.this.showDialog(2);
								}
							});
						}
					}
				};
				// Assets are opened as folder/uri when the playlist has a non-empty folder,
				// otherwise by uri alone; an openFd failure still shows the dialog, with no
				// metadata.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackListener);
					this.infoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio28634.this.showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackListener);
				this.infoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after a restore that saved none, the progress
			// dialog is removed instead of being left open.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio28634.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Stops any fetch and drops the service reference; unbinding and receiver removal already
	 * happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position and playback state each time the screen leaves the
		// foreground.
		savePlaybackState();

		this.retainingInstance = false;
	}

	/**
	 * For a manager-driven list, a status of EXPANDED triggers a new expansion and SAVED triggers
	 * a load with the 24-hour limit; other statuses leave the list unchanged.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio28634_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// flag again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view at save time, so a restored dialog
	 * reopens at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimationPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Each bind and registration is guarded by its flag or field, so a repeated onStart does not
	 * bind or register twice; onStop undoes every step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		if ((!this.serviceBound) && (!this.serviceStarting)) {
			this.serviceStarting = true;

			Intent intent = new Intent("fr.norvivan.reciteurs1.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		if ((!this.cacheBound) && (!this.cacheStarting)) {
			this.cacheStarting = true;
			bindService(new Intent("fr.norvivan.reciteurs1.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.norvivan.reciteurs1.broadcast.STATE_CHANGED");
			filter.addAction("fr.norvivan.reciteurs1.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.norvivan.reciteurs1.broadcast.POSITION_CHANGED");
			filter.addAction("fr.norvivan.reciteurs1.broadcast.TRACK_CHANGED");
			filter.addAction("fr.norvivan.reciteurs1.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.norvivan.reciteurs1.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Runs before the service connects, so the screen first shows the no-track state and
		// onServiceConnected refreshes it once the service is available.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when the manager is idle, so a save does not overlap a load or
		// expansion that is still running.
		if ((this.playlistExpandable) && (!Audio28634_PlaylistManager.isBusy(this))) {
			savePlaylist();
		}

		// The sync is cancelled because both connections are released below; the task checks
		// isCancelled in its loops and skips its adapter refresh.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// A bind still pending, or one whose service disconnected, is released too.
		if ((this.serviceBound) || (this.serviceStarting)) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		if ((this.cacheBound) || (this.cacheStarting)) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheStarting = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are looked up again on the next refresh instead of reusing references from
		// before the stop.
		this.titleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 means no swatch color, so the controls keep their background;
	 * applyToolbarColor still runs with the dark color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryDarkColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(primaryDarkColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the system write-settings screen. If writing is now allowed,
		// the stored request resumes through requestStorageForSound; otherwise the pending request
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((this.pendingRequestCode != -1) && (this.pendingPosition != -1)) {
					requestStorageForSound(this.pendingRequestCode, this.pendingPosition);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 map to ringtone, notification and alarm; the sound is set only when the
		// first result is granted, and the pending pair is cleared in every case, including the
		// default one.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingPosition = -1;
	}

	/**
	 * Before API level 23 there is no separate write-settings permission, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean returnValue = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			returnValue = Settings.System.canWrite(this);
		}
		return returnValue;
	}

	/**
	 * Without a telephony manager the device is assumed to have telephony; otherwise any phone
	 * type except none counts.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * The active color is the toolbar theme's text color, or primaryDarkColor when one is passed;
	 * the inactive color is a secondary shade derived from the toolbar color. Shuffle and repeat
	 * start with the inactive tint until their indicator methods recolor them.
	 */
	private void applyToolbarColor(int primaryDarkColor) {
		if (primaryDarkColor == -1) {
			int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				this.activeColor = ThemeUtils.getToolbarTextColor(ThemeUtils.getToolbarColor(this, toolbarResId));
			}
		} else {
			this.activeColor = primaryDarkColor;
		}
		this.inactiveColor = this.activeColor;
		int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarResId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarColor(this, toolbarResId), this.activeColor);
		}
		ImageView iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings page for this
	 * package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:fr.norvivan.reciteurs1"));

						Audio28634.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio28634.this.pendingRequestCode = -1;
						Audio28634.this.pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio28634.this.pendingRequestCode = -1;
				Audio28634.this.pendingPosition = -1;
			}
		});
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int filterColor;
			// After the switch the tint is applied again with filterColor, so for ALL_TRACKS the
			// visible tint is activeColor, and ONE_TRACK differs from it by its icon.
			switch (repeat) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = this.inactiveColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = this.activeColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					iv.setColorFilter(filterColor);
					filterColor = this.activeColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = this.inactiveColor;
					iv.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator and commits it to
	 * preferences, where getRepeatMode reads it next; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeat);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Shuffle and repeat modes are kept in this file, separate from the per-activity preferences
	 * that savePlaybackState uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("fr.norvivan.reciteurs1.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The local list is shuffled when shuffle is switched on; the service's list is shuffled only
	 * when it lacks the local list's tracks, for instance it is not reshuffled when the two have
	 * the same tracks, such as after onServiceConnected adopted the service's instance.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (this.audioService != null) {
			serviceList = this.audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					(this.playlist != null ? !serviceList.hasSameTracks(this.playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());

				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * The stored name wins and defaults to SEQUENTIAL, so the playlist and service fallbacks are
	 * reached only when the preferences object is null; a stored name that is not a constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffle == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeat == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
	 * uses the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int filterColor;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = this.inactiveColor;
					break;
				case SHUFFLE:
					filterColor = this.activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = this.inactiveColor;
					button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * When the menu item does not exist yet, the request stays pending for onCreateOptionsMenu;
	 * otherwise the item's action view is expanded and the request cleared.
	 */
	private void startRefreshAnimation() {
		this.refreshAnimationPending = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);

			this.refreshAnimationPending = false;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimationPending = false;
	}

	/**
	 * Re-reads the seek bar and fills it from the service when the service is on this playlist:
	 * maximum and position, time labels, title, listeners and the progress poll. Otherwise
	 * everything is reset to zero and no_track, and the rows are redrawn.
	 */
	private void refreshPlayerUi() {
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					String text = "0:00";
					// The service's title is used only when no title view has been found yet, no
					// status is set, or the status is the no_track placeholder; any other current
					// title is kept.
					if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int progress = this.audioService.getCurrentPosition();
					if (progress != -1) {
						this.seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
					} else {
						this.seekBar.setProgress(0);
					}
					setCurrentTime(text);

					text = "0:00";
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					}
					setTotalTime(text);

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// The listener is set again on every refresh; only changes made by the user seek,
				// and seeking is sent to the service only when it is playing this list, while the
				// label follows the drag in either case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if ((fromUser) && (Audio28634.this.audioService != null)) {
							if (Audio28634.this.isPlayingCurrentPlaylist()) {
								Audio28634.this.audioService.seekTo(progress);
							}
							Audio28634.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and the playlist's state
	 * and index in this activity's own preferences; refreshAdapter scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int scrollPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPos == RecyclerView.NO_POSITION) {
				scrollPos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPos);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when playback is active on this screen's list; in every
		// other case the play button is shown, so exactly one of the two is visible.
		boolean pause = (playing) && (isPlayingCurrentPlaylist());
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (pause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (pause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when both objects exist and the service holds the same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * The same click listener serves OK and Cancel; it tells them apart by the button constant
	 * passed as which.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Nothing happens until the time view has been found, because the label must be made visible
	 * again after the blinker stops.
	 */
	private void stopBlinking() {
		if ((this.blinker != null) && (this.currentTimeView != null)) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// True when the cache service holds a file on disk for the given cache path.
	private boolean cachedFileExists(String path) {
		return (this.cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(this.cacheService.getLocalPath(path)).exists();
	}

	// Carries the service's current track and state over to a freshly loaded playlist, then hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// For example, if the service is at index 3 but the item there is not its
					// current track, the track is searched in the new list, first with indexOf and
					// then by uri; when nothing matches the index stays -1 and is not applied.
					if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem()))) {
						AudioItem musicTrack = this.audioService.getCurrentItem();
						if (musicTrack != null) {
							currentTrack = newPlaylist.indexOf(musicTrack);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(musicTrack.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Whenever the service has any list, the new list takes over its playback state
				// before the service receives it.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.resumePosition = 0;
		}
	}

	/**
	 * The index is set on the local list first, then the service receives that list and a play
	 * request for the position; if the service is not bound yet the same intent is used to bind
	 * it, otherwise the UI is refreshed at once.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = this.recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((AudioListAdapter) adapter).getItem(position);
		}
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.resumePosition = 0;
				this.audioService.setAutoResume(false);

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", position);
				startService(intent);

				this.titleView = null;
				if (!this.serviceBound) {
					this.serviceStarting = true;
					bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * A placeholder list with the path and current modes is put in the manager's slot before
	 * EXPAND is sent, with the resource arrays and a request to save once expanded; the result
	 * comes back as PLAYLIST_EXPANDED, which stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("fr.norvivan.reciteurs1.Audio28634.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio28634_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio28634/playlist_266803_266178_28634";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio28634_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio28634_track_files);
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio28634_track_titles);
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio28634_track_descriptions);
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio28634_track_types);
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio28634_playlist.json");
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current list, scrolls to the
	 * saved row, and then consumes a pending auto-play request once both a list and the service
	 * exist.
	 */
	private void refreshAdapter() {
		if (this.recycler == null)
		{
			return;
		}
		if (this.recycler.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio28634);

			this.recycler.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollPos = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(scrollPos);
			}
		}
		if ((this.playlist != null) && (this.audioService != null)) {
			boolean sameList;
			if (this.autoPlayTrack >= 0) {
				sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Because && binds tighter than ||, the track starts when the service is stopped,
				// or when it is paused on a different playlist; the request is cleared either way.
				if ((this.audioService.isStopped()) || (this.audioService.isPaused()) && (!sameList)) {
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.needsAutoPlay = false;
			} else if (this.needsAutoPlay) {
				sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) || (this.audioService.isPaused()) && (!sameList)) {
					playTrackAt(0);
				}
				this.needsAutoPlay = false;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio28634_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A null uri counts as not different, so no lookup is started for it.
	 */
	private boolean isDifferentFromLast(String text) {
		return (text != null) && (!text.equals(this.lastBadHtml));
	}

	static void clearPendingTrackInfoFor(Audio28634 a) {
		a.infoTask = null;
		a.pendingItem = null;
	}

	static void resetTrackInfoDialogFor(Audio28634 a) {
		a.trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending fetch at once, then on the UI thread replaces the progress dialog with
	 * the information dialog. Live stream metadata, compared by reference with
	 * StreamMetadata.empty(), adds the song title after two line breaks and a block of status and
	 * listener lines; artist, album and year are blanked.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		clearPendingTrackInfoFor(this);
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio28634.this.removeDialog(3);

					String shoutcast = "";

					if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						String crlf = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							Audio28634.this.trackInfoTitle = (item.title + crlf + crlf + metadata.getSongTitle());
						}
						else
						{
							Audio28634.this.trackInfoTitle = item.title;
						}
						// A non-zero status selects the online text and zero the offline text.
						StringBuilder builder = new StringBuilder(Audio28634.this.getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline));

						builder.append(crlf).append(Audio28634.this.getString(R.string.metadata_current_listeners, new Object[]{
								metadata.currentListeners, metadata.uniqueListeners
						}));

						builder.append(crlf).append(Audio28634.this.getString(R.string.metadata_peak_listeners, new Object[]{
								metadata.peakListeners
						}));

						builder.append(crlf).append(Audio28634.this.getString(R.string.metadata_max_listeners, new Object[]{
								metadata.maxListeners
						}));

						builder.append(crlf).append(Audio28634.this.getString(R.string.metadata_bitrate, new Object[]{
								metadata.bitrate
						}));

						shoutcast = builder.toString();
					}
					else
					{
						Audio28634.this.trackInfoTitle = item.title;
					}
					Audio28634.this.trackInfoShoutcast = shoutcast;

					Audio28634.this.trackInfoArtist = "";
					Audio28634.this.trackInfoAlbum = "";
					Audio28634.this.trackInfoYear = "";

					Audio28634.this.trackInfoDescription = item.description;

					resetTrackInfoDialogFor(Audio28634.this);

					Audio28634.this.showingTrackInfo = true;
					Audio28634.this.showDialog(2);
				}
			});
		}
	}

	/**
	 * Empty or null messages are ignored; the shared Toast gets the new text and is shown again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Play sends the list's current index with the play action; prev and next go to the
		// service while it plays this list and otherwise only move the local index and redraw the
		// rows.
		int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.resumePosition = 0;

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int trackNumber = 0;
				if (this.playlist != null) {
					trackNumber = this.playlist.getCurrentIndex();
				}
				intent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", trackNumber);

				intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each press moves repeat through OFF, then ONE_TRACK, then ALL_TRACKS and back to
			// OFF.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateTrackContextMenu; the group id selects the
		// action.
		int position = item.getItemId();
		if (position != -1) {
			String shareText = null;
			Intent intent = null;
			boolean positionReset = false;
			switch (item.getGroupId()) {
				// Groups 1 to 3 first need permission to write system settings; once that is
				// available, requestStorageForSound checks storage permission and then sets the
				// sound.
				case 1:
					if (this.ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStorageForSound(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageForSound(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageForSound(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// Shares the row's description as plain text; a missing item or playlist shows an
				// error and starts nothing.
				case 4:
					if (this.shareEnabled) {
						if (this.playlist != null) {
							AudioItem i = this.playlist.getItem(position);
							if (i != null) {
								shareText = describeItem(i);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, new Object[]{
											AppInfo.getAppName(this, this.defaultTitleId)
									});
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Downloads the track and plays it afterwards: the play intent, with the playlist
				// id, manager prefix and an intent that reloads the list file, is wrapped in a
				// PendingIntent that the cache service fires once the download is done.
				case 11:
					if (this.playlist != null) {
						AudioItem i = this.playlist.getItem(position);
						if ((i != null)
								&& (i.isCacheable())
								&& (!i.type.isLiveStream())) {
							// Separate RequestIds values keep the load and play PendingIntents
							// distinct, since getService returns an existing PendingIntent for a
							// matching intent with the same request code.
							int startId = RequestIds.next();
							intent = new Intent("fr.norvivan.reciteurs1.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", position);

							intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);
							if (this.playlist != null)
							{
								intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_ID", this.playlist.id);
							}
							intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_MANAGER_PREFIX", Audio28634_PlaylistManager.getPrefix());
							if ((i.title != null) &&
									(!i.title.isEmpty())) {
								intent.putExtra("fr.norvivan.reciteurs1.extra.TITLE", i.title);
							}

							Intent loadIntent = Audio28634_PlaylistManager.buildLoadIntent(this, "Audio28634_playlist.json");

							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestIds.next(), loadIntent, 0);

							intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent startIntent = PendingIntent.getService(this, startId, intent, 0);
							// Without a PendingIntent nothing is downloaded; the bound cache
							// service is used when available, otherwise a DOWNLOAD intent with
							// autoplay is started.
							if (startIntent != null) {
								if (this.cacheService != null) {
									this.cacheService.download(i.uri, false, true, startIntent);
								} else {
									intent = new Intent("fr.norvivan.reciteurs1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", i.uri);
									intent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", true);
									intent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY_INTENT", startIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

								return true;
							}
						}
					}
					break;
				// Downloads the track for later with no autoplay, using the bound service when
				// available and an intent otherwise.
				case 12:
					if (this.playlist != null) {
						AudioItem i = this.playlist.getItem(position);
						if ((i != null)
								&& (i.isCacheable())
								&& (!i.type.isLiveStream())) {
							if (this.cacheService != null) {
								this.cacheService.downloadWithDefaults(i.uri);
							} else {
								intent = new Intent("fr.norvivan.reciteurs1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", i.uri);
								intent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the selection is consumed
				// with no effect.
				case 13:
					if ((this.playlist != null) && (this.cacheService != null)) {
						AudioItem i = this.playlist.getItem(position);
						if (i != null) {
							this.cacheService.cancelDownload(i.uri);
						}
					}
					break;
				// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
				// starts the fetch for it.
				case 6:
					if (this.playlist != null) {
						AudioItem i = this.playlist.getItem(position);
						if (i != null) {
							this.pendingItem = i;
							showDialog(3);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(position);
					break;
				// Groups 16 and 17 pause or stop only when the row is the current track of the
				// playlist the service is playing, and they reset the resume position first.
				case 16:
					if (this.audioService != null) {
						boolean currentTrack = (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
						if (currentTrack) {
							this.audioService.resumePosition = 0;

							this.audioService.setAutoResume(false);

							intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (this.audioService != null) {
						boolean currentTrack = (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
						if (currentTrack) {
							this.audioService.resumePosition = 0;

							this.audioService.setAutoResume(false);

							intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

							startService(intent);
						}
					}
					break;
				// For the current track the player seeks to 0 and the cached position is cleared;
				// for other rows only the cached position is cleared, and the rows are redrawn
				// when either happens.
				case 18:
					if ((this.audioService != null) && (this.playlist != null)) {
						boolean currentTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
						if (currentTrack) {
							this.audioService.resumePosition = 0;

							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setPosition(this.playlist.getItemUri(position), 0);
							}
							positionReset = true;
						} else if (this.cacheService != null) {
							this.cacheService.setPosition(this.playlist.getItemUri(position), 0);
							positionReset = true;
						}

						if (positionReset) {
							RecyclerView.Adapter adapter = this.recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy through the bound service, or with a DELETE intent when
				// the service is not bound.
				case 19:
					if (this.playlist != null) {
						AudioItem i = this.playlist.getItem(position);
						if (i != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteItem(i.uri);
							} else {
								intent = new Intent("fr.norvivan.reciteurs1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", i.uri);
								startService(intent);
							}
						}
					}
					break;
				// Unknown groups go to the base class; every handled group consumes the selection.
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The share item is forced into the toolbar; the refresh item is kept only for a
	 * manager-driven list, and a refresh animation requested before the menu existed is started
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimationPending) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// The shuffle items leave consumed false, so after their mode is set the selection also
		// reaches the base class; the repeat items are consumed only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				consumed = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				consumed = true;
				break;
			// Shares the service's now-playing text and a shareable uri when a track is prepared,
			// otherwise a description of the list's current item, and falls back to the app name.
			case R.id.share: {
				consumed = true;

				String label = "";
				if ((this.audioService != null)
						&& (this.audioService.isPrepared())) {
					String title = this.audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						label = getString(R.string.listening_to, new Object[]{
								title
						});
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasShareableUri())) {
						if (label.length() > 0) {
							label = label + " ";
						}
						label = label + currentItem.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					label = describeItem(this.playlist.getCurrentItem());
				}
				if (label.length() == 0) {
					label = getString(R.string.listening_to, new Object[]{
							AppInfo.getAppName(this, this.defaultTitleId)
					});
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", label);

				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				consumed = true;
		}

		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = sub.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs doInBackground on a worker thread and reads the activity's playlist and services
	 * directly; onPostExecute then runs on the UI thread and redraws the rows if any cache record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio28634 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
				// shouldCache is true when cache storage is available; shouldCacheAndPlay reflects
				// the auto-resume setting and allows queued downloads to be restarted.
				boolean shouldCache = CacheSettings.isStorageAvailable();

				boolean shouldCacheAndPlay = CacheSettings.isAutoResumeEnabled();
				if (this.activity.audioService != null) {
					boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

					// When the service is on another list, each item is compared with
					// AudioItem.empty() instead of the service's track.
					AudioItem currentItem = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int len = this.activity.playlist.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean matchCurrentlyPlaying = item.isSameTrack(currentItem);

							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem ci = this.activity.cacheService.getItem(uri);
								boolean fileShouldExist;
								// A record marked as cached whose file is missing is cleared; a
								// DOWNLOADED record that is not marked cached is marked when its
								// file exists, or reset to NONE when it does not.
								if (ci.cached) {
									fileShouldExist = (shouldCache) && (this.activity.cachedFileExists(ci.fileName));
									if (!fileShouldExist) {
										this.activity.cacheService.setItemDownloaded(uri, false);

										updated = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									fileShouldExist = (shouldCache) && (this.activity.cachedFileExists(ci.fileName));
									if (fileShouldExist) {
										this.activity.cacheService.setItemDownloaded(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}
								CacheItem.CacheState state = ci.state;
								// Queued items are downloaded again when auto-resume is on; a
								// record left in PLAYING or STREAMING for a track that is not
								// playing now is set to STOPPED.
								if ((shouldCacheAndPlay) && (state == CacheItem.CacheState.QUEUED)) {
									if ((item.isCacheable()) && (!item.type.isLiveStream())) {
										this.activity.cacheService.downloadWithDefaults(item.uri);
									}

								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playing) || (!matchCurrentlyPlaying))) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}

							}

							// The playing track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if ((playing) && (matchCurrentlyPlaying)) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

									updated = true;
								}

							}

						}

					}

				} else {
					// Without the audio service only the file checks run, and continue skips
					// records that need no change, so updated is set only when a record was
					// changed.
					int len = this.activity.playlist.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem ci = this.activity.cacheService.getItem(uri);
								boolean fileShouldExist;
								if (ci.cached) {
									fileShouldExist = (shouldCache) && (this.activity.cachedFileExists(ci.fileName));
									if (!fileShouldExist) {
										this.activity.cacheService.setItemDownloaded(uri, false);
									} else {
										continue;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									fileShouldExist = (shouldCache) && (this.activity.cachedFileExists(ci.fileName));
									if (fileShouldExist) {
										this.activity.cacheService.setItemDownloaded(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; a cancelled task or an unchanged
			// cache leaves the rows untouched.
			boolean updated = (Boolean) result;

			if ((!isCancelled()) && (updated) &&
					(this.activity.recycler != null)) {
				RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
