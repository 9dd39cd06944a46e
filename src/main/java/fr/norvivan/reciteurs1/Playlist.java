/*
 * Models a playlist as a fixed list of audio items, a play order of their indexes and a current
 * index, plus repeat, shuffle, player state and header fields. next and previous walk that order
 * and apply the shuffle and repeat modes. PlaylistBuilder builds a playlist either straight from
 * resource arrays or, blocking on its caller's thread, by downloading each link entry and parsing
 * it as a pls file, an m3u file or an HTML page of audio links. PlaylistLoader round-trips every
 * field through JSON in an app-private file, and other threads poll its volatile flags for
 * progress and cancellation.
 */
package fr.norvivan.reciteurs1;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current index and a play order (shuffled or not), plus the header that goes with it.
 * PlaylistBuilder makes one from the track arrays, PlaylistLoader saves it to an app-private file and reads it back.
 */
public class Playlist {

    /**
     * OFF stops after the last track in play order, ONE_TRACK replays the current track at its
     * end, ALL_TRACKS wraps around; the loader saves and reads it by name().
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes step() walk the order array instead of plain item indexes.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only END_OF_TRACK lets next() apply the repeat mode; MANUAL always moves and returns true.
     */
    enum AdvanceReason { MANUAL, END_OF_TRACK }

    enum ExpandMode { AUTOMATIC }

    /** Stable key, kept across expansion. */
    String id;
    String title;
    /** Assets sub-folder of the asset tracks; null or "" for the assets root. */
    String folder;
    /** Activity that shows this playlist. */
    String className;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Saved and restored by PlaylistLoader; this class never changes it itself.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String author, version, description, language, category, creator, info, annotation, image, baseFilename;
    int priority, flags;
    boolean streaming;

    /**
     * Kept as passed in, not copied; order is sized from it once, so the list must not change size
     * afterwards.
     */
    private final List<AudioItem> items;
    /** The play order: indexes of items; the identity until shuffle(). */
    private final int[] order;
    /**
     * Index into items, not into order; -1 when empty. setCurrentIndex and the loader store it
     * unchecked, so the getters treat an out-of-range value as no track.
     */
    private int currentIndex;

    /**
     * Starts in sequential order on the first track, e.g. three items give order [0,1,2] and index
     * 0.
     */
    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Called before a playlist is handed to the service; nothing needs preparing. */
    static void prepare() {
    }

    /** Whether the tracks name a link, so that the list must be expanded by the playlist manager. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // types is read at files' indexes, so it must be at least as long as files; one LINK entry
        // is enough.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.LINK) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    /** The track at an index, or null out of range. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by isSameTrack, or -1.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string equality; items with a null uri never match, and a null argument
            // matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order that starts with the current track, so every other track plays before a repeat. */
    void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes the value, not a position as remove(int) would; e.g.
            // shuffled [2,0,1] with current index 1 becomes [1,2,0].
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        // shuffled has items.size() entries, which equals order.length as long as items keeps its
        // size.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** Moves to the previous track in play order, from the first to the last. */
    void previous() {
        step(-1);
    }

    /**
     * Moves to the next track in play order, from the last to the first. At the END_OF_TRACK it follows the repeat
     * mode: ONE_TRACK stays on the track; OFF returns false past the last track (playback stops there).
     */
    boolean next(AdvanceReason reason) {
        // Repeating one track applies only at the end of a track: the index stays and true keeps
        // playback going.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int last = items.size() - 1;
        // ended is true on the last track in play order: order[last] when shuffled, else index
        // last. E.g. three sequential tracks at index 2: ended is true, step still wraps to 0, and
        // false is returned, so playback stops with the index already on the first track. With
        // ALL_TRACKS or MANUAL, true is always returned.
        boolean ended = reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF
                && currentIndex == (shuffleMode == ShuffleMode.SHUFFLE && last >= 0 ? order[last] : last);
        step(1);
        return !ended;
    }

