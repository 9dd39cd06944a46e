/*
 * Shows one fixed playlist of audio tracks in a list and drives playback through a bound
 * AudioService, with cache and download state kept by a bound AudioCacheService. When the track
 * arrays need expanding, the playlist is not built here: Audio28637_PlaylistManager loads, expands
 * or saves it, and reports back through local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver keeps the controls, seek bar and title in step with the player. Both
 * service connections must be up before CacheSyncTask reconciles cache states, so each connection
 * callback tries to start it. Row context menus set a track as ringtone, notification or alarm
 * sound after permission checks, share it, drive downloads, or show a track info dialog filled by
 * background tasks.
 */
package fr.norvivan.reciteurs1;

import android.Manifest;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
 * Serves as the click listener for the player control buttons, and also receives row taps and
 * context-menu creation from AudioListAdapter.
 */
public class Audio28637 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for showDialog and removeDialog; the progress dialog is shown first, and
	 * onPrepareDialog starts the task whose result replaces it with the info dialog.
	 */
	static final int DIALOG_SHOW_INFO = 2;
	static final int DIALOG_GETTING_INFO = 3;
	
	/**
	 * Keys in the getPrefs file; each stores an enum constant's name(), which is read back with
	 * valueOf.
	 */
	private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	
	private static boolean logEnabled = true;
	
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	
	private int toolbarColor;
	private String statusText;
	
	/**
	 * Set when the player connection comes up and cleared in onDestroy, so almost every use is
	 * guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The binding flag is raised in onStart before bindService returns, so a second onStart does
	 * not bind twice; onStop clears both flags.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs at a time: startCacheSync cancels any earlier task before starting a
	 * new one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog; updateTrackInfoViewsFor and onSaveInstanceState read it and do
	 * nothing while it is null.
	 */
	private View trackInfoView;
	
	// Contents of the Track Info dialog, kept across configuration changes
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream statistics built by setStreamTrackInfo; it is empty for file tracks, which
	 * hides that section of the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// The item whose track info is being fetched
	AudioItem pendingItem;
	
	/**
	 * The running info lookup; it is cancelled when the progress dialog is cancelled or in
	 * onDestroy, and cleared once a result arrives.
	 */
	BackgroundLoadTask currentTask;
	/**
	 * isNewHtml compares a live stream's uri against this value, and when they match the lookup is
	 * skipped and empty metadata is shown; the value survives configuration changes through the
	 * saved bundle.
	 */
	volatile String lastHtml;
	
	/**
	 * True when the track arrays must be expanded by the playlist manager; this decides between
	 * loading from file and building in place, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item whose expanded action view serves as the spinner; it is null whenever
	 * the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; it is only set for expandable playlists.
	 */
	private boolean needsRefresh;
	/**
	 * True from the moment the info dialog is shown until OK or cancel; it is saved across
	 * recreation and keeps onCreate from asking for a fresh playlist.
	 */
	boolean showingTrackInfo;
	
	/**
	 * May be replaced by the service's own instance when both hold the same playlist, or by the
	 * playlist manager's result, so never cache it elsewhere.
	 */
	private Playlist playlist;
	private CacheEventListener playlistLoader;
	
	/**
	 * These views are found lazily on first use; titleView and seekBar are nulled in onStop and
	 * playTrack so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means the app name resource id has not been looked up yet; onCreate fills it once.
	 */
	int appNameResId = -1;
	/**
	 * Set-sound request waiting on a permission, kept in fields because the permission callbacks
	 * carry only the request code; -1 in both means none, and every finishing path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that a quick series of messages replaces the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Placeholder tints, replaced in applyToolbarColors with theme-derived or swatch colors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * onServiceDisconnected clears only serviceBound, so onStop still unbinds through the
	 * serviceBinding flag.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * Feature switches, checked both when the context and options menus are built and again when
	 * their items are handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * The visibility the next blink tick applies; each tick flips it.
	 */
	private boolean timeBlinkVisible = false;
	
	/**
	 * Created with the activity, so it posts to the main thread; task callbacks go through it
	 * before they touch dialogs.
	 */
	private final Handler handler = new Handler();
	
	private int rotation = -1;
	
	// The index of a track that should start playing once the player service is connected
	private int pendingAutoPlayTrack = -1;
	
	/**
	 * On connect it takes the service, refreshes the controls, reconciles the playlists, runs any
	 * pending auto-play, refreshes the mode icons and tries the cache sync, in that order.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service whose get() may return null, which is
			// why everything below checks audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			
			refreshPlayerUi();
			
			// A player already paused on this playlist makes the elapsed time blink at once.
			if(audioService != null && isPlayingPlaylist() && audioService.getState() ==
					AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}
			
			// When connecting to a service that already has this playlist, use the service's instance
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's instance means the list and the player share one
					// current index and state; the adapter is switched to it too, so the rows show
					// what the service plays.
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(isCacheSyncEnabled());
						
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it gets ours; a service busy
					// with a different non-empty playlist is left untouched.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(isCacheSyncEnabled());
				}
				
				// Start playback from the track requested in the activity Intent
				if(pendingAutoPlayTrack >= 0)
				{
					// The intent's AutoPlayTrack index takes precedence over autoPlayPending; both
					// are cleared so auto-play happens only once per launch.
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateModeIcons();
			// startCacheSync returns early until both services are bound, so whichever connection
			// completes second actually starts it.
			startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// audioService itself is kept, so calls made after a disconnect still reach the old
			// reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Binds the cache service, points it at its cache file, merges the entries from this screen's
	 * own file, then tries the cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			
			// The current file is set before the merge, so the merged entries end up in that
			// file's data.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio28637_cache.dat");
			startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	
	// Toggles the visibility of the current time while playback is paused
	private BlinkHelper timeBlinker = new BlinkHelper(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				int visibility;
				
				// Applies the stored visibility and then flips it, so successive ticks alternate
				// between shown and hidden.
				if(timeBlinkVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;
				
				currentTimeView.setVisibility(visibility);
				
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	
	/**
	 * Moves the seek bar and elapsed time once a second; it reposts itself only while the service
	 * is playing, so the loop stops by itself on pause or stop and refreshPlayerUi restarts it.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					
					// A position of -1 means the service has none, and the time then reads 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
					
					return;
				}
			}
		}
	};
	
	/**
	 * Builds "title (artist, album, year)", leaving out whichever of the three are empty, and
	 * appends the uri when it is shareable. Example: title "Song", no artist, album "A", year
	 * "1999" gives "Song (A, 1999)". With no title only the uri is used, and the result always
	 * goes through the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String summary = "";
		
		if(item != null)
		{
			String title = item.title;
			
			if(title != null && title.length() > 0)
			{
				boolean hasArtist = false,
						hasAlbum = false,
						hasYear = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				if(artist != null && artist.length() > 0)
					hasArtist = true;
				if(album != null && album.length() > 0)
					hasAlbum = true;
				if(year != null && year.length() > 0)
					hasYear = true;
				
				// The three values may be missing
				if(hasArtist || hasAlbum || hasYear)
				{
					summary = title + " (";
					
					if(hasArtist)
					{
						summary += artist;
						
						if(hasAlbum)
							summary += ", " + album;
						
						if(hasYear)
							summary += ", " + year;
					}
					else if(hasAlbum)
					{
						summary += album;
						
						if(hasYear)
							summary += ", " + year;
					}
					else if(hasYear)
						summary += year;
					
					summary += ")";
				}
				else
					summary = title;
				
				// The uri is separated from the summary by a single space.
				if(item.hasShareableUri())
				{
					String url = item.uri;
					
					if(summary.length() > 0)
						summary += " ";
					
					summary += url;
				}
			}
			else
			{
				// Untitled items fall back to their uri, or to an empty summary when that is empty
				// too.
				String url = item.uri;
				
				if(url != null && url.length() > 0)
					summary = item.uri;
			}
		}
		
		return getString(R.string.listening_to, summary);
	}
	
	/**
	 * Request codes 1, 2 and 3 mean ringtone, notification and alarm, matching the context-menu
	 * group ids. When storage permission is missing, the request continues in
	 * onRequestPermissionsResult under the same code; otherwise the sound is applied at once.
	 */
	private void requestSetSound(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the system request is only made after the user accepts the
			// explanation dialog.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										return;
									
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the stored request code, which holds the same
										// value as the parameter captured above.
										ActivityCompat.requestPermissions(Audio28637.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										return;
									
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				
				return;
			}
			
			// Asked directly when no rationale is due; the answer arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		
		// The permission is already held, so the sound is applied without a round trip.
		switch(requestCode)
		{
			case 1:
				applySoundToItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				applySoundToItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				applySoundToItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAge milliseconds; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which triggers a fresh expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("fr.norvivan.reciteurs1.Audio28637.PlaylistManager.action.LOAD", null, this,
				Audio28637_PlaylistManager.class);
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio28637_playlist.json");
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Fills the info dialog fields for a live stream: the song title goes two line breaks below
	 * the stream title, and the statistics text lists status, listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are emptied so their sections hide.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		
		// The comparison with StreamMetadata.empty() is by reference, so only that exact instance
		// counts as empty.
		if(metadata != null && metadata != StreamMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the pending lookup first, so cancelling the progress dialog afterwards cancels
	 * nothing, then posts the switch from progress dialog to info dialog onto the main thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		clearPendingTrackInfoFor(this);
		
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					setStreamTrackInfo(item, metadata);
					resetTrackInfoDialogFor(Audio28637.this);
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_INFO);
				}
			});
		}
	}
	
	/**
	 * Static so that task callbacks can reset the lookup state through an activity reference.
	 */
	static void clearPendingTrackInfoFor(Audio28637 a)
	{
		a.currentTask = null;
		a.pendingItem = null;
	}
	
	/**
	 * Each newly shown dialog starts scrolled to the top.
	 */
	static void resetTrackInfoDialogFor(Audio28637 a)
	{
		a.trackInfoScrollY = 0;
	}
	
	/**
	 * Looks the button up on every call and does nothing when the controls layout lacks it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton icon = findViewById(R.id.indicator_shuffle);
		
		if(icon != null)
		{
			switch(mode)
			{
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				// Shuffle on only changes the tint, keeping whatever drawable the button already
				// shows.
				case SHUFFLE:
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling the local
	 * one when shuffle is switched on. The mode is persisted in getPrefs and the icon updated; a
	 * null or empty message shows no toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String message)
	{
		Playlist servicePlaylist;
		
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		
		// The service may hold another playlist object, and its shuffle mode is set as well so the
		// player follows the change.
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean regenerate;
				
				if(playlist != null)
					regenerate = !servicePlaylist.hasSameTracks(playlist);
				else
					regenerate = true;
				
				// Only regenerate the shuffle order when the service's playlist differs from ours
				if(regenerate)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				// commit writes synchronously, so getSavedShuffleMode sees the new value
				// immediately afterwards.
				editor.putString(PREFS_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		
		// If no message was supplied then don't show a Toast either.
		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Looks the indicator up on every call; off uses the inactive tint, while one-track and
	 * all-tracks use the active tint, one-track also switching to the repeat-one drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView icon = findViewById(R.id.indicator_repeat);
		
		if(icon != null)
		{
			switch(mode)
			{
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					icon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Same pattern as setShuffleMode: service, local playlist, icon, persisted preference, then an
	 * optional toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		
		if(playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		// If no message was supplied then don't show a Toast either.
		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * One listener handles both buttons and tells them apart by its which argument; the cancel
	 * listener covers back presses and outside touches.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Pause is shown only while playing and only when the service plays this playlist; in every
	 * other case Play is shown instead.
	 */
	private void updatePlayControls(boolean isPlaying)
	{
		boolean show = isPlaying && isPlayingPlaylist();
		
		if(playButton == null)
			playButton = findViewById(R.id.play);
		
		if(playButton != null)
		{
			if(show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		
		if(pauseButton != null)
		{
			if(show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps a cache file name to its local path through the service and checks that the file
	 * exists; an unbound service or an empty name gives false. CacheSyncTask calls it on a
	 * background thread.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getLocalPath(path)).exists();
	}
	
	/**
	 * A null value always counts as not new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}
	
	private static String formatTime(int time)
	{
		return TimeFormatter.format(time);
	}
	
	/**
	 * Sends the user to the system screen that lets this package modify settings; onActivityResult
	 * receives request code 50, checks again, and continues with requestSetSound.
	 */
	private void requestWriteSettings(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
							
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package in the data uri selects this app's own entry on the
								// settings screen.
								intent.setData(Uri.parse("package:fr.norvivan.reciteurs1"));
								startActivityForResult(intent, 50);
								return;
							}
							
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}
	
	// Hands the freshly loaded playlist to the player service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loaded)
	{
		// Returns without handing anything over when the service's playlist differs both from ours
		// and from the loaded one.
		if(audioService != null && loaded != null)
		{
			Playlist current = audioService.getPlaylist();
			
			if(current != null)
			{
				Playlist.prepare();
				
				// When the service does not already hold our playlist, the loaded copy is given
				// the service's current track so that playback does not jump.
				if(!current.isEqualTo(playlist))
				{
					if(!current.isSamePlaylist(loaded))
						return;
					
					// The service playlist's own index is trusted only when it still points at the
					// item the service is playing.
					int matchingIndex = current.getCurrentIndex();
					
					if(matchingIndex == -1 || !AudioItem.areSame(current.getItem(matchingIndex),
							audioService.getCurrentItem()))
					{
						AudioItem matchingItem = audioService.getCurrentItem();
						
						if(matchingItem != null)
						{
							// Looks the playing item up by identity first, then by uri. Example:
							// the item was rebuilt during expansion, so indexOf returns -1, but
							// indexOfUri finds it at, say, 4, and index 4 is selected.
							matchingIndex = loaded.indexOf(matchingItem);
							
							if(matchingIndex == -1)
								matchingIndex = loaded.indexOfUri(matchingItem.uri);
						}
						else
							matchingIndex = -1;
					}
					
					// An index that is still -1 or out of range leaves the loaded selection alone.
					if(loaded.isValidIndex(matchingIndex))
						loaded.setCurrentIndex(matchingIndex);
				}
				
				// Copying the player state lets the list and savePlaybackState reflect what the
				// service is doing.
				loaded.playerState = audioService.getState();
			}
			
			// Replaces the service's playlist and restarts any resume from the beginning of the
			// track.
			audioService.setPlaylist(loaded);
			audioService.resumePosition = 0;
		}
	}
	
	/**
	 * Empty messages are dropped.
	 */
	private void showToast(String message)
	{
		if(message == null || message.length() == 0)
			return;
		
		// Made once with placeholder text; later calls only change the text and show it again.
		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * Tints every player control: the play, pause, previous and next buttons, the title and the
	 * time texts take the active color, while the shuffle and repeat indicators take the inactive
	 * color. A color of -1 means one is derived from the toolbar theme.
	 */
	private void applyToolbarColors(int color)
	{
		// Without a toolbar theme, -1 leaves activeColor at its previous value.
		if(color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if(themeId != 0)
			{
				color = ThemeUtils.getToolbarTextColor(ThemeUtils.getToolbarColor(this, themeId));
				activeColor = color;
			}
		}
		else
			activeColor = color;
		
		// Inactive icons use a variant of the active color
		inactiveColor = activeColor;
		
		// The inactive color is a secondary shade computed from the toolbar color and the active
		// color, and it stays equal to the active color when there is no toolbar theme.
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if(themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarColor(this, themeId), activeColor);
		
		ImageView playView = findViewById(R.id.play);
		
		if(playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseView = findViewById(R.id.pause);
		
		if(pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitleView = findViewById(R.id.track_title);
		
		if(trackTitleView != null)
			trackTitleView.setTextColor(activeColor);
		
		TextView timeCurrentView = findViewById(R.id.time_current);
		
		if(timeCurrentView != null)
			timeCurrentView.setTextColor(activeColor);
		
		ImageView prevView = findViewById(R.id.prev);
		
		if(prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView nextView = findViewById(R.id.next);
		
		if(nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		
		if(shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		
		if(repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		TextView timeTotalView = findViewById(R.id.time_total);
		
		if(timeTotalView != null)
			timeTotalView.setTextColor(activeColor);
	}
	
	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is no live stream, and for ringtones that telephony is present; any
	 * failure shows a long toast. Success hands the item, folder and type to SetRingtoneService.
	 */
	private void applySoundToItem(int index, int soundType)
	{
		// External storage must be mounted before anything else is checked, even the playlist.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item;
				
				if(playlist.isValidIndex(index))
					item = playlist.getItem(index);
				else
					item = null;
				
				if(item != null)
				{
					// A live stream has no file that could be set as a sound.
					if(item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					
					// Only the ringtone needs a phone; notification and alarm sounds pass this
					// check.
					if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					// The service does the work; this method returns once the intent has been
					// handed to startService.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}
	
	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Selects the track, gives the playlist to the service and starts playback through a play
	 * intent carrying the index. The playlist index changes even when the adapter has no item at
	 * that position, in which case nothing is sent to the service.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		
		// The adapter check also keeps out indexes past the end of the list.
		if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			
			// The service supplies its own play action and class, so the same intent can be used
			// to bind below.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Forces the next title update to find the view again.
			titleView = null;
			
			// When not bound yet, binding with the same intent makes onServiceConnected refresh
			// the controls later.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			refreshPlayerUi();
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * Always false, so the service's auto-resume is switched off wherever this result is passed.
	 */
	private static boolean isCacheSyncEnabled()
	{
		return false;
	}
	
	// Brings the list's cache states up to date once both the player and the cache service are connected
	private void startCacheSync()
	{
		// Both connections call this, and only the one that completes second gets past this check.
		if(!serviceBound || !cacheServiceBound)
			return;
		
		// Cancelling the older task means only the latest snapshot of service state updates the
		// list.
		if(cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * Only the three RingtoneManager types used by this screen are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;
		
		// The alarm type is tested first, and the switch handles the other two.
		if(soundType != RingtoneManager.TYPE_ALARM)
		{
			switch(soundType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else
			resId = R.string.alarm_sound;
		
		return getString(resId);
	}
	
	/**
	 * Stores the text even when the view is missing, so it is saved in the bundle and shown again
	 * after recreation.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		
		if(titleView == null)
			titleView = findViewById(R.id.track_title);
		
		if(titleView != null)
			titleView.setText(text);
	}
	
	/**
	 * Registers an empty playlist with the path, saved modes and class name in the manager, then
	 * starts an EXPAND request carrying the resource array ids. The manager saves after expanding
	 * and broadcasts PLAYLIST_EXPANDED, where the receiver stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("fr.norvivan.reciteurs1.Audio28637.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio28637_PlaylistManager.class);
		
		// The builder has to be registered before the service starts, because the manager expands
		// the playlist it holds.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio28637/playlist_266803_266178_28637";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio28637_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// The four arrays are read in parallel by the manager: files, titles, descriptions and
		// track types.
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio28637_track_files);
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio28637_track_titles);
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio28637_track_descriptions);
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio28637_track_types);
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio28637_playlist.json");
		// Saving right after expansion allows the next launch to load the file instead of
		// expanding again.
		intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshSpin();
	}
	
	/**
	 * Creates the adapter the first time and later only swaps its playlist, scrolls back to the
	 * position savePlaybackState stored, then handles any pending auto-play.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
			return;
		
		// The adapter gets this activity as context, row click listener and context-menu listener.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio28637));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// The activity's private preferences hold the list position, which is separate from the
		// mode preferences in getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// Auto-play needs both a playlist and the service; without them the request stays pending
		// for onServiceConnected.
		if(playlist != null && audioService != null)
		{
			if(pendingAutoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Operator precedence makes this "stopped, or paused on a different playlist", so
				// a player paused on this playlist is never restarted from here.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(pendingAutoPlayTrack);
				
				// The requested track is cleared even when the player was busy, so the request is
				// dropped rather than kept.
				pendingAutoPlayTrack = -1;
			}
			else
			{
				// Nothing is pending, and autoPlayPending is left as it is.
				if(!autoPlayPending)
					return;
				
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			
			autoPlayPending = false;
		}
	}
	
	/**
	 * A named file shared by the screens that use this name, unlike getPreferences, which is
	 * private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("fr.norvivan.reciteurs1.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the saved repeat mode, defaulting to OFF when nothing is stored. valueOf throws on a
	 * name that is not a constant and never returns null, so the fallbacks below are reached only
	 * when getPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode;
		SharedPreferences prefs = getPrefs();
		
		if(prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		else
			mode = null;
		
		// The fallback order is the local playlist, then the service, then OFF.
		if(mode == null)
		{
			if(playlist != null)
				return playlist.repeatMode;
			
			if(audioService != null)
				return audioService.getRepeatMode();
			
			mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * Same as getSavedRepeatMode, with SEQUENTIAL as the default and the same fallback order.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode;
		SharedPreferences prefs = getPrefs();
		
		if(prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
			mode = null;
		
		if(mode == null)
		{
			if(playlist != null)
				return playlist.shuffleMode;
			
			if(audioService != null)
				return audioService.getShuffleMode();
			
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * Called from onPause and before a refresh, so the list can scroll back after recreation or
	 * after an expansion.
	 */
	private void savePlaybackState()
	{
		// Save the list position, the player state and the index of the current track
		if(layoutManager != null)
		{
			// Stores the first fully visible row; -1, meaning no row is fully visible, becomes 0.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if(listPosition == -1)
				listPosition = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if(editor != null)
				{
					editor.putInt("listIndex", listPosition);
					
					if(playlist != null)
					{
						// The player state and current index come from the local playlist, which
						// may be the service's own instance.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Much of the UI consults this so that controls only mirror the service when it plays this
	 * very playlist.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 there is no runtime check for modifying system settings, so access is assumed.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		
		return true;
	}
	
	/**
	 * A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * gives false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Expands the refresh item's action view to show progress; when the menu does not exist yet,
	 * the request is recorded for onCreateOptionsMenu.
	 */
	private void startRefreshSpin()
	{
		boolean pending;
		
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;
		
		// progressPending stays true only when the item was missing.
		progressPending = pending;
	}
	
	/**
	 * Returns the seek bar to the start and the elapsed time to 0:00.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		
		if(seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Also clears any recorded request, so a spinner asked for before the menu existed is not
	 * started later.
	 */
	private void stopRefreshSpin()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		progressPending = false;
	}
	
	/**
	 * Mirrors the player state on the seek bar, times, title and buttons. When the service plays
	 * this playlist the controls are enabled and filled from it; otherwise everything is reset to
	 * the "no track" state and the list redrawn so rows drop their playing marks.
	 */
	private void refreshPlayerUi()
	{
		// Looked up afresh on every call, because onStop clears the cached reference.
		seekBar = findViewById(R.id.seekbar);
		
		if(seekBar != null)
		{
			if(audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				
				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is only replaced when nothing useful is shown yet, so text set
					// earlier by a broadcast survives.
					if(titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitleText(audioService.getNowPlayingText());
					
					final int currentTime = audioService.getCurrentPosition();
					String text;
					
					// A position of -1 means the service has none; the bar then starts at 0 with a
					// time of 0:00.
					if(currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						text = TimeFormatter.format(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					
					setCurrentTimeText(text);
					
					final int totalTime = audioService.getDuration();
					
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					
					// Starts the one-second update loop, which ends by itself once playback stops.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new listener is set on every refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							// Only user drags seek, and only on this playlist; progress changes
							// made by code are ignored.
							if(isPlayingPlaylist())
								audioService.seekTo(progress);
							
							setCurrentTimeText(formatTime(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				
				updatePlayControls(audioService.isPlaying());
				return;
			}
			
			// The service is missing or plays another playlist.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayControls(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			resetTimeBlink();
			
			// Redraws every row so that none still shows a playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Places the playlist in the manager's static slot and starts a SAVE request for the same JSON
	 * file that loadPlaylist reads.
	 */
	private void savePlaylistState()
	{
		// Save the current playlist to disk
		Intent saveIntent = new Intent("fr.norvivan.reciteurs1.Audio28637.PlaylistManager.action.SAVE", null, this,
				Audio28637_PlaylistManager.class);
		
		saveIntent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio28637_playlist.json");
		
		// The manager reads the playlist from this slot, so it must be set before the service
		// starts.
		Audio28637_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Starts the blinking used to show that playback is paused.
	 */
	private void startTimeBlink()
	{
		if(timeBlinker != null)
			timeBlinker.start();
	}
	
	/**
	 * Stops blinking and makes the time visible, since a stop could come at a moment it is hidden;
	 * nothing happens before the time view has been found.
	 */
	private void resetTimeBlink()
	{
		if(timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateModeIcons()
	{
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}
	
	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if(index < 0)
			return;
		
		playTrack(index);
	}
	
	/**
	 * The group id of each item encodes the action and its item id carries the row index, and
	 * onContextItemSelected decodes both. Group 6 is track info, groups 1 to 3 match the request
	 * codes of requestSetSound, and 4 is share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a row that has an item.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs telephony, as applySoundToItem refuses ringtones
			// without it.
			if(ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio28637_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Decided by the shared helper with the "material" style name.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Request code 50 comes from requestWriteSettings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When the permission is now granted, the stored request resumes, and it may still stop to
		// ask for storage permission.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				// Continue the pending request now that settings may be written
				if(pendingRequestCode != -1 && pendingItemIndex != -1)
					requestSetSound(pendingRequestCode, pendingItemIndex);
			}
			else
			{
				// Access is still missing, so the pending request is dropped.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop go through the service; previous and next use the service only while it
	 * plays this playlist and otherwise just move the list selection; the two indicators toggle
	 * shuffle and cycle through the repeat modes.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			
			// Play sends the current index, or 0 without a playlist, with player type 0; before
			// the service connects, a tap does nothing.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					
					// A playlist with no current track sends -1 here.
					intent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);
					
					startService(intent);
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// Previous and next are sent to the service only while it plays this playlist.
				if(isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					// The player isn't running, so just move the selection
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.next)
			{
				if(isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					// The player isn't running, so just move the selection
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The saved value is what the indicator shows, so it is the value that gets
				// toggled.
				if(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF, then one track, then all tracks, then back to OFF, with a toast at
				// each step.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				
				switch(mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Decodes the group id for the action and the item id for the row index set in
	 * onCreateTrackContextMenu. Any item with an index other than -1 ends up returning true, even
	 * when its action was skipped because a flag was off or the playlist was missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id holds the list position, or -1 if the item came from elsewhere
		int index = menuItem.getItemId();
		
		// -1 is passed to the superclass untouched.
		if(index != -1)
		{
			int groupId = menuItem.getGroupId();
			
			// Group 6, track info, is handled in the branch at the end.
			if(groupId != 6)
			{
				Intent intent = null;
				
				// The label lets the nested switch jump straight out of this one.
				menuGroups:
				switch(groupId)
				{
					case 1:
						// Setting a sound first needs permission to modify system settings, then
						// storage permission; each step may go through a system screen or dialog
						// before requestSetSound completes.
						if(ringtoneEnabled)
						{
							if(canWriteSettings())
							{
								requestSetSound(1, index);
								return true;
							}
							
							requestWriteSettings(1, index);
							return true;
						}
						
						break;
						
					case 2:
						if(notificationEnabled)
						{
							if(canWriteSettings())
							{
								requestSetSound(2, index);
								return true;
							}
							
							requestWriteSettings(2, index);
							return true;
						}
						
						break;
						
					case 3:
						if(alarmEnabled)
						{
							if(canWriteSettings())
							{
								requestSetSound(3, index);
								return true;
							}
							
							requestWriteSettings(3, index);
							return true;
						}
						
						break;
						
					// Shares the same text that getNowPlayingText builds, through a plain-text
					// ACTION_SEND.
					case 4:
						if(shareEnabled)
						{
							if(playlist != null)
							{
								AudioItem item = playlist.getItem(index);
								
								if(item != null)
								{
									String text = getNowPlayingText(item);
									
									if(text.length() == 0)
										text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
									
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							
							if(intent != null)
							{
								startActivity(intent);
								return true;
							}
						}
						
						break;
						
					default:
					{
						// Groups 11 to 19 are the cache and playback actions; unknown groups go to
						// the superclass.
						switch(groupId)
						{
							// Downloads the track and attaches a PendingIntent that starts playing
							// it once the download finishes; only cacheable items that are not
							// live streams qualify.
							case 11:
							{
								if(playlist != null)
								{
									AudioItem item = playlist.getItem(index);
									
									// Items that fail this check fall through to the labelled
									// break without any message.
									if(item != null && item.isCacheable() && !item.type.isLiveStream())
									{
										// Every PendingIntent gets its own request code, because
										// intents that differ only in their extras would otherwise
										// resolve to the same PendingIntent.
										int requestCode = RequestIds.next();
										String title = item.title;
										
										Intent playIntent = new Intent("fr.norvivan.reciteurs1.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", index);
										playIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);
										
										if(playlist != null)
											playIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_ID", playlist.id);
										
										playIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_MANAGER_PREFIX",
												Audio28637_PlaylistManager.getPrefix());
										
										if(title != null && !title.isEmpty())
											playIntent.putExtra("fr.norvivan.reciteurs1.extra.TITLE", title);
										
										Intent loadIntent = Audio28637_PlaylistManager.createLoadIntent(this,
												"Audio28637_playlist.json");
										// The playlist load request travels along, so the play
										// intent can still reload this playlist's file once the
										// download completes.
										playIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
										
										PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
												playIntent, 0);
										
										if(autoPlayIntent != null)
										{
											// The bound cache service is called directly;
											// otherwise a DOWNLOAD intent carries the same uri and
											// auto-play intent.
											if(audioCacheService != null)
											{
												audioCacheService.download(item.uri, false, true, autoPlayIntent);
												// This break leaves only the inner switch and
												// reaches the return true below it.
												break;
											}
											
											Intent downloadIntent = new Intent(
													"fr.norvivan.reciteurs1.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", item.uri);
											downloadIntent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", true);
											downloadIntent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY_INTENT",
													autoPlayIntent);
											startService(downloadIntent);
											break;
										}
										
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								
								// The labelled break leaves both switches and also ends up
								// returning true.
								break menuGroups;
							}
								
							// The same download without auto-play, using the service defaults.
							case 12:
							{
								if(playlist != null)
								{
									AudioItem item = playlist.getItem(index);
									
									if(item != null && item.isCacheable() && !item.type.isLiveStream())
									{
										if(audioCacheService != null)
										{
											audioCacheService.downloadWithDefaults(item.uri);
											return true;
										}
										
										Intent downloadIntent = new Intent(
												"fr.norvivan.reciteurs1.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								
								break menuGroups;
							}
								
							// Cancelling needs the bound cache service, as there is no intent form
							// here.
							case 13:
							{
								if(playlist != null && audioCacheService != null)
								{
									AudioItem item = playlist.getItem(index);
									
									if(item != null)
									{
										audioCacheService.cancelDownload(item.uri);
										return true;
									}
								}
								
								break menuGroups;
							}
								
							// Both groups simply play the row's track.
							case 14:
							case 15:
								playTrack(index);
								break;
								
							// Pause is sent only when the row is the current track of the playlist
							// the service plays, and resume is cleared first.
							case 16:
								if(audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(index))
								{
									audioService.resumePosition = 0;
									audioService.setAutoResume(false);
									
									startService(new Intent(audioService.getPauseAction(), null,
											this, audioService.getClass()));
									return true;
								}
								
								break menuGroups;
								
							// Same condition as pause, but a stop is sent.
							case 17:
								if(audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(index))
								{
									audioService.resumePosition = 0;
									audioService.setAutoResume(false);
									
									startService(new Intent(audioService.getStopAction(), null,
											this, audioService.getClass()));
									return true;
								}
								
								break menuGroups;
								
							// Rewinds the track: the playing track is seeked to 0 and its cached
							// position cleared, while any other track only has its stored position
							// reset in the cache.
							case 18:
							{
								if(audioService != null && playlist != null)
								{
									boolean changed = false;
									
									// A true result here makes the service and the cache service
									// both reset the position.
									if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
									{
										audioService.resumePosition = 0;
										audioService.setAutoResume(false);
										audioService.seekTo(0);
										
										if(audioCacheService != null)
											audioCacheService.setPosition(playlist.getItemUri(index), 0);
										
										changed = true;
									}
									else if(audioCacheService != null)
									{
										audioCacheService.setPosition(playlist.getItemUri(index), 0);
										changed = true;
									}
									
									if(changed)
									{
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										
										if(adapter != null)
										{
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								
								break menuGroups;
							}
								
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when it is not bound.
							case 19:
							{
								if(playlist != null)
								{
									AudioItem item = playlist.getItem(index);
									
									if(item != null)
									{
										if(audioCacheService != null)
										{
											audioCacheService.deleteItem(item.uri);
											return true;
										}
										
										Intent deleteIntent = new Intent(
												"fr.norvivan.reciteurs1.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", item.uri);
										startService(deleteIntent);
										return true;
									}
								}
								
								break menuGroups;
							}
								
							// Unknown groups go to the superclass and keep its result.
							default:
								return super.onContextItemSelected(menuItem);
						}
						
						// Every inner case that breaks plainly reports the item as handled.
						return true;
					}
				}
			}
			else if(playlist != null)
			{
				// The lookup itself starts in onPrepareDialog, which reads pendingItem.
				AudioItem item = playlist.getItem(index);
				
				if(item != null)
				{
					// pendingItem is also saved in the bundle, so the lookup restarts after
					// recreation.
					pendingItem = item;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			
			// Handled, whichever branch ran.
			return true;
		}
		
		return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * Inflates the player controls, wires the buttons and the list, restores dialog and refresh
	 * state from the bundle, and reads the auto-play track from the intent. The playlist is then
	 * either loaded by the manager, built in place from resource arrays, or left to a load already
	 * in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio28637_activity_title);
		
		// The controls are a stub so that this layout decides which control bar gets inflated.
		ViewStub stub = findViewById(R.id.music_controls);
		
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		
		if(playButton == null)
			playButton = findViewById(R.id.play);
		
		if(playButton != null)
			playButton.setOnClickListener(this);
		
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prev = findViewById(R.id.prev);
		
		if(prev != null)
			prev.setOnClickListener(this);
		
		ImageButton next = findViewById(R.id.next);
		
		if(next != null)
			next.setOnClickListener(this);
		
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		
		if(shuffle != null)
			shuffle.setOnClickListener(this);
		
		ImageButton repeat = findViewById(R.id.indicator_repeat);
		
		if(repeat != null)
			repeat.setOnClickListener(this);
		
		// The layout must contain this view; setHasFixedSize and the layout manager are applied to
		// it without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The lookup runs only once per instance.
		if(appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);
		
		boolean restoringTrackInfo;
		
		// The keys read here mirror the ones written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			// Restore the Track Info dialog state after a configuration change
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The saved stream uri keeps isNewHtml answering the same way after recreation.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A lookup still in progress counts as restoring the info dialog too.
			if(pendingItem != null)
				restoringTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Shown at once so the title does not flash "no track" while the service connects.
			statusText = savedInstanceState.getString("StatusText");
			
			if(statusText != null)
				setTrackTitleText(statusText);
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;
		
		Intent intent = getIntent();
		
		if(intent != null)
		{
			// -1 means no track was requested.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
		// Auto-play of the first track is off on every creation.
		autoPlayPending = false;
		
		// While the manager is already loading, a second request is not started; its broadcast
		// will deliver the playlist.
		if(!Audio28637_PlaylistManager.isLoading(this))
		{
			// Whether expansion is needed depends on the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio28637_track_types, R.array.Audio28637_track_files);
			
			if(playlistExpandable)
			{
				needsRefresh = true;
				
				// Keep the saved playlist while restoring the Track Info dialog, otherwise accept one a day old
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// No expansion needed: the playlist is built directly from the resource arrays, so
				// the list can be filled at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				
				builder.path = "Audio28637/playlist_266803_266178_28637";
				builder = builder.addTracks(this, R.array.Audio28637_track_files,
						R.array.Audio28637_track_titles,
						R.array.Audio28637_track_descriptions,
						R.array.Audio28637_track_types);
				
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.className = getClass().getName();
				
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// With a saved bundle, the flags restored above are kept.
			if(savedInstanceState == null)
			{
				needsRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio28637_track_types, R.array.Audio28637_track_files);
			}
			
			// Resumes the spinner for an expansion that is still running.
			if(Audio28637_PlaylistManager.isExpanding(this))
				startRefreshSpin();
		}
		
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
		
		// The rotation is recorded when the activity is created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if(display != null)
			rotation = display.getRotation();
		
		// -1 derives the colors from the theme until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}
	
	/**
	 * Dialogs are built once and reused by showDialog, while onPrepareDialog fills them on every
	 * show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_SHOW_INFO:
				// Kept in a field so updateTrackInfoViewsFor and onSaveInstanceState can reach the
				// labels and the scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Closing by OK or by cancel both mark the dialog as gone, so it
								// is not brought back after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				
			// An indeterminate progress dialog shown while the track info is fetched.
			case DIALOG_GETTING_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the lookup and removes the dialog, so the next show
						// builds a fresh one.
						if(currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				
				return pd;
			}
				
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Share is always shown in the bar when enabled and removed otherwise; the refresh item is
	 * kept only for expandable playlists, and a spinner requested earlier is started now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// Without needsRefresh the item is removed and refreshMenuItem nulled, so spinner calls
		// then do nothing.
		if(needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if(progressPending)
				startRefreshSpin();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Hands the menu to the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The running lookup is cancelled so its callback does not show dialogs on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		if(currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Items that stay unhandled are passed to the superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch(item.getItemId())
		{
			// Always answers with the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			// The list position is saved first, so refreshList can scroll back once the expanded
			// playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
				
			// The repeat entries need a playlist; without one they fall through to the superclass.
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				
				handled = false;
				break;
				
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				
				handled = false;
				break;
				
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				
				handled = false;
				break;
				
			// Prefers the service's now-playing text and shareable uri while a track is prepared;
			// otherwise describes the selected item, and falls back to the app name.
			case R.id.share:
			{
				String text = "";
				
				// The placeholder "no track" title is not shared.
				if(audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					
					if(title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if(audioItem != null && audioItem.hasShareableUri())
					{
						if(text.length() > 0)
							text += " ";
						
						text += audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Only reached when the service has no prepared track.
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				
				// Falls back to naming the app, so the shared text is never empty.
				if(text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
				
			// The shuffle entries apply the mode but report unhandled, so the superclass also sees
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
				
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				
				handled = true;
				break;
				
			default:
				handled = false;
				break;
		}
		
		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
				return true;
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Saves the list position on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Called after super.onPause, and it writes synchronously through commit.
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * Fills the info dialog from the stored fields. Each section's heading, divider and text are
	 * shown only when the field is non-empty and hidden with GONE otherwise; the title falls back
	 * to the "no title" string.
	 */
	static void updateTrackInfoViewsFor(Audio28637 a)
	{
		// Nothing to fill before onCreateDialog has inflated the view.
		if(a.trackInfoView == null)
			return;
		
				TextView tv = a.trackInfoView.findViewById(R.id.title_text);
				
				if(tv != null)
				{
					tv.setText(a.trackInfoTitle != null && a.trackInfoTitle.length() > 0 ? a.trackInfoTitle
							: a.getString(R.string.track_has_no_title));
				}
				
				// Artist, album, year, statistics and description repeat the same show-or-hide
				// pattern.
				View heading = a.trackInfoView.findViewById(R.id.artist_heading);
				View line = a.trackInfoView.findViewById(R.id.artist_line);
				tv = a.trackInfoView.findViewById(R.id.artist_text);
				
				if(a.trackInfoArtist != null && a.trackInfoArtist.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					
					if(line != null)
						line.setVisibility(View.VISIBLE);
					
					if(tv != null)
					{
						tv.setText(a.trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					
					if(line != null)
						line.setVisibility(View.GONE);
					
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				
				heading = a.trackInfoView.findViewById(R.id.album_heading);
				line = a.trackInfoView.findViewById(R.id.album_line);
				tv = a.trackInfoView.findViewById(R.id.album_text);
				
				if(a.trackInfoAlbum != null && a.trackInfoAlbum.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					
					if(line != null)
						line.setVisibility(View.VISIBLE);
					
					if(tv != null)
					{
						tv.setText(a.trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					
					if(line != null)
						line.setVisibility(View.GONE);
					
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				
				heading = a.trackInfoView.findViewById(R.id.year_heading);
				line = a.trackInfoView.findViewById(R.id.year_line);
				tv = a.trackInfoView.findViewById(R.id.year_text);
				
				if(a.trackInfoYear != null && a.trackInfoYear.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					
					if(line != null)
						line.setVisibility(View.VISIBLE);
					
					if(tv != null)
					{
						tv.setText(a.trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					
					if(line != null)
						line.setVisibility(View.GONE);
					
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				
				heading = a.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = a.trackInfoView.findViewById(R.id.shoutcast_line);
				tv = a.trackInfoView.findViewById(R.id.shoutcast_text);
				
				if(a.trackInfoShoutcast != null && a.trackInfoShoutcast.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					
					if(line != null)
						line.setVisibility(View.VISIBLE);
					
					if(tv != null)
					{
						tv.setText(a.trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					
					if(line != null)
						line.setVisibility(View.GONE);
					
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				
				heading = a.trackInfoView.findViewById(R.id.description_heading);
				line = a.trackInfoView.findViewById(R.id.description_line);
				tv = a.trackInfoView.findViewById(R.id.description_text);
				
				if(a.trackInfoDescription != null && a.trackInfoDescription.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					
					if(line != null)
						line.setVisibility(View.VISIBLE);
					
					if(tv != null)
					{
						tv.setText(a.trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						// The saved scroll position is restored only when a description is shown,
						// since that is the long text.
						final ScrollView sv = a.trackInfoView.findViewById(R.id.scrollview);
						
						if(sv != null)
						{
							// Restore the scroll position once the dialog has been laid out
							sv.post(new Runnable()
							{
								@Override
								public final void run()
								{
									sv.scrollTo(0, a.trackInfoScrollY);
								}
							});
						}
						
						// Returns early once the scroll is scheduled; the hide branch below does
						// not apply.
						return;
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					
					if(line != null)
						line.setVisibility(View.GONE);
					
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
	}
	
	/**
	 * For the info dialog it refreshes the views. For the progress dialog it starts the lookup
	 * that suits the item: live stream statistics, the tags of a bundled asset, or those of a
	 * remote file; without a pending item the dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if(id == DIALOG_SHOW_INFO)
		{
			// After recreation the restored fields are shown without fetching again.
			if(showingTrackInfo && trackInfoView != null)
			{
				updateTrackInfoViewsFor(this);
				
				return;
			}
		}
		else if(id == DIALOG_GETTING_INFO)
		{
			// Captured so the callbacks keep the item even after pendingItem is cleared.
			final AudioItem item = pendingItem;
			
			if(item != null)
			{
				// Live streams are asked for statistics only when their uri differs from lastHtml;
				// otherwise empty metadata is shown at once.
				if(item.type.isLiveStream())
				{
					if(isNewHtml(item.uri))
					{
						pendingItem = item;
						
						AsyncTaskCallback<StreamMetadata> callback =
								new AsyncTaskCallbackBase<StreamMetadata>()
								{
									@Override
									public void onSucceeded(StreamMetadata result)
									{
										showTrackInfo(item, result);
									}
								};
						
						LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
						currentTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					
					// With empty metadata, the dialog shows only the item's title and description.
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				
				pendingItem = item;
				
				// One callback serves both file kinds: it stores the tags, with item values as
				// fallbacks, then posts the dialog switch to the main thread.
				AsyncTaskCallback<TrackTags> callback =
						new AsyncTaskCallbackBase<TrackTags>()
						{
							@Override
							public void onSucceeded(TrackTags result)
							{
								// Cleared first, so a late cancel of the progress dialog finds no
								// task.
								currentTask = null;
								pendingItem = null;
								
								if(result != null)
								{
									trackInfoTitle = result.title != null && result.title.length() > 0
											? result.title : item.title;
									trackInfoAlbum = result.album;
									trackInfoArtist = result.artist;
									trackInfoYear = result.year;
								}
								else
								{
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
								}
								
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_GETTING_INFO);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_SHOW_INFO);
										}
									});
								}
							}
						};
				
				// Bundled assets are read through a file descriptor, while anything else is
				// fetched from its uri.
				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					currentTask = task;
					
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A null or empty folder means the file sits at the asset root. Example:
						// folder "music" and uri "a.mp3" open "music/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor, which leads to the catch below.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch(IOException e)
					{
						e.printStackTrace();
						
						// No dialog is shown on failure: the progress dialog is just removed.
						currentTask = null;
						pendingItem = null;
						
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_INFO);
								}
							});
						}
						
						return;
					}
				}
				
				// Any other item is fetched by its uri.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
				currentTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			
			// With nothing to fetch, the progress dialog is removed on the next main-thread turn.
			if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_INFO);
					}
				});
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if(item != null)
		{
			SubMenu subItem = item.getSubMenu();
			
			if(subItem != null)
			{
				// Any mode other than sequential checks the "on" entry.
				MenuItem subMenuItem = subItem.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if(subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		
		if(item != null)
		{
			SubMenu subItem = item.getSubMenu();
			
			if(subItem != null)
			{
				// Off is checked unless the saved mode says otherwise.
				int itemId = R.id.repeat_mode_off;
				
				switch(getSavedRepeatMode())
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem subMenuItem = subItem.findItem(itemId);
				
				if(subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 come from requestSetSound; the item index comes from the stored field, since
	 * the result only carries the code. Denial does nothing, and the pending request is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				// An empty result array, as delivered when the request is interrupted, counts as
				// denied.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					applySoundToItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					applySoundToItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					applySoundToItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Reached by every code, including those passed to the superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * For expandable playlists, an expanded but unsaved playlist is expanded again, while a saved
	 * one is reloaded with the same age limit as in onCreate.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// The ad state is reset only for expandable playlists.
		if(playlistExpandable)
		{
			AdHelper.reset();
			
			PlaylistStatus status = Audio28637_PlaylistManager.getStatus(this);
			
			// Expanding again means the playlist is rebuilt from the resource arrays.
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			// Any other status leaves the current playlist as it is.
			if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Marks that a configuration change is retaining state; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys that onCreate reads back; a lookup in progress is saved as its item, so it
	 * restarts after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// The key is absent when no lookup is pending, and onCreate then reads null.
		if(pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll position is read from the live dialog only while it is shown; otherwise the
		// stored value is kept.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the player and cache services once each, registers the three local receivers, and
	 * refreshes the controls, which show the reset state until the player connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The binding flag blocks a second bind while the first is still pending.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			// The bind intent asks for player type 0.
			Intent intent = new Intent("fr.norvivan.reciteurs1.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound by the same rule, with its own flags.
		if(!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			bindService(new Intent("fr.norvivan.reciteurs1.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only once between onStart and onStop.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fr.norvivan.reciteurs1.broadcast.STATE_CHANGED");
			filter.addAction("fr.norvivan.reciteurs1.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.norvivan.reciteurs1.broadcast.POSITION_CHANGED");
			filter.addAction("fr.norvivan.reciteurs1.broadcast.TRACK_CHANGED");
			filter.addAction("fr.norvivan.reciteurs1.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.norvivan.reciteurs1.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if(setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"fr.norvivan.reciteurs1.Audio28637.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.norvivan.reciteurs1.Audio28637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.norvivan.reciteurs1.Audio28637.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.norvivan.reciteurs1.Audio28637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.norvivan.reciteurs1.Audio28637.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Runs before either service is connected, so it shows the reset state.
		refreshPlayerUi();
	}
	
	/**
	 * Saves an expandable playlist while the manager is idle, stops the cache sync, unbinds both
	 * services, unregisters the receivers and drops cached views; onStart undoes each of these
	 * steps.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Skipped while the manager is busy, so a save does not overlap a running load or
		// expansion.
		if(playlistExpandable && !Audio28637_PlaylistManager.isBusy(this))
			savePlaylistState();
		
		// The sync is stopped before unbinding, because it reads both services.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still pending, or one whose service disconnected, is released too.
		if(serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if(cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropped so they are found again after the next onStart.
		titleView = null;
		seekBar = null;
		
		stopRefreshSpin();
	}
	
	/**
	 * A bar color of -1 leaves the control bar's background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleBarColor, int iconColor)
	{
		// Colors the control bar to match the toolbar.
		if(titleBarColor != -1)
		{
			toolbarColor = titleBarColor;
			
			LinearLayout layout = findViewById(R.id.music_controls);
			
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		// An icon color of -1 makes applyToolbarColors derive the colors from the theme.
		applyToolbarColors(iconColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if(!"fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"fr.norvivan.reciteurs1.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Takes the manager's playlist after a load or an expansion, applies the saved modes, and
	 * passes it to the service only when the service was free or held the same playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// A load also saves the playlist and refreshes the player UI, which an expansion does
			// not.
			if("fr.norvivan.reciteurs1.Audio28637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the playlist to the service if it is not busy with another one
				boolean updateService = true;
				
				// Decided against the previous playlist, before the result replaces it; a service
				// without a playlist counts as free.
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				
				// The saved modes override whatever modes the loaded file contained.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				
				Playlist result = Audio28637_PlaylistManager.getCurrentPlaylist();
				
				if(result != null)
				{
					// The manager's static slot holds the result.
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Runs before refreshList so that the list shows the service's current track.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Writes the playlist back to its file with the modes just applied.
					savePlaylistState();
					
					// syncServicePlaylist may already have handed it over; this covers a service
					// that held no playlist.
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					
					refreshPlayerUi();
					
					if(audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
				
				return;
			}
			
			// No usable saved playlist, so it is built by expansion.
			if("fr.norvivan.reciteurs1.Audio28637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			
			// No save here: the manager already saved after expanding.
			if("fr.norvivan.reciteurs1.Audio28637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				
				Playlist result = Audio28637_PlaylistManager.getCurrentPlaylist();
				
				if(result != null)
				{
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				
				// Stops the spinner whether or not a playlist arrived.
				stopRefreshSpin();
				return;
			}
			
			// Only ERROR broadcasts are looked at further; a plain save confirmation needs no
			// action.
			if(!"fr.norvivan.reciteurs1.Audio28637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "fr.norvivan.reciteurs1.Audio28637.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String stringStatus = intent.getStringExtra(
						"fr.norvivan.reciteurs1.PlaylistManager.extra.STATUS");
				
				if(stringStatus != null)
				{
					// valueOf throws when the status is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					
					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
							
						// Only an expansion error needs UI work, namely stopping the spinner.
						case ERROR_EXPANDING:
							stopRefreshSpin();
							return;
							
						default:
							return;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Updates the controls from player broadcasts, but only while the service plays this playlist,
	 * because broadcasts from other playlists must not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// Every action is ignored unless the service plays this playlist.
			if(!isPlayingPlaylist())
				return;
			
			if("fr.norvivan.reciteurs1.broadcast.STATE_CHANGED".equals(action))
			{
				final String playbackState = intent.getStringExtra("fr.norvivan.reciteurs1.extra.STATE");
				
				// valueOf throws when the state extra is missing or unknown.
				switch(AudioService.PlaybackState.valueOf(playbackState))
				{
					case Preparing:
						if(audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						
						updatePlayControls(true);
						resetTimeBlink();
						
						if(seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
						break;
						
					case Stopped:
						resetSeekBar();
						updatePlayControls(false);
						resetTimeBlink();
						
						// A stop blanks the title unless it already shows the placeholder.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						
						break;
						
					case Playing:
						refreshPlayerUi();
						updatePlayControls(true);
						resetTimeBlink();
						break;
						
					case Paused:
						updatePlayControls(false);
						startTimeBlink();
						break;
						
					default:
						break;
				}
				
				// Every state change redraws the rows, so their play marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if(adapter != null)
					adapter.notifyDataSetChanged();
				
				return;
			}
			
			// Moves the seek bar and time to the position the service reports, 0 when the extra is
			// missing.
			if("fr.norvivan.reciteurs1.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("fr.norvivan.reciteurs1.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
					return;
				}
				
				return;
			}
			
			// An empty text shows the placeholder.
			if("fr.norvivan.reciteurs1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("fr.norvivan.reciteurs1.extra.NOW_PLAYING_TEXT");
				
				if(nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// While stopped, a real title is blanked instead, matching the Stopped case.
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
					nowPlayingText = getString(R.string.no_track);
				
				setTrackTitleText(nowPlayingText);
				return;
			}
			
			// Track changes need no work here, and errors show their message in the title.
			if(!"fr.norvivan.reciteurs1.broadcast.TRACK_CHANGED".equals(action)
					&& "fr.norvivan.reciteurs1.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("fr.norvivan.reciteurs1.extra.ERROR_MESSAGE");
				
				if(errorMessage != null)
					setTrackTitleText(errorMessage);
			}
		}
	}
	
	// Brings the cache states of the playlist items in line with the player and the files on disk
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's fields through
		 * it on a worker thread.
		 */
		Audio28637 activity;
		
		/**
		 * Returns true when any cache entry changed, so onPostExecute knows whether to redraw the
		 * list.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist current = activity.playlist;
			boolean changed = false;
			
			if(current != null && activity.audioCacheService != null)
			{
				// Download and auto-resume settings are read once per run.
				boolean downloadEnabled = CacheSettings.isStorageAvailable();
				boolean streamEnabled = CacheSettings.isAutoResumeEnabled();
				
				if(activity.audioService != null)
				{
					// When the service plays another playlist, the empty item stands in, so no row
					// matches the current track.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int numItems = activity.playlist.size();
					changed = false;
					
					// The loop stops early once cancel is called.
					for(int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if(item != null)
						{
							String key = item.uri;
							// Computed once and used both for clearing old playing states and for
							// setting the current one.
							boolean isSameTrack = item.isSameTrack(currentItem);
							
							if(activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								
								// An entry marked cached whose file is missing, or whose storage
								// is unavailable, loses its downloaded flag.
								if(cacheItem.cached)
								{
									if(!(downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemDownloaded(key, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry without the cached flag gets the flag
									// when the file is there, and is reset to NONE otherwise.
									if(downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemDownloaded(key, true);
									else
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									
									changed = true;
								}
								
								// The state is read from the entry fetched above.
								CacheItem.CacheState state = cacheItem.state;
								
								// With auto-resume on, queued downloads are restarted here, but
								// only for cacheable files that are not streams.
								if(streamEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadWithDefaults(item.uri);
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isSameTrack))
								{
									// Rows still marked playing or streaming that are no longer
									// the current track go back to STOPPED.
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// Always update the current item
							if(isCurrentPlaylist && isSameTrack)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								
								// The current track becomes STREAMING or PLAYING depending on how
								// the service plays it, and PAUSED when paused.
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A stopped player leaves the current track's state untouched.
									if(!activity.audioService.isPaused())
										continue;
									
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								
								service.setItemStatus(key, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the downloaded flags are reconciled, using the same
					// rules as above.
					int numItems = activity.playlist.size();
					changed = false;
					
					for(int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if(item != null)
						{
							String key = item.uri;
							
							if(activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								
								// A cached entry whose file is present needs no change.
								if(cacheItem.cached)
								{
									if(downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									
									activity.audioCacheService.setItemDownloaded(key, false);
								}
								else
								{
									// Entries that are neither cached nor DOWNLOADED are left as
									// they are.
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									
									if(downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemDownloaded(key, true);
									else
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								
								changed = true;
							}
						}
					}
				}
			}
			
			// Boxed into a Boolean, which onPostExecute reads back.
			return changed;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Runs on the main thread, so the adapter can be touched here.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws only when something changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			
			// Only refresh the adapter if there were changes
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
