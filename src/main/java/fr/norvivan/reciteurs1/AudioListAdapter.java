/*
 * Binds a Playlist to RecyclerView rows. Each row shows the track title, bold for the current
 * index, and a status line chosen from the playlist's player state and the item's record in the
 * shared cache map. setPlaylist swaps the playlist and redraws every row. Rows forward taps and
 * context-menu creation with their adapter position, so the listeners must resolve that position
 * against the same playlist.
 */
package fr.norvivan.reciteurs1;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and playing/cache state. A tap goes to the ItemClickListener; a long press builds
 * the row's context menu with the cache and playback groups 11-19 (item id = position), then the ContextMenuListener
 * adds its own. Cache state is read from the shared cache map "audio_cache.dat".
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports no rows, so binding never runs without a playlist.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated from rowLayoutRes, which must contain the row_title and row_state
        // TextViews that RowHolder looks up.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        CacheItem cacheItem = cacheItem(item);
        holder.title.setText(item != null ? item.title : null);
        // This is only reached when getItemCount is above 0, so playlist is not null here.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        // Precedence is playing, then paused, then downloading, then downloaded. Example: the
        // current track, paused and already downloaded, shows status_paused. A state of 0 leaves
        // the line empty.
        int state = 0;
        if (isPlaying(position)) {
            state = R.string.status_playing;
        } else if (isPaused(position)) {
            state = R.string.status_paused;
        } else if (isDownloading(cacheItem)) {
            state = R.string.status_downloading;
        } else if (cacheItem.cached) {
            state = R.string.status_downloaded;
        }
        holder.state.setText(state != 0 ? context.getString(state) : "");
    }

    /** The item's record in the shared cache map; an empty one when the item or the map is missing. */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // getItem on the map adds no entry, so drawing rows never grows the cache.
        return cache != null && item != null ? cache.getItem(item.uri) : CacheItem.emptyItem();
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        // A queued download counts as downloading, both for the status line and for the menu.
        return cacheItem.state == CacheItem.CacheState.DOWNLOADING || cacheItem.state == CacheItem.CacheState.QUEUED;
    }

    private boolean isPlaying(int position) {
        // Preparing counts as playing, so a track that is still loading shows as playing and
        // offers pause.
        return playlist.isCurrentIndex(position) && (playlist.playerState == AudioService.PlaybackState.Playing
                || playlist.playerState == AudioService.PlaybackState.Preparing);
    }

    private boolean isPaused(int position) {
        return playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Paused;
    }

    /** Adds the groups 11-19 that onContextItemSelected handles, as the row's cache and playback state allow. */
    private void addCacheAndPlaybackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheItem(item);
        boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
        boolean playing = isPlaying(position);
        boolean paused = isPaused(position);
        // Download entries appear only for an item that is neither downloaded nor queued or
        // downloading. Example: a FILE item in state NONE and not cached gets groups 11 and 12.
        if (cacheable && !cacheItem.cached && !isDownloading(cacheItem)) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (isDownloading(cacheItem)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!playing) {
            // 14 plays by streaming from the URL, 15 plays a local file (asset or download)
            boolean streamed = !item.isAsset() && !cacheItem.cached;
            menu.add(streamed ? 14 : 15, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // A saved position above 0 offers a reset even when the track is stopped; live streams
        // never get one.
        if (!item.type.isLiveStream() && (playing || paused || cacheItem.position > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (cacheItem.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /** One row: its title and state views, its tap and its context menu. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position, not the item, is passed, so the listener reads the item from the
            // playlist itself.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The adapter's groups are added before the listener's items, so they come first in
            // the menu.
            addCacheAndPlaybackItems(menu, position);
            contextMenuListener.onCreateTrackContextMenu(menu, position);
        }
    }
}