    private void step(int delta) {
        // Moves delta places in play order with wrap-around; an empty list is left untouched.
        int n = items.size();
        if (n == 0) {
            return;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // Adding n keeps the sum non-negative when delta is -1: n=5, index 0 gives (0-1+5)%5 =
            // 4. An invalid index lands on the first track going forward and the last going back.
            currentIndex = isValidIndex(currentIndex) ? (currentIndex + delta + n) % n : (delta > 0 ? 0 : n - 1);
            return;
        }
        // Finds the slot of the current index in order and moves delta slots from there: order
        // [2,0,1] at index 0 (slot 1) going forward gives order[2] = 1. When the index is not
        // found, it starts at slot 0 or n-1.
        int position = -1;
        for (int i = 0; i < n; i++) {
            if (order[i] == currentIndex) {
                position = i;
            }
        }
        currentIndex = order[position < 0 ? (delta > 0 ? 0 : n - 1) : (position + delta + n) % n];
    }

    /** The same logical playlist (the same id); false for null. */
    boolean isSamePlaylist(Playlist other) {
        // A null own id never matches, not even this instance.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    boolean hasSameTracks(Playlist other) {
        // The play order must match too, so a shuffled copy of the same tracks is not the same.
        if (other == null || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a Playlist from the track arrays. Made with a Context it is the screens' template: the tracks stay as
     * they are and path is the id and title. Made with an id and title it is the playlist managers' expander:
     * build() then blocks while it turns each link into the audio items of the web page or playlist file.
     */
    static class PlaylistBuilder {

        /**
         * Used for both the connect and the read timeout of each link, so a stalled link can block
         * build() for that long per step.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /** href or src values of audio files in a web page. */
        private static final Pattern AUDIO_LINK = Pattern.compile(
                "(?i)(?:href|src)\\s*=\\s*[\"']([^\"'<>]+?\\.(?:mp3|ogg|oga|opus|m4a|aac|wav|flac)(?:\\?[^\"'<>]*)?)[\"']");

        /**
         * Id and title of a template build; an expander ignores it.
         */
        String path;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        String author, version, description, language, category, creator, info, annotation, image, baseFilename;
        /**
         * Copied to Playlist.priority.
         */
        int threadPriority, flags;
        boolean streamingMode;

        private final boolean expander;
        private final String id, title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Shared across threads: cancel() writes from any thread and the getters read while
         * build() runs. cancelled is only ever set to true, never reset.
         */
        private volatile boolean pending, running, cancelled;

        /**
         * The context is not kept.
         */
        PlaylistBuilder(Context context) {
            expander = false;
            id = null;
            title = null;
        }

        PlaylistBuilder(String id, String title) {
            expander = true;
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // titles, descriptions and types are read at files' indexes, so each must be at least
            // as long as files.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], null, null, null,
                        AudioItem.Type.parse(types[i])));
            }
            // Only an expander is left pending, that is, waiting for build(); a template never is.
            pending = expander;
            return this;
        }

