package fr.norvivan.reciteurs1;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/** The playback service, bound through ServiceBinder; it also keeps the playlists the managers loaded. */
public class AudioService extends Service {

    /** Mixed case: valueOf is applied to the STATE extra. */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /** The playlists the playlist managers loaded, by id; guarded by itself. */
    static final Map<String, Playlist> playlists = new HashMap<>();

    /** A manager loaded a fresh playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null) {
            synchronized (playlists) {
                playlists.put(playlist.id, playlist);
            }
        }
    }

    /** A manager expanded this playlist into a new one with the same id: the kept one is out of date. */
    static void onPlaylistExpanded(Playlist playlist) {
        synchronized (playlists) {
            playlists.remove(playlist.id);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
