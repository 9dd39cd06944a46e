/*
 * Shows one playlist of audio tracks in a list with a play/pause/seek control bar, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built directly from resource arrays in onCreate or, when expandable, loaded
 * or expanded by the Audio28622_PlaylistManager service, which replies with local broadcasts that
 * PlaylistManagerReceiver turns into the shared playlist field. onStart binds both services and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so every
 * service-dependent path checks audioService or audioCacheService for null first. Once both
 * connections are up, CacheSyncTask reconciles each item's cache state with the files on disk and
 * the player's current item. Shuffle and repeat modes live in a shared preferences file and are
 * pushed into both the local playlist and the service's playlist whenever they change.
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
 * Acts as its own listener for control-bar clicks, list row clicks and row context menus, so
 * onClick, onItemClick and onCreateTrackContextMenu all run here against the same playlist and
 * audioService fields.
 */
public class Audio28622 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors player broadcasts (state, position, now-playing text, errors) onto the control bar,
     * but only while the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String nowPlayingText = null;

            // Broadcasts about another playlist are dropped here, so playback started from a
            // different screen never changes this bar's buttons, title or seek position.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("fr.norvivan.reciteurs1.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.STATE");
                // valueOf needs the extra to be the exact name of a PlaybackState constant; a
                // missing or unknown name throws instead of falling to the default branch.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the current-time label blink; Playing, Stopped and
                        // Preparing all call stopBlinking so the label is left visible again.
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving before
                        // updatePlayerViews runs again looks the view up once more instead of
                        // skipping the reset.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it is not already the "no track" text, so
                        // a screen that has shown "no track" keeps that label after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // While a track is preparing the pause button is shown straight away and the
                    // position reset to zero, so the bar looks busy before the service reports
                    // Playing.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list because rows depend on which item is current
                // and on the playback state; recyclerView is used without a null check, as
                // onCreate always assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("fr.norvivan.reciteurs1.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied to the seek bar as is, so it must be in the same units
                // as the maximum that updatePlayerViews takes from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.reciteurs1.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("fr.norvivan.reciteurs1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("fr.norvivan.reciteurs1.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to "no track"; a real text is still blanked
                // when the service has stopped and the title shows something else, so a stopped
                // player does not keep an old track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("fr.norvivan.reciteurs1.broadcast.ERROR".equals(action)) {
                // An error message simply replaces the track title; a broadcast without a message
                // leaves the title untouched.
                nowPlayingText = intent.getStringExtra("fr.norvivan.reciteurs1.extra.ERROR_MESSAGE");
                if (nowPlayingText != null)
                    setTrackTitle(nowPlayingText);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the playlist
     * field and is handed to the service, a failed load triggers an expansion, and expansion
     * errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is worked out against the old playlist before it is replaced, and is
                // true when the service has no playlist at all or holds this one, meaning the
                // service should take the new instance too.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist playing = audioService.getPlaylist();
                    if (playing == null || playing.isSamePlaylist(playlist))
                        isPlaying = true;
                }

                // The modes are read from preferences before the swap and written onto the loaded
                // playlist, so the user's saved shuffle and repeat choice wins over whatever the
                // stored playlist file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager service hands its result over through a static holder rather than
                // the intent, so this read relies on the manager having set it before
                // broadcasting.
                Playlist pl = Audio28622_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already give the playlist to the service; the
                    // isPlaying branch below repeats that hand-over and zeroes the resume position
                    // for the case computed from the old playlist.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved straight back through the manager, so the
                    // file on disk carries the modes applied above.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerViews();

                    // If the service is paused on this playlist the time label starts blinking
                    // again, because updatePlayerViews above may have stopped it.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A playlist that could not be loaded, for example because the saved copy is older
                // than the allowed age, is rebuilt from the resource arrays instead.
                expandPlaylist();

            }
            else if ("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, but nothing is saved here since
                // expandPlaylist asks the manager to save after expanding, and the spinner started
                // by expandPlaylist is stopped at the end even when no playlist came back.
                boolean isPlaying = false;

                if (audioService != null) {
                    Playlist playing = audioService.getPlaylist();
                    if (playing == null || playing.isSamePlaylist(playlist))
                        isPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio28622_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; save
                    // and load failures are ignored, and only an expansion failure needs the
                    // spinner stopped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring cache states in line with what exists on disk and with
     * what the player is doing; activity must be assigned before execute, as startCacheSync does,
     * and the result is a Boolean saying whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio28622 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Any status write sets changed so onPostExecute redraws the list once at the end
            // rather than per item.
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean resumeQueued = CacheSettings.isAutoResumeEnabled();
                if (activity.audioService != null) {
                    // isPlaying compares the activity's playlist with the service's; when false,
                    // currentItem is AudioItem.empty() so no item of this list is treated as the
                    // service's current track.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel issued by onStop
                    // ends a long pass early without finishing the remaining items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemMatches = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // An item marked cached whose file is missing, or whose storage is
                                // unavailable, is set back to not downloaded so the list stops
                                // offering it as a local copy.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        // The cached file is gone, so the item no longer counts as downloaded
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Change status to DOWNLOADED or NONE
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // The status checks below use the state of the cacheItem fetched
                                // before any of the writes above.
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads are restarted only when auto-resume is enabled,
                                // and only for items that can be cached and are not live streams.
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadWithDefaults(item.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaying || !currentItemMatches)) {
                                    // The item is marked as playing but is not the service's current item
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player; when the player is none of these the loop continues
                            // without marking a change.
                            if (isPlaying && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file-existence checks run: cached items
                    // whose file exists are skipped, and uncached items are only touched when
                    // marked DOWNLOADED.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    // The cached file is gone, so the item no longer counts as downloaded
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    // Change status to DOWNLOADED or NONE
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to a Boolean here, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task or one that changed nothing leaves the list as is; otherwise the
            // whole adapter is redrawn.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held;
     * type is a MENU_GROUP_ value that doubles as the permission request code, and type and index
     * are stored first so the dialog callback and onRequestPermissionsResult can finish the job
     * later.
     */
    private void applySoundWithPermission(int type, int itemIndex)
    {
        permissionRequestCode = type;
        pendingTrackIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int btn)
                    {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is used as the request code, so
                                // onRequestPermissionsResult switches on the same menu group that
                                // started the request.
                                ActivityCompat.requestPermissions(Audio28622.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Any button other than OK, and cancelling the dialog below, drops the
                            // pending request so a later result cannot apply a stale track index.
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClick, onCancel);
            }
            else {
                // No we shouldn't explain. Just request the permission.
                // The handler will be called with onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Each sound group maps to its RingtoneManager type; other group ids do nothing, and
            // the pending values are cleared in every case once permission is already granted.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setTrackSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setTrackSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setTrackSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAgeMillis is passed through
     * unchanged, and the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.action.LOAD", null, this, Audio28622_PlaylistManager.class);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio28622_playlist.json");
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Forgets the running info task and the item it was fetching, which marks the waiting dialog
     * as no longer in progress.
     */
    static void clearPendingTrackInfoFor(Audio28622 a)
    {
        a.currentInfoTask = null;
        a.pendingTrackInfoItem = null;
    }

    /**
     * Resets the saved scroll offset so a newly shown info dialog starts at the top.
     */
    static void resetTrackInfoDialogFor(Audio28622 a)
    {
        a.trackInfoScrollY = 0;
    }

    /**
     * Fills the track info fields from a live stream's metadata and opens the info dialog; it can
     * be called from a task callback, so the UI work is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        clearPendingTrackInfoFor(this);
        if (uiHandler != null) {
            uiHandler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_WAITFORTRACKINFO_ID);
                        String liveStreamInfo = "";
                        // StreamMetadata.empty() is compared by reference, so only that exact
                        // instance is treated as "no metadata".
                        if (metadata != null && metadata != StreamMetadata.empty()) {
                            String eol = System.getProperty("line.separator");
                            boolean hasTitle = metadata.getSongTitle().length() > 0;
                            // With a song title the item title and song title are joined by a
                            // blank line, for example title "A" and song "B" give "A", an empty
                            // line, then "B"; without one only the item title is used.
                            trackInfoTitle = (hasTitle ? (audioItem.title + eol + eol + metadata.getSongTitle()) : (audioItem.title));
                            String separator = eol;
                            StringBuilder b = new StringBuilder();
                            // A non-zero status is reported as online; listener counts and bitrate
                            // follow, one per line.
                            b.append(getString((metadata.status != 0) ? (R.string.metadata_status_online) : (R.string.metadata_status_offline)));
                            b.append(separator);
                            b.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                            b.append(separator);
                            b.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                            b.append(separator);
                            b.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                            b.append(separator);
                            b.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                            liveStreamInfo = b.toString();
                        }
                        else
                            trackInfoTitle = audioItem.title;
                        // Live streams have no artist, album or year, so those fields are cleared
                        // and the stream details go into the shoutcast field instead.
                        trackInfoShoutcast = liveStreamInfo;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        resetTrackInfoDialogFor(Audio28622.this);
                        showingTrackInfo = true;
                        // showDialog builds the dialog through onCreateDialog the first time, and
                        // onPrepareDialog then copies these fields into its views.
                        showDialog(DIALOG_TRACKINFO_ID);
                    }
                }
                );
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent colour, SHUFFLE in the primary colour; the
     * shuffle branch keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, shuffling each
     * when switched on, redraws the indicator and saves the choice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playing = null;
        if (audioService != null)
            playing = audioService.getPlaylist();
        if (playing != null) {
            playing.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it is not known to hold the same tracks
            // as the local playlist just shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playing.hasSameTracks(playlist)))
                playing.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The mode is stored by name and read back with valueOf in getShuffleMode; commit
                // writes synchronously.
                editor.putString(ShuffleModeKey, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; the control-bar toggle passes a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
     * saves the mode by name under RepeatModeKey.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(RepeatModeKey, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener that tells them apart by the button argument; back or an
     * outside tap reaches only onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The requested state is combined with isPlayingCurrentPlaylist, so while another playlist
        // plays this bar always shows the play button; exactly one of play and pause is visible.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null value that differs from lastBadHtml; a null value gives false.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName)
    {
        // Null or empty names return false without touching the disk; otherwise the name is
        // resolved to a path by the cache service and checked for existence.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers have already set the playlist field to newPlaylist, so the comparison below is
        // between the service's playlist and the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist pls = audioService.getPlaylist();
            if (pls != null) {
                Playlist.prepare();

                if (!pls.isEqualTo(playlist)) {
                    // A service playing a different playlist keeps it: the method returns without
                    // handing the new one over.
                    if (!pls.isSamePlaylist(newPlaylist))
                        return;

                    // When the service's index no longer points at its current item, the item is
                    // looked up in the new playlist, first as an item and then by uri; for example
                    // a track at index 3 in the old list and index 5 in the new one makes 5
                    // current.
                    int currentIndex = pls.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(pls.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index of -1 or outside the new playlist leaves its own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }

            // A service with no playlist takes the new one directly, and its resume position is
            // reset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Explains why system settings must be writable and, on OK, opens the system screen for this
     * package; onActivityResult picks up REQUEST_WRITE_SETTINGS and continues with the stored type
     * and index.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex)
    {
        permissionRequestCode = type;
        pendingTrackIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface d, int btn)
            {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:fr.norvivan.reciteurs1"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * One Toast is created and reused, so quick toggles replace the shown text instead of queuing
     * a toast per tap.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * colorFromIntent of -1 means derive the primary colour from the toolbar theme; the accent
     * starts equal to the primary and becomes a secondary colour of the toolbar colour when the
     * theme attribute resolves.
     */
    private void applyThemeColors(int colorFromIntent)
    {
        if (colorFromIntent == -1) {
            int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                primaryColor = ThemeUtils.getToolbarTextColor(ThemeUtils.getToolbarColor(this, res));
            }
        }
        else
            primaryColor = colorFromIntent;
        accentColor = primaryColor;

        int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarColor(this, res), primaryColor);
        }

        // Play, pause, prev, next, title and time labels take the primary colour; shuffle and
        // repeat indicators take the accent colour.
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the "listening to" share text for one item; for example title "Song", artist "Ann"
     * and year "1999" give "Song (Ann, 1999)", followed by a space and the item's uri when it is
     * shareable.
     */
    private String describeTrack(AudioItem item)
    {
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder b = new StringBuilder();
                    b.append(title);
                    b.append(" (");
                    if (hasArtist) {
                        b.append(artist);
                        if (hasAlbum)
                            b.append(", ").append(album);
                        if (hasYear)
                            b.append(", ").append(year);
                    }
                    else if (hasAlbum) {
                        b.append(album);
                        if (hasYear)
                            b.append(", ").append(year);
                    }
                    else if (hasYear) {
                        b.append(year);
                    }
                    b.append(")");
                    title = b.toString();
                }

                if (item.hasShareableUri()) {
                    String link = item.uri;
                    if (title.length() > 0)
                        title = title + " " + link;
                    else
                        title = link;
                }
                trackText = title;
            }
            else {
                // Without a title only the uri is used, and an item with neither gives an empty
                // track text that is still wrapped in the listening_to string.
                String link = item.uri;
                if (link != null && link.length() > 0)
                    trackText = item.uri;
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Hands the track to SetRingtoneService after checks: external storage must be mounted, a
     * playlist and a valid item must exist, live streams are refused and a ringtone needs
     * telephony; each failure shows a toast instead.
     */
    private void setTrackSound(int itemIndex, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm sounds still go through.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Makes itemIndex current, gives the playlist to the service and sends its play action with
     * the index; the item comes from the adapter, and nothing is sent when it or the service is
     * missing.
     */
    private void playTrackAt(int itemIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // An unbound service is bound here, and the connection callback refreshes the views;
            // when already bound the views are refreshed directly.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerViews();
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException, so
     * callers must pass a RingtoneManager type.
     */
    private String getSoundTypeLabel(int type)
    {
        int stringResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResource);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * -1 means no pending request; the pair is written by the permission requests and read by the
     * dialog callbacks, onRequestPermissionsResult and onActivityResult, and every one of them
     * resets it when done.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio28622_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Negative indices are ignored; any other tap plays that row through playTrackAt.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrackAt(index);
    }

    /**
     * Each entry's item id is the track index and its group is the action, which is how
     * onContextItemSelected recovers both; entries are added only for a valid index and for
     * features that are enabled.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry needs telephony as well, matching the check in setTrackSound.
                if (ringtoneEnabled && hasTelephony())
                    menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Menu group ids that also serve as permission request codes in applySoundWithPermission and
     * onRequestPermissionsResult.
     */
    final private static int MENU_GROUP_RINGTONE = 1;
    final private static int MENU_GROUP_NOTIFICATION = 2;
    final private static int MENU_GROUP_ALARM = 3;
    final private static int MENU_GROUP_SHARE = 4;
    final private static int MENU_GROUP_INFO = 6;

    /**
     * Keys in the shared preferences file from getPrefs, holding the enum names of the saved
     * modes.
     */
    private static final String ShuffleModeKey = "PLAYLIST_MODE";
    private static final String RepeatModeKey = "REPEAT_MODE";
    private static final int MENU_ITEM_STOP_PLAYBACK = R.id.stop;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 until onCreate resolves the app name resource, which the share fallback text uses.
     */
    int appNameResId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;

    /**
     * Created with the activity, so its posted runnables run on the main thread even when posted
     * from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    final static int DIALOG_TRACKINFO_ID = 2;
    final static int DIALOG_WAITFORTRACKINFO_ID = 3;
    private TextView currentTimeView;
    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean labelBlinkVisible = false;
    private SeekBar seekBar;
    private TextView totalTimeView;

    private int displayRotation = -1;

    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem;

    /**
     * True while the info dialog is meant to be open; kept in the saved state bundle and cleared
     * by the dialog's buttons.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the waiting dialog should fetch; onContextItemSelected sets it before
     * showDialog and the task callbacks clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so the waiting dialog's cancel and onDestroy can cancel it.
     */
    BackgroundLoadTask currentInfoTask;
    /**
     * Volatile because it can be read off the main thread.
     */
    volatile String lastBadHtml;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track index from the launching intent to play once playlist and service are ready; -1 means
     * none.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    /**
     * The "starting" flags are set before bindService so a second onStart does not bind again
     * while a connection is pending; onStop unbinds when either flag is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean retainingInstance;

    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean progressWhenReady;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private AudioService audioService;

    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;

    /**
     * playlistExpandable selects the manager-based load/expand path; needRefresh keeps the refresh
     * menu item in the options menu.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;

    /**
     * Copy of the text last set as track title, used to compare against the "no track" string
     * without reading the view.
     */
    private String statusText;

    private AudioCacheService audioCacheService;

    private CacheEventListener pendingRefresh;

    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Toggles the current time label to make it blink while playback is paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips the current-time label between visible and invisible; it does nothing
            // while that view has not been looked up.
            if (currentTimeView != null) {
                if (labelBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                labelBlinkVisible = !labelBlinkVisible;
            }
        }
    });

    /**
     * Receives the bound AudioService and reconciles playlists: an identical non-empty service
     * playlist replaces the local one so both share one object, otherwise an empty or missing one
     * is given the local playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance is taken from the binder's reference and may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerViews();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();

                // When the service plays a different non-empty playlist, neither side is changed
                // here, and the bar stays in its idle state via isPlayingCurrentPlaylist.
                if (playing != null && playing.size() != 0) {
                    if (playlist.isSamePlaylist(playing)) {
                        playlist = playing;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the service's instance so rows reflect the
                        // service's current index and order.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playing);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested by the launching intent takes precedence over pendingAutoPlay,
                // which plays the first track; both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Both connections call startCacheSync, so the sync runs when whichever of the two
            // connects second.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the bound cache service, points it at its data file and merges in this screen's
     * cache file before syncing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio28622_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // pendingRefresh is dropped together with the connection.
            pendingRefresh = null;
        }
    };

    /** Runs CacheSyncTask once both the player and the cache service are connected. */
    private void startCacheSync()
    {
        // Does nothing until both services are bound; each call starts a new task, and only the
        // latest one is kept for onStop to cancel.
        if (serviceBound && cacheServiceBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True only with both a service and a local playlist and when isSamePlaylist matches them;
     * most control-bar and receiver paths depend on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * The request code is the menu group that asked; on a grant the stored track index is applied
     * with the matching sound type, and the pending values are cleared afterwards whether or not
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case MENU_GROUP_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case MENU_GROUP_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the settings screen re-checks the setting instead of trusting resultCode;
        // if now writable, the flow continues into the storage permission step with the stored
        // values.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // We asked the user to change a system setting. Did he do so?
            if (canWriteSettings()) {
                // He did. Effect the change that we were asked to make.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    applySoundWithPermission(permissionRequestCode, pendingTrackIndex);
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no per-app write-settings permission, so writing is always
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;

    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the title view cannot be found, so later comparisons
        // still see the latest text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void startRefreshProgress()
    {
        // The refresh item's action view is expanded to show progress; without the item yet, the
        // request is remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            // The menu item is not there yet; start once the options menu is created
            progressWhenReady = true;
    }

    private void stopRefreshProgress()
    {
        // Collapses the spinner if present and clears any remembered request so it is not replayed
        // later.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio28622_activity_title);

        // The control bar is inflated from its stub; NO_ID leaves the inflated root's own id in
        // place, and a failed inflation hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play, pause, prev, next, shuffle and repeat all route to onClick on this activity.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list view is used without a null check here and in later methods, so the audio_main
        // layout must contain it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean gettingTrackInfo;
        // Restores track info, title, spinner and refresh flags from the bundle; a saved pending
        // info item counts as still fetching info.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves -1, meaning no automatic playback.
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackKey, -1);
        }
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent and the result
        // arrives through PlaylistManagerReceiver.
        if (!Audio28622_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio28622_track_types, R.array.Audio28622_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A fresh start accepts a saved playlist up to a day old; a restored one always reloads it
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio28622/playlist_266803_266178_28622";
                Playlist.PlaylistBuilder resBuilder = builder.addTracks(this, R.array.Audio28622_track_files, R.array.Audio28622_track_titles, R.array.Audio28622_track_descriptions, R.array.Audio28622_track_types);
                resBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resBuilder.shuffleMode = getShuffleMode();
                resBuilder.repeatMode = getRepeatMode();
                resBuilder.className = getClass().getName();
                playlist = resBuilder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio28622_track_types, R.array.Audio28622_track_files);
            if (Audio28622_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Theme colours are applied at once; onToolbarSwatchReady applies them again when a
        // toolbar colour becomes available.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Menu myMenu = menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, myMenu);

        // With sharing enabled the share action is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem action = myMenu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            myMenu.removeItem(R.id.share);

        // The refresh item is kept only when refreshing makes sense, and a spinner requested
        // before this point is started now.
        if (needRefresh) {
            refreshMenuItem = myMenu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            myMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, myMenu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Marks the submenu entries that match the stored modes; any shuffle mode other than
        // SEQUENTIAL checks the "on" entry, and an unmatched repeat mode checks "off".
        MenuItem action = menu.findItem(R.id.shuffle_mode);
        if (action != null) {
            SubMenu submenu = action.getSubMenu();
            if (submenu != null) {
                int cmd = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                    cmd = R.id.shuffle_mode_on;
                action = submenu.findItem(cmd);
                if (action != null)
                    action.setChecked(true);
            }
        }
        action = menu.findItem(R.id.repeat_mode);
        if (action != null) {
            SubMenu submenu = action.getSubMenu();
            if (submenu != null) {
                int cmd = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        cmd = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        cmd = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                action = submenu.findItem(cmd);
                if (action != null)
                    action.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item is left to
                // the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position and player state are saved before the playlist is rebuilt, so
                // refreshList can scroll back afterwards.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case MENU_ITEM_STOP_PLAYBACK:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The share text comes from the service's now-playing text when it is prepared,
            // skipping the "no track" text and adding the current item's shareable uri; otherwise
            // the local current item is described.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title == null || title.length() == 0 || title.equals(getString(R.string.no_track)))
                        listeningTo = "";
                    else
                        listeningTo = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " " + currentItem.uri;
                        else
                            listeningTo = currentItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1)
                            listeningTo = describeTrack(playlist.getCurrentItem());
                        else
                            listeningTo = "";
                    }
                }

                // With nothing to describe, the text falls back to "listening to" plus the app
                // name.
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;

                break;
            }

            default:
                break;
        }

        // Items not handled here go to the base class and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The stored enum name is read back with valueOf, defaulting to SEQUENTIAL when no
            // value has been saved; a name that is not a constant throws.
            String name = settings.getString(ShuffleModeKey, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Same as getShuffleMode, defaulting to OFF when nothing is stored.
            String name = settings.getString(RepeatModeKey, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    private SharedPreferences getPrefs()
    {
        // A named, private file shared by both mode getters and setters; it differs from the
        // activity's own getPreferences file used for the list position.
        return getSharedPreferences("fr.norvivan.reciteurs1.AudioActivity", Context.MODE_PRIVATE);
    }

    private void stopBlinking()
    {
        // Stopping also forces the label visible, since the blink may have left it hidden.
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // The first fully visible row is stored so refreshList can scroll back to it; with no
            // such row the list returns to the top.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(ListIndexKey, firstVisibleItem);
                    if (playlist != null) {
                        // Player state is stored by enum name together with the current track
                        // index in the activity's own preferences.
                        editor.putString(PlayerStateKey, playlist.playerState.name());
                        editor.putInt(CurrentTrackKey, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayerViews()
    {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While the service plays this playlist the bar is enabled and filled from it;
            // otherwise everything is reset to zero and "no track" and the list is redrawn.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // no status is set, or the status is "no track", so a more specific title is
                    // not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getCurrentPosition();
                    String time = "0:00";
                    int position = -1;
                    // A position of -1 means none is known, so the bar goes to zero and the time
                    // reads "0:00"; the same rule applies to the total duration below.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    }
                    else
                        seekBar.setProgress(0);
                    setCurrentTimeText(time);

                    position = audioService.getDuration();
                    time = "0:00";
                    if (position != -1)
                        time = TimeFormatter.format(position);
                    setTotalTimeText(time);

                    // While playing, progressUpdater is scheduled one second ahead and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek the player, and only while it plays this
                        // playlist; programmatic setProgress calls do not seek back.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {}
                }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Copies the player's position into the seek bar and time label once a second, stopping itself
     * as soon as the player is no longer playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    }
                    else {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void savePlaylist()
    {
        Intent intent = new Intent("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.action.SAVE", null, this, Audio28622_PlaylistManager.class);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio28622_playlist.json");
        // The playlist is published to the manager's static holder before the SAVE request, since
        // the manager reads it from there.
        Audio28622_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Expansion is requested with the application context; the manager receives an empty
        // playlist carrying path, expand mode, saved modes and class name, plus the four resource
        // ids to fill it from.
        Intent intent = new Intent("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio28622_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio28622/playlist_266803_266178_28622";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio28622_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio28622_track_files);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio28622_track_titles);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio28622_track_descriptions);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio28622_track_types);
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.FILENAME", "Audio28622_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not save it again.
        intent.putExtra("fr.norvivan.reciteurs1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    private void refreshList()
    {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its listeners and then only handed
            // new playlists.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio28622));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(this.playlist);
            }

            // Scrolls back to the row stored by savePlaybackState, or the top when none was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(ListIndexKey, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay never interrupts: it only plays when the service is stopped, or
                    // paused on another playlist; the requested track is forgotten either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (pendingAutoPlay) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same))
                        playTrackAt(0);
                }
                else
                    return;
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int libColor, int overrideColor)
    {
        // -1 means no toolbar colour is known, so the control bar background is left alone; the
        // override colour is still passed on, with -1 meaning the theme default.
        if (libColor != -1) {
            toolbarColor = libColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(overrideColor);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands the local playlist to the service and starts from its current
                    // index, or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);

                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this playlist the skip goes to the service; otherwise
                    // only the local current index moves and the list is redrawn to show it.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.indicator_shuffle:
                    String msg = null;
                    Playlist.ShuffleMode shuffleMode = null;
                    // The shuffle button toggles between the two modes with a toast naming the new
                    // one.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        msg = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        msg = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffleMode, msg);
                    break;

                case R.id.indicator_repeat:
                    msg = null;
                    Playlist.RepeatMode repeatMode = null;
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // each with its own toast.
                    switch (getRepeatMode()) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            msg = getString(R.string.repeating_current_song);
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            msg = getString(R.string.repeating_all_songs);
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            msg = getString(R.string.repeat_is_off);
                            break;

                        default:
                            return;
                    }
                    setRepeatMode(repeatMode, msg);
                    break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After returning to the screen an expandable playlist is refreshed according to the
        // manager's status: expanded ones are expanded again, saved ones reloaded with a one-day
        // age limit.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus pl_status = Audio28622_PlaylistManager.getStatus(this);
            if (pl_status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (pl_status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys written here are read back in onCreate and must match its names exactly.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read from the live view only while it is shown,
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept over a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on pause lets refreshList restore the list position when the playlist is shown
        // again.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound, not started, with BIND_AUTO_CREATE, and the starting flags
        // block a second bind until onStop.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("fr.norvivan.reciteurs1.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;
            bindService(new Intent("fr.norvivan.reciteurs1.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so repeated start/stop cycles never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.reciteurs1.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.norvivan.reciteurs1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.norvivan.reciteurs1.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.norvivan.reciteurs1.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.norvivan.reciteurs1.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("fr.norvivan.reciteurs1.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("fr.norvivan.reciteurs1.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter2);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("fr.norvivan.reciteurs1.Audio28622.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter3);
        }

        // Until the service connects, this shows the idle "no track" state; the connection
        // callback refreshes it.
        updatePlayerViews();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio28622_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling the sync task makes its loop stop and its result be ignored.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is released too.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound || cacheServiceStarting) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next start looks them up again, and the spinner is collapsed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A running info task is cancelled and its item forgotten before the activity goes away,
        // and the service reference is dropped.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            // The waiting dialog is indeterminate; cancelling it cancels the info task, clears the
            // pending item and removes the dialog, but only when a task is running.
            case DIALOG_WAITFORTRACKINFO_ID: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (currentInfoTask != null) {
                                currentInfoTask.cancel(true);
                                currentInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_WAITFORTRACKINFO_ID);
                            }
                        }
                    }
                    );
                dialog = pd;
                break;
            }

            case DIALOG_TRACKINFO_ID: {
                // The inflated view is kept so updateTrackInfoViewsFor can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Both OK and cancel mark the dialog as closed, so it is not
                                // reopened after a configuration change.
                                showingTrackInfo = false;
                            }
                        }
                        )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                        )
                    .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Copies the stored track info fields into the info dialog; for each optional field the
     * heading, divider and text are shown when the value is non-empty and all three hidden
     * otherwise, and an empty title shows the "no title" text.
     */
    static void updateTrackInfoViewsFor(Audio28622 a)
    {
                if (a.trackInfoView != null) {
                    TextView textview;

                    textview = a.trackInfoView.findViewById(R.id.title_text);
                    if (textview != null)
                        textview.setText((a.trackInfoTitle != null && a.trackInfoTitle.length() > 0) ? a.trackInfoTitle : a.getString(R.string.track_has_no_title));

                    View trackArtistHeading = a.trackInfoView.findViewById(R.id.artist_heading);
                    View trackArtistLine = a.trackInfoView.findViewById(R.id.artist_line);
                    textview = a.trackInfoView.findViewById(R.id.artist_text);
                    if (a.trackInfoArtist != null && a.trackInfoArtist.length() > 0) {
                        if (trackArtistHeading != null)
                            trackArtistHeading.setVisibility(View.VISIBLE);
                        if (trackArtistLine != null)
                            trackArtistLine.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(a.trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackArtistHeading != null)
                            trackArtistHeading.setVisibility(View.GONE);
                        if (trackArtistLine != null)
                            trackArtistLine.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }

                    View trackAlbumHeading = a.trackInfoView.findViewById(R.id.album_heading);
                    View trackAlbumLine = a.trackInfoView.findViewById(R.id.album_line);
                    textview = a.trackInfoView.findViewById(R.id.album_text);
                    if (a.trackInfoAlbum != null && a.trackInfoAlbum.length() > 0) {
                        if (trackAlbumHeading != null)
                            trackAlbumHeading.setVisibility(View.VISIBLE);
                        if (trackAlbumLine != null)
                            trackAlbumLine.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(a.trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackAlbumHeading != null)
                            trackAlbumHeading.setVisibility(View.GONE);
                        if (trackAlbumLine != null)
                            trackAlbumLine.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }

                    View trackYearHeading = a.trackInfoView.findViewById(R.id.year_heading);
                    View trackYearLine = a.trackInfoView.findViewById(R.id.year_line);
                    textview = a.trackInfoView.findViewById(R.id.year_text);
                    if (a.trackInfoYear != null && a.trackInfoYear.length() > 0) {
                        if (trackYearHeading != null)
                            trackYearHeading.setVisibility(View.VISIBLE);
                        if (trackYearLine != null)
                            trackYearLine.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(a.trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackYearHeading != null)
                            trackYearHeading.setVisibility(View.GONE);
                        if (trackYearLine != null)
                            trackYearLine.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }

                    View trackShoutcastHeading = a.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackShoutcastLine = a.trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = a.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (a.trackInfoShoutcast != null && a.trackInfoShoutcast.length() > 0) {
                        if (trackShoutcastHeading != null)
                            trackShoutcastHeading.setVisibility(View.VISIBLE);
                        if (trackShoutcastLine != null)
                            trackShoutcastLine.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(a.trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackShoutcastHeading != null)
                            trackShoutcastHeading.setVisibility(View.GONE);
                        if (trackShoutcastLine != null)
                            trackShoutcastLine.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }

                    View trackDescrHeading = a.trackInfoView.findViewById(R.id.description_heading);
                    View trackDescrLine = a.trackInfoView.findViewById(R.id.description_line);
                    textview = a.trackInfoView.findViewById(R.id.description_text);
                    if (a.trackInfoDescription != null && a.trackInfoDescription.length() > 0) {
                        if (trackDescrHeading != null)
                            trackDescrHeading.setVisibility(View.VISIBLE);
                        if (trackDescrLine != null)
                            trackDescrLine.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(a.trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; it is only restored when a description is present.
                            final ScrollView scrollView = a.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, a.trackInfoScrollY);
                                        }
                                    }
                                    );
                        }
                    }
                    else {
                        if (trackDescrHeading != null)
                            trackDescrHeading.setVisibility(View.GONE);
                        if (trackDescrLine != null)
                            trackDescrLine.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO_ID: {
                // The info views are refilled each time the dialog is shown, since the dialog
                // object is reused.
                if (showingTrackInfo && trackInfoView != null)
                    updateTrackInfoViewsFor(this);
            }
            break;

            case DIALOG_WAITFORTRACKINFO_ID: {
                // Showing the waiting dialog starts the matching info task for the pending item:
                // live streams fetch stream metadata, assets read tags from the packaged file, and
                // other items are read remotely.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A uri equal to lastBadHtml, or a null uri, skips fetching and shows the
                        // dialog with empty metadata at once.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            // Callbacks may arrive off the main thread, so each one clears the
                            // task state and posts its dialog work to uiHandler.
                            AsyncTaskCallback<StreamMetadata> taskCallback = new AsyncTaskCallbackBase<StreamMetadata>() {
                                @Override
                                public void onError(final Throwable ex)
                                {
                                    currentInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    uiHandler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_WAITFORTRACKINFO_ID);
                                                String fmt = getString(R.string.error_unable_to_get_metadata);
                                                // The error text is built from a format string with
                                                // the exception's message.
                                                String msg = String.format(fmt, ex.getMessage());
                                                Toast.makeText(Audio28622.this, msg, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        );
                                }

                                @Override
                                public void onCanceled()
                                {
                                    currentInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    uiHandler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_WAITFORTRACKINFO_ID);
                                            }
                                        }
                                        );
                                }

                                @Override
                                public void onSucceeded(final StreamMetadata result)
                                {
                                    // showTrackInfo clears the pending state and posts the dialog
                                    // change itself.
                                    showTrackInfo(audioItem, result);
                                }
                            };

                            LiveStreamInfoTask req = new LiveStreamInfoTask(taskCallback);
                            currentInfoTask = req;
                            req.execute(new String[] {audioItem.uri});
                        }
                        else
                            showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                    else {
                        pendingTrackInfoItem = audioItem;

                        AsyncTaskCallback<TrackTags> taskCallback = new AsyncTaskCallbackBase<TrackTags>() {
                            @Override
                            public void onError(final Throwable ex)
                            {
                                currentInfoTask = null;
                                pendingTrackInfoItem = null;
                                uiHandler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_WAITFORTRACKINFO_ID);
                                            String msg = getString(R.string.error_unable_to_get_metadata, audioItem.title);
                                            Toast.makeText(Audio28622.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    );
                            }

                            @Override
                            public void onCanceled()
                            {
                                currentInfoTask = null;
                                pendingTrackInfoItem = null;
                                uiHandler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_WAITFORTRACKINFO_ID);
                                        }
                                    }
                                    );
                            }

                            @Override
                            public void onSucceeded(final TrackTags metadata)
                            {
                                currentInfoTask = null;
                                pendingTrackInfoItem = null;
                                uiHandler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_WAITFORTRACKINFO_ID);
                                            // Tag values replace the item's fields only when
                                            // non-empty; the title falls back to the item's own
                                            // title and the others to empty text.
                                            trackInfoTitle = (metadata.title != null && metadata.title.length() > 0) ? (metadata.title) : audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = (metadata.artist != null && metadata.artist.length() > 0) ? (metadata.artist) : "";
                                            trackInfoAlbum = (metadata.album != null && metadata.album.length() > 0) ? (metadata.album) : "";
                                            trackInfoYear = (metadata.year != null && metadata.year.length() > 0) ? (metadata.year) : "";
                                            trackInfoDescription = metadata.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACKINFO_ID);
                                        }
                                    }
                                    );
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask req = new AssetInfoTask(taskCallback);
                            currentInfoTask = req;
                            try {
                                // The item's file name is relative to the playlist folder
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder; for example
                                // folder "f" and uri "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                // openFd throws IOException when the asset cannot be opened; the
                                // handler below then closes the waiting dialog with an error
                                // toast.
                                req.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                currentInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_WAITFORTRACKINFO_ID);
                                                String msg = getString(R.string.error_unable_to_get_metadata, audioItem.title);
                                                Toast.makeText(Audio28622.this, msg, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        );
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask req = new RemoteTrackInfoTask(taskCallback);
                            currentInfoTask = req;
                            req.execute(new String[] {audioItem.uri});
                        }
                    }
                }
                else if (uiHandler != null) {
                    // Without a pending item there is nothing to fetch, so the waiting dialog is
                    // simply removed.
                    uiHandler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_WAITFORTRACKINFO_ID);
                            }
                        }
                        );
                }
            }
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index set in onCreateTrackContextMenu; entries with id -1
        // go to the base class.
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_INFO: {
                if (playlist != null) {
                    // The track is looked up by the index carried in the item id; when it exists,
                    // it is stored as pending and the waiting dialog starts the info fetch.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_WAITFORTRACKINFO_ID);
                    }
                }
            }
            break;

            case MENU_GROUP_RINGTONE:
                // Sound actions first need the write-settings permission; with it the storage
                // permission step follows, without it the settings screen is offered.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(MENU_GROUP_RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, id);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(MENU_GROUP_NOTIFICATION, id);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, id);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(MENU_GROUP_ALARM, id);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, id);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Sharing one row builds the same text as describeTrack and sends it
                            // as plain text.
                            String listeningTo = describeTrack(audioItem);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 11:
                // Download the item into the cache and play it once the download has finished
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestIds, because
                        // intents differing only in extras would otherwise resolve to the same
                        // PendingIntent.
                        int requestId = RequestIds.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        // The play intent is built to run after the download finishes, carrying
                        // the track index, playlist id, manager prefix, title and a pending intent
                        // to reload the saved playlist first.
                        Intent playIntent = new Intent("fr.norvivan.reciteurs1.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", id);
                        playIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_MANAGER_PREFIX", Audio28622_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("fr.norvivan.reciteurs1.extra.TITLE", itemTitle);
                        }
                        Intent loadPlaylistIntent = Audio28622_PlaylistManager.loadIntent(this, "Audio28622_playlist.json");
                        playIntent.putExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadPlaylistIntent, 0));
                        PendingIntent onFinished = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (onFinished != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request is sent to it as a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, onFinished);
                            }
                            else {
                                Intent intent = new Intent("fr.norvivan.reciteurs1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", true);
                                intent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY_INTENT", onFinished);
                                startService(intent);
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                // Download the item into the cache without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Downloads the item with default options and no playback; only
                            // cacheable, non-live items qualify.
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("fr.norvivan.reciteurs1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the item from the cache, directly when bound and through a
                            // DELETE intent otherwise.
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("fr.norvivan.reciteurs1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 18:
                // Reset the saved playback position of the item
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    // For the item the service is on, the player seeks to zero and auto-resume is
                    // turned off as well as the stored position; for any other item only the
                    // stored position is zeroed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getItemUri(id), 0);
                        positionReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(id), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    // Stop and pause are sent only when the chosen row is the service's current
                    // item in this playlist; resume is reset first.
                    boolean doStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (doStop) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean doPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (doPause) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 15:
            case 14: {
                // Both of these groups play the chosen row through playTrackAt.
                playTrackAt(id);
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Once ads are ready the content ad is placed into its layout again.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, layout);
    }

    /**
     * Intent extra holding the track to play automatically when the screen opens.
     */
    private static final String AutoPlayTrackKey = "AutoPlayTrack";

    /**
     * Keys in the activity's own preferences written by savePlaybackState; ListIndexKey is also
     * read by refreshList.
     */
    private static final String PlayerStateKey = "playerState";
    private static final String ListIndexKey = "listIndex";

    private static final String CurrentTrackKey = "currentTrack";
}
