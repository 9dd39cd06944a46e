/*
 * Keeps the cache state of each item (download state, downloaded flag, file path, progress, play
 * position) in one map guarded by the instance lock, and persists it as a JSON object keyed by
 * item uri. Readers never create entries and fall back to defaults for unknown keys; writers
 * create the entry on first use through entry(). setState also notifies statusCallback, createPath
 * picks an unused file path, and write and read round-trip the map through an app-private file.
 */
package fr.norvivan.reciteurs1;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cached items of one cache file, by key (the item uri). Thread-safe; an entry is created by the first
 * write to its key. Downloaded files get paths in the cache directory. Stored as JSON in an app-private file.
 */
public class AudioCacheMap {

    /** Told whether the file of an item was deleted. */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /// A shared placeholder map
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    /**
     * Told about every setState call, after the state is stored; may be null.
     */
    public CacheEventListener.StatusCallback statusCallback;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /// The entry of the key, created if missing; the caller holds the lock
    private CacheItem entry(String key) {
        // Callers hold the lock, so the lookup and the insert cannot race with another thread
        // creating the same key.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets an empty item and no entry is added, so reading never grows the map.
        return item != null ? item : CacheItem.emptyItem();
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).cached = downloaded;
    }

    /// Sets the state and tells the status callback
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // The field is read once into a local, so a concurrent change to null between the check
        // and the call cannot cause a null call.
        CacheEventListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setPosition(String key, int ms) {
        entry(key).position = ms;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /// The path of the key's file, or "" when unknown
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A known key with no path yet also gives "", so callers test for the empty string, not
        // for null.
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /// Copies the other map's entries into this one; they replace entries of the same keys
    public void mergeFrom(AudioCacheMap other) {
        // Copies are built under the other map's lock, then inserted under this map's lock. The
        // two locks are never held together, so two maps merging into each other cannot deadlock,
        // and later changes to the other map's items do not reach these copies.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem from = e.getValue(), item = new CacheItem();
                item.state = from.state;
                item.cached = from.cached;
                item.fileName = from.fileName;
                item.progress = from.progress;
                item.position = from.position;
                copies.put(e.getKey(), item);
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /// The directory of the downloaded files, in the app's folder of the shared storage
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/fr.norvivan.reciteurs1/files/audio").getPath();
    }

    /// A new path in the cache directory for the key's file: its last uri segment, numbered when that
    /// name is on disk or is another entry's
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // The extension starts at the last dot, but only when that dot is not the first character:
        // .mp3 gets no extension and is numbered as .mp3-1.
        String base = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // The path is only returned, not stored: until setPath records it, another call can pick
        // the same path.
        for (int i = 1; file.exists() || isOtherEntryPath(key, file.getPath()); ++i) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /// The caller holds the lock
    private boolean isOtherEntryPath(String key, String path) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            // The key's own entry is skipped, so a key may be given back its current path when
            // that file does not exist.
            if (!e.getKey().equals(key) && path.equals(e.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /// Writes the entries (state, downloaded flag, file, position) to the app-private file
    public void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // progress is not written. A null fileName makes put drop the file field, and read
                // turns the missing field back into null.
                json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("cached", item.cached)
                        .put("file", item.fileName).put("position", item.position));
            }
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /// Reads a map written by write; throws FileNotFoundException when the file does not exist, and
    /// JSONException or IllegalArgumentException when it is not such a map
    public static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            // entry() is called without holding the map's lock, but map is still local to this
            // method, so no other thread can reach it.
            CacheItem item = map.entry(key);
            // An unknown state name makes valueOf throw IllegalArgumentException; a missing state
            // or cached field makes the get calls throw JSONException.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.cached = o.getBoolean("cached");
            // A missing file gives null and a missing position gives 0.
            item.fileName = o.optString("file", null);
            item.position = o.optInt("position");
        }
        return map;
    }
}
