/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads. onCreate either builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it. That result arrives
 * as a local broadcast, and PlaylistManagerReceiver installs it, syncs it with the audio service
 * and hands it to the adapter. Player state comes back through AudioServiceReceiver and a
 * one-second progress runnable, which update the seek bar, times and title. Both services are
 * bound in onStart and released in onStop; once both connect, CacheSyncTask reconciles each
 * track's cache state off the main thread.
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
 * Registers itself as the listener for the control buttons, the list row clicks and the row
 * context menus. User actions on the controls and rows therefore land in onClick, onItemClick,
 * onCreateTrackContextMenu or onContextItemSelected of this class.
 */
public class Audio71094 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // name of the extra in the intent to hold the position
    private static final String EXTRA_TRACK_INDEX = "fr.norvivan.reciteurs1.extra.TRACK_INDEX";

    // dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO shows a spinner and starts the lookup, and DIALOG_TRACK_INFO shows
     * the result from the trackInfo fields.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the track resource arrays can be expanded by the playlist manager. It decides
     * between loading through the manager and building the playlist in place in onCreate, triggers
     * a reload in onRestart and a save in onStop, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes the
     * item and refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it once the item is found, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Refresh menu item whose action view is expanded while the manager expands the playlist; null
     * while the menu is not built or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet resolved. Used for
     * the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Playlist the list shows. It may be swapped for the service's own object in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver, so other code
     * should read this field rather than keep its own reference.
     */
    private Playlist playlist;
    private AudioService audioService;  // bound audio service
    /**
     * serviceBound is set when the connection arrives, serviceBinding when a bind is requested.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean configChanging;
    private CacheEventListener cacheLoader;
    /**
     * Request to play the first track once both the playlist and the service exist; onCreate sets
     * it false, and refreshAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Cache reconciliation started by startCacheSync; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Same bound and binding pair as for the audio service, here for AudioCacheService;
     * cacheService is usable only after its onServiceConnected.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    /**
     * Views cached after their first lookup; onStop clears seekBar and trackTitleView, so they are
     * looked up again on return.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout, so a recreated dialog reopens at the same place. It is reset to 0
     * for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before the spinner shows, read by
     * onPrepareDialog to start the fetch and saved across recreation so the fetch restarts. It is
     * cleared once info is shown or the fetch fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup started by onPrepareDialog; held so the spinner's cancel listener and
     * onDestroy can cancel it.
     */
    BackgroundLoadTask trackInfoTask;
    /**
     * Uri of the live stream whose last metadata fetch came back empty. It is written from the
     * task callback, hence volatile, and hasNewHtml compares against it to skip fetching the same
     * stream again.
     */
    volatile String lastFailedHtml;
    /**
     * Last text given to the title view, kept even when the view is missing. It is saved and
     * restored across recreation and compared with the no_track string to decide whether the title
     * may be overwritten.
     */
    private String statusText;
    /**
     * Position and request code of a ringtone, notification or alarm request that waits on a
     * permission step; -1 when nothing is pending. checkStoragePermissionAndSetSound and
     * requestWriteSettingsPermission set them; the dialogs, onActivityResult and
     * onRequestPermissionsResult clear them.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Request codes for the storage permission prompt, one per sound type, so that
     * onRequestPermissionsResult knows which sound to set. The same values serve as
     * pendingRingtoneType.
     */
    private static final int REQ_REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQ_REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQ_REQUEST_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQ_REQUEST_WRITE_SETTINGS = 50;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Single reused toast: showToast changes its text and shows it again, so fast repeated taps
     * update one toast instead of queuing several.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * accentColor tints play, pause, prev, next, the time labels and active mode indicators;
     * indicatorColor tints inactive indicators. applyThemeColors replaces both.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * Static, so one helper is shared by all instances of this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean analyticsEnabled = true;
    /**
     * Feature switches for the row context menu entries and for the share action in the options
     * menu; the context flags are checked again when an item is selected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blinker run applies to the current-time view; flipped on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the one in
     * showTrackInfo, run there even when posted from a background callback.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1. Whichever of refreshAdapter and
     * onServiceConnected first finds both the playlist and the service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for a track: the title with any artist, album and year in parentheses,
     * then the uri if the item reports it shareable. Without a title only the uri is used, and the
     * result is always wrapped in the listening_to string. Example: title Song, artist Ann, no
     * album and year 1999 give Song (Ann, 1999).
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String performer = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasPerformer = performer != null && performer.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasPerformer || hasAlbum || hasYear) {
                    // The opening parenthesis goes onto title first, so each branch below starts
                    // text from title plus the first present field and joins later fields with a
                    // comma.
                    title += " (";
                    if (hasPerformer) {
                        text = title + performer;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = title + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = title + year;
                    }
                    // The closing parenthesis is added only when at least one of artist, album or
                    // year exists; otherwise the bare title is kept.
                    title = text + ")";
                }
                text = title;
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // No title: fall back to the uri alone; if that is empty too, only the
                // listening_to wrapper remains.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Method to handle situations when we are looking for 1 of the RingTone settings
    // "requestCode" will be one of the following:
    //  REQ_REQUEST_STORAGE_FOR_RINGTONE, REQ_REQUEST_STORAGE_FOR_NOTIFICATION, or
    //  REQ_REQUEST_STORAGE_FOR_ALARM
    private void checkStoragePermissionAndSetSound(int requestCode, int position) {

        // The request is stored before any prompt, because the answer arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex rather than these arguments.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        // Here, request the permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, the confirm dialog explains first. OK then asks
            // the system with pendingRingtoneType as the request code, and Cancel or dismissing
            // the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask System to get permission
                                ActivityCompat.requestPermissions(
                                        Audio71094.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have the permission, so set the user's chosen sound
            switch (requestCode) {
                // Permission already held: the request code maps straight to its RingtoneManager
                // type and the sound is set now, after which nothing is left pending.
                case REQ_REQUEST_STORAGE_FOR_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_REQUEST_STORAGE_FOR_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_REQUEST_STORAGE_FOR_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // load the playlist
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file. The answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
        // the latter triggers expandPlaylist. maxAgeMillis is passed through for the manager to
        // judge the file's age.
        Intent intent = new Intent("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.action.LOAD", null, this, Audio71094_PlaylistManager.class);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio71094_playlist.json");
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // show the track info
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Runs from background task callbacks. The pending lookup is forgotten first, so a
        // recreation after this point does not restart it, and the dialog work is posted to the
        // main thread.
        clearPendingTrackInfoFor(this);
        if (null != uiHandler) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed rather than dismissed, so its cached dialog instance
                    // is dropped and the next showDialog creates a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // StreamMetadata.empty() is compared by identity as the no-data marker. With
                    // real metadata, the current song goes under the item title after a blank
                    // line, and a status block lists online state, listeners, peak, maximum and
                    // bitrate.
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // build up some text for the shoutcast info
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
                                        + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Without metadata the dialog shows only the item title, and the empty
                        // shoutcast text hides that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so updateTrackInfoViewsFor hides those
                    // rows; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoDialogFor(Audio71094.this);
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while showingTrackInfo is true; the scroll reset just above makes
                    // a new track's info start at the top.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // forget the track info lookup in progress
    static void clearPendingTrackInfoFor(Audio71094 a) {
        // Dropping both references lets onSaveInstanceState skip the item and keeps the spinner's
        // cancel listener from acting on a finished task.
        a.trackInfoTask = null;
        a.pendingTrackItem = null;
    }

    // start the track info dialog at its top
    static void resetTrackInfoDialogFor(Audio71094 a) {
        a.trackInfoScrollY = 0;
    }

    // update shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only re-tints and keeps whatever drawable is in place, while SEQUENTIAL also
        // resets the drawable; any other mode follows the SEQUENTIAL look.
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // set the shuffle mode for the current playlists
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Applies the mode to the activity's playlist and separately to the service's, then
        // updates the indicator and stores the mode name under PLAYLIST_MODE for getShuffleMode.
        Playlist svcPlaylist = null;
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                playlist.shuffle();
            }
        }
        if (null != audioService) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (null != svcPlaylist) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                // make sure if the playlists are different, that we shuffle the service's playlist
                boolean same = (null != playlist ? svcPlaylist.hasSameTracks(playlist) : false);
                if (!same) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // save the preference
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor ed = prefs.edit();
            if (null != ed) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    // update repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK gets the repeat-one icon, OFF and ALL_TRACKS the plain repeat icon. The accent
        // tint marks an active mode and the indicator tint an inactive one.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // set repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // Sets the mode on the service and on the activity's playlist, then stores its name under
        // REPEAT_MODE, which getRepeatMode reads back.
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // save the preference
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor ed = prefs.edit();
            if (null != ed) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    // confirmation dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // build and show the alert dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // show either the play or the pause button
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when the service is playing and its playlist is this
        // screen's, so a service playing another playlist still shows play here. Buttons are
        // looked up lazily and kept.
        boolean changeToPause = (isPlaying && isPlayingCurrentPlaylist());
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            if (changeToPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (changeToPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // true when the given uri is set and differs from the last one that failed
    private boolean hasNewHtml(String html) {
        // Example: with lastFailedHtml holding stream X, asking again for X returns false and the
        // dialog opens at once without metadata, while stream Y returns true and is fetched. A
        // null uri returns false.
        return (html != null && !html.equals(lastFailedHtml));
    }

    // start the refresh progress on the menu item, or remember to do so once the item is available
    private void startRefreshAnimation() {
        // Without the menu item the request is parked in startProgressPending and replayed by
        // onCreateOptionsMenu.
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            // the menu item might become available by the time this needs to spring into action
            startProgressPending = true;
        }
    }

    // stop the refresh progress on the menu item
    private void stopRefreshAnimation() {
        // Clearing the pending flag here also cancels a start that was still waiting for the menu.
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    // refresh the UI with the latest values from the service
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (null != seekBar) {
            // No service, or the service is on another playlist: the controls show the idle state
            // and the rows are redrawn so none looks active.
            if (null == audioService || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String msg = getString(R.string.no_track);
                setTrackTitle(msg);
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Until the service reports it is prepared the duration is unknown, so only the
                // progress is reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // update track title if needed
                    if (null == trackTitleView || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // update progress
                    String timeText = null;
                    int seekPos = audioService.getCurrentPosition();
                    // -1 from the service means no position; the bar and the label fall back to
                    // zero.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeText = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    seekPos = audioService.getDuration();
                    timeText = "0:00";
                    if (seekPos != -1) {
                        timeText = TimeFormatter.format(seekPos);
                    }
                    setTotalTime(timeText);
                    // trigger a callback for updating UI if playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop, which keeps rescheduling
                        // itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Only user drags act: they seek the
                // service when it plays this playlist, and the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && null != audioService) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // save the playlist
    private void savePlaylist() {
        // The playlist reaches the manager through its static current-playlist slot before the
        // SAVE request starts, since the intent carries only the file name.
        Intent intent = new Intent("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.action.SAVE", null, this, Audio71094_PlaylistManager.class);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio71094_playlist.json");
        Audio71094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hand a newly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only with a service and a new playlist. When the service's playlist differs from
        // the activity's but is the same playlist as the new one, the new one inherits the current
        // track. A service playing some other playlist keeps it, through the early return.
        if (null != audioService && null != newPlaylist) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (null != oldPlaylist) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the old index if it still points at the item being played; otherwise
                    // look the playing item up in the new playlist, first as an item, then by uri.
                    // Example: old index 3 no longer matches and the playing item sits at 5 in the
                    // new list, giving index 5.
                    int track = oldPlaylist.getCurrentIndex();
                    if (-1 == track || !AudioItem.areSame(oldPlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            track = newPlaylist.indexOf(currentItem);
                            if (-1 == track) {
                                track = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // An unmatched track leaves -1, which isValidIndex rejects, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // Copies the service's player state onto the new playlist, including the case
                // where the old playlist already equals the activity's.
                newPlaylist.playerState = audioService.getState();
            }
            // update the playlists
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // handle a request to start playing a track at a certain position
    private void playTrack(int position) {
        // set the current track
        if (null != playlist) {
            // The current index moves even if the method returns early below for lack of a row or
            // a service.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (null != adapter) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        // The item comes from the adapter, so a position outside its rows or an unbound service
        // ends the request here.
        if (null == audioItem || null == audioService) {
            return;
        }
        // set the playlist to the audio service
        audioService.setPlaylist(playlist);
        // The service gets this playlist and a zero resume position before the PLAY request
        // carries the position; auto-resume is switched off for this choice.
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        // start playing
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, position);
        startService(intent);
        // Clearing the cached view makes refreshPlaybackUi fetch the new track's title instead of
        // keeping the old one.
        trackTitleView = null;  // make sure we get the title of the new track
        // make sure the service has been started, and that we're bound to it
        if (!serviceBound) {  // if not bound, bind so that it will start the service
            // Not bound yet: bind with the same PLAY intent, and onServiceConnected refreshes the
            // UI. When already bound, the UI refreshes at once.
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    // set the current time
    private void setCurrentTime(String currentTime) {
        // The view is looked up on first use; a layout without it makes this a no-op.
        if (null == currentTimeView) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(currentTime);
        }
    }

    // update the UI for the track title
    private void setTrackTitle(String trackTitle) {
        // statusText is updated before the view lookup, so the saved state and the no_track checks
        // see the title even without a view.
        statusText = trackTitle;
        // get the track title
        if (null == trackTitleView) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(trackTitle);
        }
    }

    // expand playlists
    private void expandPlaylist() {
        // Builds an empty playlist shell with the path, modes and class name that onCreate uses
        // for the in-place playlist, parks it in the manager and sends the track resource arrays
        // to expand into it. The manager saves afterwards and answers with PLAYLIST_EXPANDED,
        // which stops the refresh animation started here.
        Intent intent = new Intent("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio71094_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio71094/" + "playlist_" + "266803_266178_71094";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio71094_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71094_track_files);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71094_track_titles);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71094_track_descriptions);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71094_track_types);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio71094_playlist.json");
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // refresh the adapter
    private void refreshAdapter() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, so the row
        // layout and listeners are set up once.
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            // this activity is the adapter's click and context menu listener
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio71094));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore scroll state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // listIndex is the first fully visible row stored by savePlaybackState; without it the
            // list starts at the top.
            int scrollY = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(scrollY);
            }
        }
        // start an auto-play request if the service is not already playing this playlist
        if (null != playlist && null != audioService) {
            // An explicit AutoPlayTrack wins over autoPlayPending. Either plays only if the
            // service is stopped, or paused on another playlist, so a screen already playing or
            // paused on this playlist is not restarted. The explicit request is spent even when it
            // does not play.
            if (0 <= autoPlayTrack) {
                boolean playlistAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistAreEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean auCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !auCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so the flags are left as they are.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for the shuffle and repeat modes, separate from getPreferences,
        // which holds this activity's list position and player state.
        return getSharedPreferences("fr.norvivan.reciteurs1.AudioActivity", Context.MODE_PRIVATE);
    }

    // get repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // valueOf returns a constant or throws, so the fallbacks below apply only when no
            // preferences object is returned; a stored name that matches no constant throws
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // get shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // Same pattern as getRepeatMode, defaulting to SEQUENTIAL when nothing is stored.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // save list index, position, and player status
    private void savePlaybackState() {
        // Nothing is saved before onCreate has set up the list.
        if (null == layoutManager) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example in an empty list, so the top is stored.
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putInt("listIndex", listIndex);
                // Player state and current index are added only when a playlist exists.
                if (null != playlist) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // check that the audio service reference and the current playlist are not null, then check that the
    // "current" playlist matches the current playlist of the service
    private boolean isPlayingCurrentPlaylist() {
        // Gates seeking, prev and next routing, the pause button and every AudioServiceReceiver
        // broadcast, so a service busy with another playlist does not drive this screen.
        if (null != audioService && null != playlist) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    private boolean canWriteSettings() {
        // Below API level M apps need no runtime grant to write system settings, so the
        // write-settings step is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // true == phone, false == something else
    private boolean isPhone() {
        // A missing telephony manager counts as a phone. PHONE_TYPE_NONE, for a device without a
        // phone radio, hides the ringtone menu entry and makes setAsRingtone refuse the ringtone
        // type.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (null == manager) || (TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType());
    }

    // show a toast
    private void showToast(String toastMsg) {
        // Empty or null text shows nothing; the toast is created once and then reused.
        if (null != toastMsg && toastMsg.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    // specify the theme colors
    private void applyThemeColors(int statusBarColor) {
        // -1 asks for the accent to come from the toolbar theme's text colour; any other value,
        // such as the header colour from onToolbarSwatchReady, is used as is. The indicator colour
        // is then derived from the toolbar colour and the accent, staying equal to the accent when
        // the theme sets no toolbar theme.
        if (-1 == statusBarColor) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                int colorId = ThemeUtils.getToolbarColor(this, toolbarTheme);
                accentColor = ThemeUtils.getToolbarTextColor(colorId);
            }
        } else {
            accentColor = statusBarColor;
        }
        indicatorColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            int colorId = ThemeUtils.getToolbarColor(this, toolbarTheme);
            indicatorColor = ThemeUtils.getSecondaryColor(colorId, accentColor);
        }
        // Each control present in the layout is tinted; absent views are skipped.
        ImageView imageView = findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }
    }

    // sets user's chosen file as ringtone
    // param "position" is the song's position in the playlist
    private void setAsRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid position, not a
        // live stream, and the ringtone type only on a phone, each failure showing a long toast.
        // Past all checks, SetRingtoneService receives the item, the playlist folder and the type,
        // and SetRingtoneReceiver listens for its result broadcasts.
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (null == audioItem) {
                    String errMsgRes = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errMsgRes, Toast.LENGTH_LONG).show();
                    return;
                }
                if (audioItem.type.isLiveStream()) {
                    String errMsgRes = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, errMsgRes, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    String errMsgRes = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, errMsgRes, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                String errMsgRes = getString(R.string.error_no_playlist);
                Toast.makeText(this, errMsgRes, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String errMsgRes = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, errMsgRes, Toast.LENGTH_LONG).show();
        }
    }

    // set the total time
    private void setTotalTime(String totalTime) {
        if (null == totalTimeView) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(totalTime);
        }
    }

    // Get a user friendly name of the sound type
    private String getSoundTypeName(int ringtoneType) {
        // All three types passed by setAsRingtone have a name. Any other type throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the static helper shared by all instances.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71094_activity_title);
    }

    /**
     * Supplies audio_main as the screen layout; the music controls stub inside it is inflated
     * later in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // set up the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // customize the share item
        if (showShareAction) {
            // The share item is pinned to the action bar with its icon when showShareAction is
            // set, and removed otherwise.
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // customize the refresh
        if (needRefreshAction) {
            // Keeping the item lets a refresh requested before the menu existed start now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item, startRefreshAnimation falls back to setting the pending flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and ticks the submenu entries that match the stored modes.
        // Example: a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single, and any shuffle
        // mode other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = (null != menuItem ? menuItem.getSubMenu() : null);
        if (null != subMenu) {
            // set shuffle mode checkbox
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int menuResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
            menuItem = subMenu.findItem(menuResId);
            if (null != menuItem) {
                menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        subMenu = (null != menuItem ? menuItem.getSubMenu() : null);
        if (null != subMenu) {
            // set repeat mode checkbox
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int menuResId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case OFF:
                default:
                    menuResId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuResId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuResId = R.id.repeat_mode_all;
                    break;
            }
            menuItem = subMenu.findItem(menuResId);
            if (null != menuItem) {
                menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // create context menu
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each item carries its action in the group id (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the row position in the item id, which onContextItemSelected
        // decodes. An invalid position adds nothing.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (null != audioItem) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; without one the menu gets a
                // generic header.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // handle menu items when they're selected
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position travels as the item id and the action as the group id; -1 goes straight
        // to the base class.
        int position = menuItem.getItemId();
        if (-1 != position) {
            AudioItem trackItem;
            boolean handled = false;
            switch (menuItem.getGroupId()) {
                case 1:  // ringtone
                    if (showRingtoneMenu) {
                        // Sound requests take two steps: write-settings access first, then storage
                        // permission. Either step may finish later through a dialog, the settings
                        // screen or a permission result.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetSound(REQ_REQUEST_STORAGE_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQ_REQUEST_STORAGE_FOR_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                case 2:  // notification
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetSound(REQ_REQUEST_STORAGE_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQ_REQUEST_STORAGE_FOR_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;
                case 3:  // alarm
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetSound(REQ_REQUEST_STORAGE_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQ_REQUEST_STORAGE_FOR_ALARM, position);
                        }
                        return true;
                    }
                    break;
                case 4:  // Share
                    if (showShareMenu) {
                        // Sharing needs a playlist item; a missing playlist or item shows an error
                        // toast instead of the share chooser.
                        String errMsgRes = null;
                        String trackText = null;
                        Intent shareIntent = null;
                        if (null != playlist) {
                            trackItem = playlist.getItem(position);
                            if (null != trackItem) {
                                trackText = describeTrack(trackItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                errMsgRes = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            errMsgRes = getString(R.string.error_no_playlist);
                        }
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                            return true;
                        } else if (null != errMsgRes) {
                            Toast.makeText(this, errMsgRes, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 6:  // Get track info
                    if (null != playlist) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            // The item is parked before the spinner shows; onPrepareDialog picks
                            // it up and starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Only for cacheable, non-live tracks. A PLAY pending intent is built for the
                // cache service to fire after the download. It carries the index, playlist id,
                // manager prefix, title and a pending LOAD intent for the playlist file, and each
                // pending intent takes a fresh RequestIds number.
                case 11:  // download and play
                    if (null != playlist) {
                        trackItem = playlist.getItem(position);
                        if (null != trackItem && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            int downloadId = RequestIds.next();
                            Playlist pl = playlist;
                            String trackName = trackItem.title;
                            Intent playerIntent = new Intent("fr.norvivan.reciteurs1.audio.action.PLAY", null, this, AudioService.class);
                            playerIntent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", position);
                            playerIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);
                            if (null != pl) {
                                playerIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_ID", pl.id);
                            }
                            playerIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio71094_PlaylistManager.getIntentPrefix());
                            if (null != trackName && !trackName.isEmpty()) {
                                playerIntent.putExtra("fr.norvivan.reciteurs1.extra.TITLE", trackName);
                            }
                            Intent managerIntent = Audio71094_PlaylistManager.createLoadIntent(this, "Audio71094_playlist.json");
                            playerIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIds.next(), managerIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, downloadId, playerIntent, 0);
                            // A null pending intent means the service request cannot be built, so
                            // the user gets an error toast and the selection is consumed.
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay and the pending intent starts the service.
                            if (null != cacheService) {
                                cacheService.download(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("fr.norvivan.reciteurs1.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Same eligibility as download-and-play, without autoplay; the selection is
                // consumed even when the track is not eligible.
                case 12:  // download
                    if (null != playlist) {
                        trackItem = playlist.getItem(position);
                        if (null != trackItem && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (null != cacheService) {
                                cacheService.downloadWithDefaults(trackItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("fr.norvivan.reciteurs1.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    return true;
                case 13:  // cancel download
                    // Cancelling needs a bound cache service; without one the selection is still
                    // consumed.
                    if (null != playlist && null != cacheService) {
                        trackItem = playlist.getItem(position);
                        if (null != trackItem) {
                            cacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Stream and play both go through playTrack.
                case 14:  // stream
                case 15:  // play
                    playTrack(position);
                    return true;
                case 16:  // pause
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds; for other rows they do nothing but consume the selection.
                    if (null != audioService && null != playlist) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 17:  // stop
                    if (null != audioService && null != playlist) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 18:  // rewind to the start
                    // Rewinding the current track seeks the service to 0 and resets its cached
                    // position; for another row only the cached position is reset. The list is
                    // redrawn only when one of these happened.
                    if (null != audioService && null != playlist) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            handled = true;
                            if (null != cacheService) {
                                cacheService.setPosition(playlist.getItemUri(position), 0);
                                handled = true;
                            }
                        } else if (null != cacheService) {
                            cacheService.setPosition(playlist.getItemUri(position), 0);
                            handled = true;
                        }
                        RecyclerView.Adapter adapter;
                        if (handled && null != (adapter = recyclerView.getAdapter())) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    return true;
                case 19:  // delete download
                    if (null != playlist) {
                        trackItem = playlist.getItem(position);
                        if (null != trackItem) {
                            if (null != cacheService) {
                                cacheService.deleteItem(trackItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("fr.norvivan.reciteurs1.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Cases that break out of the switch, such as a disabled menu flag, still report the
            // selection as handled.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    // respond to menu option selection for repeat mode, share, and shuffle mode
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; branches that cannot act set it false, so the base class also gets
        // the item.
        boolean handled = true;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String title = "";
                // Before the service is prepared, the share text describes the playlist's current
                // track. Afterwards it uses the service's now-playing text, wrapped in
                // listening_to unless it reads no_track, plus the playing item's uri when
                // shareable.
                if (null == audioService || !audioService.isPrepared()) {
                    if (null != playlist) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            AudioItem curItem = playlist.getCurrentItem();
                            title = describeTrack(curItem);
                        } else {
                            title = "";
                        }
                    }
                } else {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (null != nowPlayingItem && nowPlayingItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += nowPlayingItem.uri;
                    }
                }
                // Empty text falls back to listening_to with the app name.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // runs before each showing.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels a running lookup, forgets the item and drops the
                // dialog; with no task it only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Spinner showing: start the lookup for pendingTrackItem, chosen by track type.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // No pending item means nothing to fetch; the removal is posted so it runs after
                // the current showDialog call returns.
                if (null == pendingTrackItem) {
                    if (null != uiHandler) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio71094.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                final AudioItem trackItem = pendingTrackItem;
                // Live streams fetch server metadata unless this uri failed last time, in which
                // case the info shows at once without the stream section.
                if (trackItem.type.isLiveStream()) {
                    // no point doing a fetch if there is no new html
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        AsyncTaskCallback<StreamMetadata> listener = new AsyncTaskCallbackBase<StreamMetadata>() {
                            @Override
                            public void onSucceeded(StreamMetadata info) {
                                // A real result resets the failure record; an empty one records
                                // this uri, so a repeated request skips the fetch.
                                if (null != info && info != StreamMetadata.empty()) {
                                    lastFailedHtml = "";
                                } else {
                                    lastFailedHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, info);
                            }

                            @Override
                            public void onTrackFetchDownloadProgress(int progress, int max, int total) {
                                // not used for a live stream
                            }
                        };
                        // set up the task to get track info asynchronously, then execute it
                        LiveStreamInfoTask htmlTask = new LiveStreamInfoTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    // Files and assets read their tags in the background; once the task succeeds
                    // the dialog shows the item's title and description.
                    AsyncTaskCallback<TrackTags> listener = new AsyncTaskCallbackBase<TrackTags>() {
                        @Override
                        public void onSucceeded(TrackTags info) {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }

                        @Override
                        public void onTrackFetchDownloadProgress(int progress, int max, int total) {
                            // never actually called
                        }
                    };
                    // Bundled assets are opened inside the playlist folder when one is set.
                    // Example: folder tracks and uri a.mp3 open tracks/a.mp3.
                    if (trackItem.isAsset()) {  // bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (null != folder && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // set up the task to get track info asynchronously, then execute it
                            AssetFileDescriptor assetObj;
                            assetObj = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetObj});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and the spinner
                            // removed, so no info dialog follows.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (null != uiHandler) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    } else {  // download
                        // Any other track is fetched by its uri.
                        RemoteTrackInfoTask fetchTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fetchTask;
                        // set up the task to get track info asynchronously, then execute it
                        fetchTask.execute(new String[]{trackItem.uri});
                    }
                }
                return;
            case DIALOG_TRACK_INFO:
                // Fills the views only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && null != trackInfoView) {
                    updateTrackInfoViewsFor(this);
                }
                return;
        }
    }

    // fill the track info dialog from the trackInfo* fields; nothing without the dialog view
    static void updateTrackInfoViewsFor(Audio71094 a) {
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when the text is non-empty, and hides all three otherwise.
                // Views missing from the layout are skipped.
                if (null != a.trackInfoView) {
                    // set the title text field
                    TextView textView = a.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = a.trackInfoTitle;
                        // An empty or null title shows the track_has_no_title string instead.
                        if (null != titleText && titleText.length() > 0) {
                            textView.setText(a.trackInfoTitle);
                        } else {
                            textView.setText(a.getString(R.string.track_has_no_title));
                        }
                    }
                    // set up the artist text field
                    View heading = a.trackInfoView.findViewById(R.id.artist_heading);
                    View line = a.trackInfoView.findViewById(R.id.artist_line);
                    textView = a.trackInfoView.findViewById(R.id.artist_text);
                    if (null != a.trackInfoArtist && a.trackInfoArtist.length() > 0) {
                        if (null != heading) heading.setVisibility(View.VISIBLE);
                        if (null != line) line.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(a.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) heading.setVisibility(View.GONE);
                        if (null != line) line.setVisibility(View.GONE);
                        if (null != textView) textView.setVisibility(View.GONE);
                    }
                    // set up the album text field
                    heading = a.trackInfoView.findViewById(R.id.album_heading);
                    line = a.trackInfoView.findViewById(R.id.album_line);
                    textView = a.trackInfoView.findViewById(R.id.album_text);
                    if (null != a.trackInfoAlbum && a.trackInfoAlbum.length() > 0) {
                        if (null != heading) heading.setVisibility(View.VISIBLE);
                        if (null != line) line.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(a.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) heading.setVisibility(View.GONE);
                        if (null != line) line.setVisibility(View.GONE);
                        if (null != textView) textView.setVisibility(View.GONE);
                    }
                    // set up the year text field
                    heading = a.trackInfoView.findViewById(R.id.year_heading);
                    line = a.trackInfoView.findViewById(R.id.year_line);
                    textView = a.trackInfoView.findViewById(R.id.year_text);
                    if (null != a.trackInfoYear && a.trackInfoYear.length() > 0) {
                        if (null != heading) heading.setVisibility(View.VISIBLE);
                        if (null != line) line.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(a.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) heading.setVisibility(View.GONE);
                        if (null != line) line.setVisibility(View.GONE);
                        if (null != textView) textView.setVisibility(View.GONE);
                    }
                    // set up the shoutcast text field
                    heading = a.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = a.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = a.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != a.trackInfoShoutcast && a.trackInfoShoutcast.length() > 0) {
                        if (null != heading) heading.setVisibility(View.VISIBLE);
                        if (null != line) line.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(a.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) heading.setVisibility(View.GONE);
                        if (null != line) line.setVisibility(View.GONE);
                        if (null != textView) textView.setVisibility(View.GONE);
                    }
                    // set up the description text field
                    heading = a.trackInfoView.findViewById(R.id.description_heading);
                    line = a.trackInfoView.findViewById(R.id.description_line);
                    textView = a.trackInfoView.findViewById(R.id.description_text);
                    if (null != a.trackInfoDescription && a.trackInfoDescription.length() > 0) {
                        if (null != heading) heading.setVisibility(View.VISIBLE);
                        if (null != line) line.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(a.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, after layout has
                            // given the scroll view its content height; only a visible description
                            // section restores it.
                            final ScrollView scrollView = a.trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, a.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) heading.setVisibility(View.GONE);
                        if (null != line) line.setVisibility(View.GONE);
                        if (null != textView) textView.setVisibility(View.GONE);
                    }
                }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The ringtoneType parameter receives one of the REQ_REQUEST_STORAGE codes, not a
     * RingtoneManager type. After the confirm dialog, OK opens the system screen for this
     * package's write-settings access and onActivityResult continues; Cancel or dismissal drops
     * the request. It is called only when canWriteSettings is false, which needs API level M or
     * later.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:fr.norvivan.reciteurs1"));
                        startActivityForResult(intent, REQ_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, dialogClickListener, cancelListener);
    }

    // after returning from the write settings screen, continue setting the sound if the permission was granted
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; the grant is read again with canWriteSettings, and the
        // stored request moves on to the storage permission step.
        if (REQ_REQUEST_WRITE_SETTINGS == requestCode) {
            if (canWriteSettings()) {
                if (-1 != pendingRingtoneType && -1 != pendingTrackIndex) {
                    checkStoragePermissionAndSetSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // permission not granted, forget the pending request
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        int id = view.getId();
        Intent intent;
        // Play hands this screen's playlist to the service and plays its current index, or index 0
        // without a playlist.
        if (id == R.id.play) {  // play
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentPos = (null == playlist ? 0 : playlist.getCurrentIndex());
                intent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", currentPos);
                intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {  // pause
            if (null != audioService) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {  // stop
            if (null != audioService) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {  // prev
            // Prev and next go to the service only when it plays this playlist; otherwise they
            // move the selection in the local playlist and redraw the rows.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String errMsg = getString(R.string.error_no_playlist);
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {  // next
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String errMsg = getString(R.string.error_no_playlist);
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a toast.
            Playlist.ShuffleMode curMode = getShuffleMode();
            if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode curMode = getRepeatMode();
            switch (curMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored; any other row starts playing.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class handles the delayed load, the content ad is placed in
        // contentAdLayout.
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup and drops the service reference; unbinding is done in
        // onStop.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saving here lets refreshAdapter restore the list position on the next start.
        super.onPause();
        // save the activity state for good measure
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code names the sound type, and the position comes from pendingTrackIndex. A
        // denied or empty result sets nothing, and the pending request is cleared whatever the
        // outcome.
        switch (requestCode) {
            case REQ_REQUEST_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_REQUEST_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_REQUEST_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable playlist follows the manager's last status:
        // EXPANDED expands again, SAVED loads the file if it is older than a day, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            // check the playlist manager status
            PlaylistStatus managerStatus = Audio71094_PlaylistManager.readStatus(Audio71094.this);
            if (PlaylistStatus.EXPANDED == managerStatus) {
                expandPlaylist();
            } else if (PlaylistStatus.SAVED == managerStatus) {
                long maxAgeMillis = 86400000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // set the activity title
        setToolbarTitle(R.string.Audio71094_activity_title);
        // set up the player controls listeners
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls stub is inflated before the buttons are looked up, since they live in
        // music_controls; NO_ID lets the inflated root keep its own id.
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        // use this setting to improve performance if changes in content do not change the layout size of the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // Later code uses recyclerView without null checks, so the layout must contain it.
        recyclerView.setHasFixedSize(true);
        // a LinearLayoutManager is responsible for measuring and positioning views within a RecyclerView as well as
        // determining the policy for when to recycle item views that are no longer visible to the user
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean savedShowingTrackInfo = false;
        // handle saved instance state
        if (null != savedInstanceState) {
            // Restores the dialog, title and spinner state written by onSaveInstanceState.
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            boolean hadPending = null != pendingTrackItem;
            // A lookup that was still pending counts as showing track info for the reload age
            // chosen below.
            savedShowingTrackInfo |= hadPending;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            // restore the boolean regarding whether or not to immediately show the progress spinner
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // get some data from the intent
        Intent intent = getIntent();
        if (null != intent) {
            // AutoPlayTrack names a row to play once the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // From this screen, only an explicit AutoPlayTrack triggers autoplay.
        autoPlayPending = false;
        // set up the audio item list that this activity uses
        if (!Audio71094_PlaylistManager.isLoading(this)) {
            // check if the playlist can be expanded and loaded by the playlist manager
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71094_track_types,
                    R.array.Audio71094_track_files);
            // Expandable playlists are loaded by the manager and arrive later through
            // PlaylistManagerReceiver, and the refresh action becomes available for them.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = (savedShowingTrackInfo ? 0 : 86400000);  // 0 if showing track info, otherwise reload if older than a day
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built in place from the resource arrays
                // with the stored modes. refreshAdapter runs before the service is bound, so
                // autoplay waits for onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio71094/" + "playlist_" + "266803_266178_71094";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio71094_track_files,
                        R.array.Audio71094_track_titles,
                        R.array.Audio71094_track_descriptions,
                        R.array.Audio71094_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, and its broadcast will deliver the playlist; the flags
            // come from the saved state, or are worked out here when there is none.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71094_track_types,
                        R.array.Audio71094_track_files);
                needRefreshAction = playlistExpandable;
            }
            // show the refresh progress while the playlist is being expanded
            boolean isExpanding = Audio71094_PlaylistManager.isExpanding(this);
            // The spinner runs while an expansion is in progress.
            if (isExpanding) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // apply color to icons
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here must match those read in onCreate. The pending item is written only while a
        // lookup is running, so a finished lookup does not restart after recreation.
        if (pendingTrackItem != null) {
            // save the pending track in case the user rotates the device
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // save the uri of the last failed track info fetch
        outState.putString("LastBad7Html", lastFailedHtml);
        // save the "show track info" flag so that the app
        // preserves the track info dialog through activity lifecycle
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save the scroll position from the view so that the dialog can be properly displayed when relaunched
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll is read from the live view only while the dialog shows; otherwise the key
            // is left out and onCreate restores 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (null != view) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // save the other info about the track for this dialog
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // save some info about whether to immediately show the progress spinner
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // save some info related to loading the playlist
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // save the current status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // set the player type based on user preference
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before the call so a repeated onStart does not bind twice; the UI
        // refresh and autoplay follow in onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // bind to the service if it isn't already bound but isn't binding
            Intent intent = new Intent("fr.norvivan.reciteurs1.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("fr.norvivan.reciteurs1.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only in-app broadcasts reach
        // them; each is created once per start and unregistered in onStop.
        if (null == serviceReceiver) {
            IntentFilter filter = new IntentFilter("fr.norvivan.reciteurs1.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.reciteurs1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.reciteurs1.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.reciteurs1.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.reciteurs1.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (null != serviceReceiver) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.reciteurs1.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // update the UI
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on leaving unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio71094_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling the sync stops its loop at the next track and skips the redraw in
        // onPostExecute.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or one whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (null != serviceReceiver) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping seekBar ends the progressUpdater loop at its next tick, and both views are
        // looked up again on return.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int headerColor) {
        // -1 means no swatch colour, leaving the controls background alone; the header colour then
        // drives applyThemeColors.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(headerColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "fr.norvivan.reciteurs1.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // handle playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isServicePlaylist = false;
            // Whether the service was on this screen's playlist, or had none, is checked before
            // playlist is replaced, because the comparison needs the old object.
            if ("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handle the playlist loaded message
                isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current-playlist slot. The
                // stored shuffle and repeat modes override those in the loaded playlist before it
                // is synced with the service and shown.
                Playlist checkPlaylist = Audio71094_PlaylistManager.getCurrentPlaylist();
                if (null != checkPlaylist) {
                    playlist = checkPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once with the modes just applied.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused player on this playlist starts the blinking time display.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (null != blinker) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load: expand from the resource arrays instead.
                expandPlaylist();
            } else if ("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, since the expand request asked the
                // manager to save afterwards; the refresh animation stops even when no playlist
                // arrived.
                isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist checkPlaylist = Audio71094_PlaylistManager.getCurrentPlaylist();
                if (null != checkPlaylist) {
                    playlist = checkPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // stop the refresh animation
                stopRefreshAnimation();
            } else if ("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // don't do anything for this
            } else if ("fr.norvivan.reciteurs1.Audio71094.PlaylistManager.broadcast.ERROR".equals(action)) {
                // handle the error message
                String result = intent.getStringExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.STATUS");
                // The status extra names a PlaylistStatus constant, and only an expanding error
                // needs the spinner stopped; a name outside the enum makes valueOf throw.
                if (null != result) {
                    // examine the message to determine whether loading or expanding error occurred
                    switch (PlaylistStatus.valueOf(result)) {
                        default:
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // message was for an expanding error
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder exposes the service through serviceReference; the UI refreshes at once,
            // and a paused player on this playlist starts the blink.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (null != audioService && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (null != blinker) {
                        blinker.start();
                    }
                }
            }
            if (null != playlist && null != audioService) {
                // make sure the service has been updated with the current playlist
                Playlist svcPlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none.
                boolean svcPlaylistNull = null == svcPlaylist || 0 == svcPlaylist.size();
                if (!svcPlaylistNull) {  // if the service already has a matching playlist, use it
                    // When the service already holds this playlist, the screen adopts the
                    // service's object so both share one current index and state; a service
                    // holding another playlist keeps it. With none, the service gets this screen's
                    // playlist.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // auto-play the requested track
                if (autoPlayTrack >= 0) {
                    // Autoplay runs here because refreshAdapter in onCreate had no service yet. An
                    // explicit track wins over autoPlayPending, and each request is spent after
                    // use.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // make sure we won't lose changes to the indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Cache reconciliation starts only if the cache service is connected too.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the flag drops; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // Points the cache service at its data file and merges this playlist's stored entries
            // before syncing.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio71094_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // once both services are connected, bring the list's cache states in line with them
    private void startCacheSync() {
        // Both connections call this, so whichever connects second starts the task.
        if (serviceBound && cacheBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Receives the state, position, now-playing text, track-change and error broadcasts registered
     * in onStart and mirrors them in the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is on another playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("fr.norvivan.reciteurs1.broadcast.STATE_CHANGED".equals(action)) {
                // handle the "state changed" message
                String state = intent.getStringExtra("fr.norvivan.reciteurs1.extra.STATE");
                // The state extra is a PlaybackState name; one outside the enum makes valueOf
                // throw.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped: zero the bar and time, show play, stop blinking, and blank the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows play and blinks the time; Preparing shows the new title, pause
                    // and zeroed progress; Playing runs a full refresh, which restarts the
                    // progress loop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinker) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                }
                // Rows are redrawn after any state change so their play state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.norvivan.reciteurs1.broadcast.POSITION_CHANGED".equals(action)) {
                // update the seekbar/progress display and the UI
                if (null != seekBar) {
                    // Position updates apply only while seekBar is cached, that is between a
                    // refresh and onStop.
                    int seek = intent.getIntExtra("fr.norvivan.reciteurs1.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    String timeText = TimeFormatter.format(seek);
                    setCurrentTime(timeText);
                }
            } else if ("fr.norvivan.reciteurs1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // handle "now playing" message
                String nowPlayingText = intent.getStringExtra("fr.norvivan.reciteurs1.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a title other than no_track is
                // blanked, as in the Stopped case above.
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("fr.norvivan.reciteurs1.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do for a track change
            } else if ("fr.norvivan.reciteurs1.broadcast.ERROR".equals(action)) {
                // handle the error message
                String errorMessage = intent.getStringExtra("fr.norvivan.reciteurs1.extra.ERROR_MESSAGE");
                // Error messages replace the title text.
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // toggles the current time display while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time view: starting from blinkVisible false, the first
            // run hides it and the next shows it. Nothing happens until the view has been looked
            // up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void resetBlink() {
        // Stops the blinker and leaves the time visible; the whole step is skipped while the time
        // view has not been looked up.
        if (blinker != null && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // updates the seek bar every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops once the service is gone or onStop has cleared seekBar. Otherwise it reads the
            // position, -1 showing 0:00, and reposts itself a second later while playing.
            if (null != audioService && null != seekBar) {
                int seek = audioService.getCurrentPosition();
                String timeText;
                if (seek != -1) {
                    seekBar.setProgress(seek);
                    timeText = TimeFormatter.format(seek);
                } else {
                    seekBar.setProgress(seek);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                // trigger a callback for updating UI if playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // brings the cache states of the playlist's tracks in line with the stored files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the task reads the playlist and both services
         * through it.
         */
        Audio71094 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache entry is changed, which makes onPostExecute redraw the
            // list.
            boolean updateUi = false;
            AudioItem nowPlayingItem;
            // Needs a playlist and a cache service. With an audio service the playing states are
            // reconciled as well; without one only the stored files are checked.
            if (null != activity.playlist && null != activity.cacheService) {
                // conn holds the network check.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean conn = CacheSettings.isAutoResumeEnabled();
                int index;
                String trackUrl;
                CacheItem item;
                boolean playingThisPlaylist = false;
                boolean isNowPlaying;
                if (activity.audioService != null) {
                    // When the service plays another playlist, nowPlayingItem becomes
                    // AudioItem.empty() for the isSameTrack test.
                    playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (index = 0; index < count; index = (index + 1)) {
                        // isCancelled is checked per track, so cancelling from onStop stops the
                        // loop at the next track.
                        if (!isCancelled()) {
                            AudioItem trackItem = activity.playlist.getItem(index);
                            if (null != trackItem) {
                                trackUrl = trackItem.uri;
                                isNowPlaying = trackItem.isSameTrack(nowPlayingItem);
                                if (activity.cacheService.hasItem(trackUrl)) {
                                    item = activity.cacheService.getItem(trackUrl);
                                    // A track marked cached keeps that mark only if storage is
                                    // available and its file exists at the cache service's local
                                    // path. Example: a cached entry whose file was deleted is
                                    // marked not downloaded and updateUi turns true.
                                    if (item.cached) {
                                        boolean good = storageAvailable;
                                        if (good) {
                                            good = null != activity.cacheService &&
                                                    null != item.fileName &&
                                                    0 < item.fileName.length() &&
                                                    (new File(activity.cacheService.getLocalPath(item.fileName))).exists();
                                        }
                                        if (!good) {
                                            activity.cacheService.setItemDownloaded(trackUrl, false);
                                            updateUi = true;
                                        }
                                    } else {
                                        // An entry in DOWNLOADED state that is not flagged cached
                                        // is settled by the same file check: a present file marks
                                        // it downloaded, a missing one resets it to NONE.
                                        if (CacheItem.CacheState.DOWNLOADED == item.state) {
                                            boolean good = storageAvailable;
                                            if (good) {
                                                good = null != activity.cacheService &&
                                                        null != item.fileName &&
                                                        0 < item.fileName.length() &&
                                                        (new File(activity.cacheService.getLocalPath(item.fileName))).exists();
                                            }
                                            if (good) {
                                                activity.cacheService.setItemDownloaded(trackUrl, true);
                                            } else {
                                                activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                            }
                                            updateUi = true;
                                        }
                                    }

                                    CacheItem.CacheState cacheState = item.state;
                                    // QUEUED entries are downloaded when conn is set and the track
                                    // is cacheable and not live; PLAYING or STREAMING entries that
                                    // are not the service's current track drop to STOPPED.
                                    if (conn && CacheItem.CacheState.QUEUED == cacheState) {
                                        if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                            activity.cacheService.downloadWithDefaults(trackItem.uri);
                                        }
                                    } else if (CacheItem.CacheState.PLAYING == cacheState || CacheItem.CacheState.STREAMING == cacheState) {
                                        boolean playingTrack = (playingThisPlaylist && isNowPlaying);
                                        if (!playingTrack) {
                                            activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                            updateUi = true;
                                        }
                                    }
                                }
                                // double-check the now playing item and be sure that its status is playing
                                if (playingThisPlaylist && isNowPlaying) {
                                    // The service's current track is then set to STREAMING or
                                    // PLAYING while playing, or PAUSED while paused, whatever its
                                    // entry said.
                                    if (activity.audioService.isPlaying()) {
                                        activity.cacheService.setItemStatus(trackUrl, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        updateUi = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                        updateUi = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Without an audio service only the file checks run.
                    int count = activity.playlist.size();
                    for (index = 0; index < count; index++) {
                        if (!isCancelled()) {
                            AudioItem trackItem = activity.playlist.getItem(index);
                            if (null != trackItem) {
                                trackUrl = trackItem.uri;
                                if (activity.cacheService.hasItem(trackUrl)) {
                                    item = activity.cacheService.getItem(trackUrl);
                                    if (item.cached) {
                                        boolean good = storageAvailable;
                                        if (good) {
                                            good = null != activity.cacheService &&
                                                    null != item.fileName &&
                                                    0 < item.fileName.length() &&
                                                    (new File(activity.cacheService.getLocalPath(item.fileName))).exists();
                                        }
                                        if (!good) {
                                            activity.cacheService.setItemDownloaded(trackUrl, false);
                                            updateUi = true;
                                        }
                                    } else {
                                        if (CacheItem.CacheState.DOWNLOADED == item.state) {
                                            boolean good = storageAvailable;
                                            if (good) {
                                                good = null != activity.cacheService &&
                                                        null != item.fileName &&
                                                        0 < item.fileName.length() &&
                                                        (new File(activity.cacheService.getLocalPath(item.fileName))).exists();
                                            }
                                            if (good) {
                                                activity.cacheService.setItemDownloaded(trackUrl, true);
                                            } else {
                                                activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                            }
                                            updateUi = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return updateUi;
        }

        // refresh the list when any cache state changed
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task skips the redraw.
            Boolean updateUi = (Boolean) result;
            if (!isCancelled()) {
                if (updateUi && null != activity.recyclerView) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