        /** The playlist, or null when the expansion was cancelled or a link could not be read. */
        Playlist build() {
            // pending is cleared and running set before the work; running is cleared in finally on
            // every exit, including a null return.
            pending = false;
            running = true;
            try {
                List<AudioItem> tracks = new ArrayList<>();
                for (AudioItem item : items) {
                    // A template keeps link items as they are.
                    if (expander && item.type == AudioItem.Type.LINK) {
                        tracks.addAll(expandLink(item));
                    } else {
                        tracks.add(item);
                    }
                    // Checked after each item: a cancel during a download also stops readText
                    // early, and the partial result is discarded here.
                    if (cancelled) {
                        return null;
                    }
                }
                Playlist playlist = new Playlist(expander ? id : path, expander ? title : path, tracks);
                playlist.className = className;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                playlist.author = author;
                playlist.version = version;
                playlist.description = description;
                playlist.language = language;
                playlist.category = category;
                playlist.creator = creator;
                playlist.info = info;
                playlist.annotation = annotation;
                playlist.image = image;
                playlist.baseFilename = baseFilename;
                playlist.priority = threadPriority;
                playlist.flags = flags;
                playlist.streaming = streamingMode;
                // The current index is 0 here, so shuffle keeps the first track first.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        /** Stops a running build at its next line read or track; may be called from any thread. */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** The audio items of a playlist file (pls or m3u) or else of a web page, fetched over HTTP. */
        private List<AudioItem> expandLink(AudioItem link) throws IOException {
            // A uri that is not a URL throws MalformedURLException, an IOException, which build()
            // turns into null.
            URL url = new URL(link.uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String text;
            try {
                // The whole body is read before the connection closes; all parsing then works on
                // the text.
                text = readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            // Only the path is checked, so a query after the extension does not hide the type; the
            // content markers also catch playlists served without an extension.
            String name = url.getPath().toLowerCase(Locale.ROOT);
            List<AudioItem> found = new ArrayList<>();
            if (name.endsWith(".pls") || text.startsWith("[playlist]")) {
                Map<String, String> keys = new HashMap<>();
                // Keys are lowercased and values trimmed, so "File1=x" and "file1 = x" match; a
                // later duplicate key replaces the earlier one.
                for (String line : text.split("\n")) {
                    int equals = line.indexOf('=');
                    if (equals > 0) {
                        keys.put(line.substring(0, equals).trim().toLowerCase(Locale.ROOT), line.substring(equals + 1).trim());
                    }
                }
                // Entries are numbered from 1 and the loop stops at the first gap, e.g. file1,
                // file2, file4 give two tracks; length -1 marks a live stream.
                for (int n = 1; keys.containsKey("file" + n); n++) {
                    found.add(linked(link, url, keys.get("file" + n), keys.get("title" + n), "-1".equals(keys.get("length" + n))));
                }
            } else if (name.endsWith(".m3u") || name.endsWith(".m3u8") || text.startsWith("#EXTM3U")) {
                String title = null;
                boolean live = false;
                for (String line : text.split("\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // 8 is the length of "#EXTINF:"; e.g. "#EXTINF:-1,Radio" gives live and
                        // the title Radio, while "#EXTINF:215" gives no title and a file.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        found.add(linked(link, url, line, title, live));
                        title = null;
                        live = false;
                    }
                }
            } else {
                // Any other text is taken as an HTML page: each matching href or src value, with
                // &amp; unescaped, is kept once, in first-seen order.
                Set<String> hrefs = new LinkedHashSet<>();
                Matcher matcher = AUDIO_LINK.matcher(text);
                while (matcher.find()) {
                    hrefs.add(matcher.group(1).replace("&amp;", "&"));
                }
                for (String href : hrefs) {
                    found.add(linked(link, url, href, null, false));
                }
            }
            return found;
        }

        /** An entry of a link: a live stream (length -1) or a file, titled by its file name when untitled. */
        private static AudioItem linked(AudioItem link, URL base, String href, String title, boolean live) throws IOException {
            String uri = new URL(base, href).toString();
            if (title == null || title.isEmpty()) {
                String name = Uri.parse(uri).getLastPathSegment();
                // Drops only the last extension, so a.b.mp3 becomes a.b; without a last path
                // segment, the link's own title is used. The description always comes from the
                // link.
                title = name != null ? name.replaceFirst("\\.[^.]*$", "") : link.title;
            }
            return new AudioItem(title, link.description, uri, null, null, null,
                    live ? AudioItem.Type.STREAM : AudioItem.Type.FILE);
        }

        private String readText(InputStream in) throws IOException {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                // Lines are rejoined with \n whatever the source line endings; a cancel stops the
                // reading and returns what was read so far.
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            }
            return text.toString();
        }
    }

    /**
     * Saves a playlist to an app-private JSON file with its save time, and reads one back: open() reads the file
     * and its timestamp, read() makes the Playlist. A cancel is asked for through cancelMode from any thread.
     */
    static class PlaylistLoader {

        /**
         * Any non-null value means cancelled; this class never clears it.
         */
        enum CancelMode { CANCELLED }

        volatile CancelMode cancelMode;
        /** Save time of the file, in epoch ms. */
        long timestamp;

        private final Playlist playlist;
        /**
         * Set by an open() that was neither failed nor cancelled; read() uses it, so open() must
         * come first.
         */
        private JSONObject json;
        /**
         * Each flag is set while its call runs and cleared in finally, and other threads poll it;
         * failed stays set once an open fails.
         */
        private volatile boolean loading, saving, failed;

        PlaylistLoader() {
            // A loader for reading only; write() needs a loader made with a playlist.
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; it is failed, without an exception, when the file holds no playlist. */
        void open(Context context, String file) throws IOException {
            loading = true;
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput throws FileNotFoundException, passed on to the caller, when the
                // file does not exist; a cancel stops the reading between lines.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"))) {
                    for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                        text.append(line).append('\n');
                    }
                }
                // A cancelled open leaves json and timestamp as they were.
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // Fetched only to check that it exists; a missing or non-array items value, a
                    // missing timestamp or text that is not JSON marks the loader failed.
                    json.getJSONArray("items");
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        /** The playlist of the opened file. */
        Playlist read(Context context) throws IOException {
            loading = true;
            try {
                // Keys that write() left out because their value was null come back as null
                // through optString; the type, enums, numbers and order are required, and a
                // missing one becomes an IOException.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    items.add(new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.optString("uri", null), o.optString("artist", null), o.optString("album", null),
                            o.optString("year", null), AudioItem.Type.parse(o.getString("type"))));
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
                p.folder = json.optString("folder", null);
                p.className = json.optString("className", null);
                // The names are those written by name(); an unknown name throws
                // IllegalArgumentException, which is not turned into an IOException.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                p.author = json.optString("author", null);
                p.version = json.optString("version", null);
                p.description = json.optString("description", null);
                p.language = json.optString("language", null);
                p.category = json.optString("category", null);
                p.creator = json.optString("creator", null);
                p.info = json.optString("info", null);
                p.annotation = json.optString("annotation", null);
                p.image = json.optString("image", null);
                p.baseFilename = json.optString("baseFilename", null);
                p.priority = json.getInt("priority");
                p.flags = json.getInt("flags");
                p.streaming = json.getBoolean("streaming");
                // Restored without a range check; getCurrentItem returns null when it is out of
                // range.
                p.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                // order is sized from the items read; a saved order with fewer entries throws
                // JSONException here, and extra entries are ignored.
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
                return p;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                loading = false;
            }
        }

        /** Saves the playlist; a cancel before the file is written throws InterruptedIOException. */
        void write(Context context, String file) throws IOException {
            saving = true;
            try {
                // Null when the loader was made without a playlist.
                Playlist p = playlist;
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.word()));
                }
                // org.json drops a key whose value is null, and read() turns the missing key back
                // into null.
                JSONObject o = new JSONObject().put("items", items).put("order", new JSONArray(p.order))
                        .put("id", p.id).put("title", p.title).put("folder", p.folder).put("className", p.className)
                        .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("playerState", p.playerState.name()).put("author", p.author).put("version", p.version)
                        .put("description", p.description).put("language", p.language).put("category", p.category)
                        .put("creator", p.creator).put("info", p.info).put("annotation", p.annotation)
                        .put("image", p.image).put("baseFilename", p.baseFilename).put("priority", p.priority)
                        .put("flags", p.flags).put("streaming", p.streaming).put("currentIndex", p.currentIndex);
                // The timestamp is taken before the file is written, and the loader keeps it even
                // when a cancel follows.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                // The last cancel check: after it the file is opened, which truncates the old one,
                // and the JSON is written in full.
                if (isCancelled()) {
                    throw new InterruptedIOException("playlist save cancelled");
                }
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8")) {
                    writer.write(o.toString());
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        boolean isCancelled() {
            return cancelMode != null;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }
    }
}
