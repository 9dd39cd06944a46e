/*
 * Plays one track at a time with MediaPlayer for whichever playlist it currently holds. It takes
 * commands from action intents sent to onStartCommand, and from bound callers through the public
 * getters and setters. A PLAY names a track index and optionally a playlist id; when that playlist
 * is not yet in the static map, the service fires the caller's load PendingIntent and waits for a
 * PLAYLIST_LOADED broadcast before playing. Every track goes through load, which releases the old
 * player, announces the track and prepares asynchronously; onPrepared starts it and onCompletion
 * moves on through the playlist. Each state change is mirrored into the playlist, broadcast
 * locally and used to drive the foreground notification.
 */
package fr.norvivan.reciteurs1;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The playback service, bound through ServiceBinder and driven by the action intents: it plays the tracks of the
 * playlist it holds, reports itself by local broadcasts, and keeps the playlists the managers loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Mixed case: valueOf is applied to the STATE extra. */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /**
     * The notification channel id, created on Android O and later in onCreate and used by the
     * playback notification.
     */
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The playlists the playlist managers loaded, by id; guarded by itself. */
    static final Map<String, Playlist> playlists = new HashMap<>();

    /** Where the next prepared track starts, in ms, when auto-resume is on. */
    public int resumePosition;
    /**
     * Set by bound callers and read only in onPrepared, together with resumePosition.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * prepared is true only between onPrepared and the next release, and guards every call that
     * needs a ready player; streaming is true only while the current track plays from its URI.
     */
    private boolean prepared, streaming;
    /**
     * Kept from the last action intent that carried PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /**
     * Null after release; a new instance is made for every track, so the listeners of one track go
     * away with its player.
     */
    MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    /** Waits for the PLAYLIST_LOADED broadcast of the playlist a PLAY intent asked for. */
    private BroadcastReceiver playlistReceiver;

    /** A manager loaded a fresh playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        // A null playlist is ignored; a later load with the same id replaces the earlier entry.
        if (playlist != null) {
            synchronized (playlists) {
                playlists.put(playlist.id, playlist);
            }
        }
    }

    /** A manager expanded a playlist into this one, with the same id: it takes the old one's place, as a load does. */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every report of this service goes through this manager, so it reaches only receivers
        // inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, matches none of the branches below and only
        // returns.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // PLAYER_TYPE is read only when an action is present; when the extra is absent the
            // previous type is kept.
            playerType = intent.getIntExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while playing and is ignored in Preparing, Paused or Stopped; player
            // is never null while the state is Playing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous and next move the playlist's index first, then load always restarts the
            // track, even if the index did not change.
            if (playlist != null) {
                playlist.previous();
                load(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                load(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A PLAY still waiting for its playlist is dropped together with the service.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        release();
        stopForeground(true);
        super.onDestroy();
    }

    /** Plays TRACK_INDEX; of the playlist PLAYLIST_ID when given, loaded through PLAYLIST_LOAD_INTENT when not held. */
    private void onPlay(Intent intent) {
        // -1 when the extra is absent; what that index plays is decided by Playlist.getItem.
        final int index = intent.getIntExtra("fr.norvivan.reciteurs1.extra.TRACK_INDEX", -1);
        final String id = intent.getStringExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_ID");
        // No id, or the id of the playlist already held, plays within the current playlist without
        // looking in the map.
        if (id == null || id.equals(playlist != null ? playlist.id : null)) {
            play(index);
            return;
        }
        Playlist held;
        synchronized (playlists) {
            held = playlists.get(id);
        }
        // A playlist its manager already loaded is switched to at once, with no load request.
        if (held != null) {
            playlist = held;
            play(index);
            return;
        }
        String prefix = intent.getStringExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_MANAGER_PREFIX");
        PendingIntent loadIntent = intent.getParcelableExtra("fr.norvivan.reciteurs1.extra.PLAYLIST_LOAD_INTENT");
        // Without both the manager's prefix and its load intent the request cannot be completed,
        // and it is dropped silently.
        if (prefix == null || loadIntent == null) {
            return;
        }
        // Only one wait is kept: a newer PLAY replaces an older pending one, so a late
        // PLAYLIST_LOADED cannot switch to a playlist that was asked for earlier.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                Playlist held;
                synchronized (playlists) {
                    held = playlists.get(id);
                }
                // The broadcast itself is not checked for the id; the map is, so a load of another
                // playlist under the same prefix leaves this receiver waiting.
                if (held != null) {
                    broadcastManager.unregisterReceiver(this);
                    playlistReceiver = null;
                    playlist = held;
                    play(index);
                }
            }
        };
        // The action is the manager's prefix followed by broadcast.PLAYLIST_LOADED; the default
        // category is added so the filter also matches broadcasts that carry it.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            // Sent only after the receiver is registered, so even a load that finishes quickly
            // finds it; if the PendingIntent was cancelled, the receiver stays until a later PLAY
            // or onDestroy.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /** Resumes the paused track when it is the one asked for, else loads and plays the track. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Same track and already prepared: only the index is updated, a paused track resumes where
        // it stopped, and a playing one goes on untouched; while Preparing, prepared is false, so
        // the track is loaded again.
        if (prepared && item != null && item.isSameTrack(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            load(index);
        }
    }

    /** Starts preparing the track at the index: an asset of the playlist's folder, a downloaded file or the URL. */
    private void load(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before anything else, so its completion or error callbacks
        // cannot act on the new item.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An item without a title shows its uri; this text becomes the notification title and is
        // quoted in error messages.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        send(new Intent("fr.norvivan.reciteurs1.broadcast.TRACK_CHANGED"));
        send(new Intent("fr.norvivan.reciteurs1.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("fr.norvivan.reciteurs1.extra.NOW_PLAYING_TEXT", nowPlayingText));
        // Preparing is broadcast but leaves the notification as it was (see setState).
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are looked up under the playlist's folder: folder "a" and uri "b.mp3"
                // open asset "a/b.mp3"; with no folder the uri is used as is.
                String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                String path = downloadedPath(item);
                // A downloaded copy is preferred; when there is none the track streams from its
                // uri and isStreaming reports true.
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            // Returns at once; playback begins in onPrepared, and a failure arrives in onError.
            player.prepareAsync();
        } catch (IOException e) {
            // A missing asset or a refused data source ends here, the same way as a player error.
            fail();
        }
    }

    /** The local file of a cacheable item downloaded in the screens' current cache, or null. */
    private static String downloadedPath(AudioItem item) {
        // When getCache returns null, or the item is not cacheable or not cached, the track
        // streams.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (item.isCacheable() && cache != null && cache.isCached(item.uri)) {
            String path = AudioCacheService.getLocalPath(cache.getPath(item.uri));
            // The map may still list a file that has since been removed, so the file itself is
            // checked, and a missing one falls back to streaming.
            if (new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start, so position and duration queries work as soon as Playing is broadcast.
        prepared = true;
        // resumePosition is never cleared here, so while autoResume is on every prepared track
        // starts at that same position; 0 or less starts at the beginning.
        if (autoResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track, plays the next one as the playlist's repeat and shuffle modes say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next returns whether playback goes on; the new index is then loaded from scratch.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            load(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    /** Stops, then reports the error: the screens blank the title when stopped, so the message comes after. */
    private void fail() {
        stop();
        send(new Intent("fr.norvivan.reciteurs1.broadcast.ERROR")
                .putExtra("fr.norvivan.reciteurs1.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText)));
    }

    private void stop() {
        release();
        // release clears prepared first, so listeners reacting to Stopped read -1 for position and
        // duration.
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so a track that failed while Preparing counts as not
        // prepared.
        prepared = false;
        streaming = false;
    }

    /** Broadcasts the new state; the notification is in the foreground while playing. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so whoever holds the playlist sees it
            // too.
            playlist.playerState = newState;
        }
        send(new Intent("fr.norvivan.reciteurs1.broadcast.STATE_CHANGED")
                .putExtra("fr.norvivan.reciteurs1.extra.STATE", newState.name())
                .putExtra("fr.norvivan.reciteurs1.extra.PLAYER_TYPE", playerType));
        // Playing puts the service in the foreground with the title as content; Paused drops the
        // foreground but keeps the notification; Stopped removes it; Preparing leaves both as they
        // are.
        if (newState == PlaybackState.Playing) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(nowPlayingText)
                    .setOngoing(true).setShowWhen(false);
            if (playlist != null && playlist.className != null) {
                // A tap reopens the playlist's screen with fromNotification set; request code 0
                // and FLAG_UPDATE_CURRENT make every track reuse one PendingIntent with fresh
                // extras.
                Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            startForeground(NOTIFICATION_ID, builder.build());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a track prepared once starts at resumePosition. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track plays from its URL, not from the assets or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        // player is null once released, and prepared is false then too, so the check both avoids a
        // null player and gives -1.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // Broadcast only when a seek was really made; ms is passed on unchecked.
            send(new Intent("fr.norvivan.reciteurs1.broadcast.POSITION_CHANGED")
                    .putExtra("fr.norvivan.reciteurs1.extra.SEEK_POSITION", ms));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and the getters below report OFF and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Instance methods holding the action strings that onStartCommand compares against.
     */
    public String getPlayAction() {
        return "fr.norvivan.reciteurs1.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "fr.norvivan.reciteurs1.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "fr.norvivan.reciteurs1.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "fr.norvivan.reciteurs1.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "fr.norvivan.reciteurs1.audio.action.NEXT";
    }
}
