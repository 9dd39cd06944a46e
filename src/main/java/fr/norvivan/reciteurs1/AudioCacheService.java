package fr.norvivan.reciteurs1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads audio files in the background and keeps track of the
 * cached items of each cache file, loading and saving them on demand.
 */

public class AudioCacheService extends Service
        implements CacheEventListener {
    /// The name of the current cache file
    private String currentFileName = "";
    /// A cache file to load once the current save has finished
    private String pendingFileName = "";
    /// The callback that reports the delete result to the service
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Reports a delete made through the map as a DELETED broadcast, or as an ERROR broadcast
        // carrying the key and a localized message naming the path.
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                final String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };
    /// The cached items of the current file
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    /// The cache maps of all known files, by file name
    private static Map<String, AudioCacheMap> audioCaches;
    /// The last time the cache was changed
    private long lastChangeTime;
    /// The last time the current cache was saved
    private long lastSaveTime;
    /// The number of downloads in progress
    private int activeDownloads;
    /// The local broadcast manager
    LocalBroadcastManager broadcastManager;
    /// The file currently being saved
    private String savingFileName;
    /// The file currently being loaded
    private String loadingFileName;
    /// A receiver listening for broadcasts from the AudioCacheSaver service
    private AudioCacheSaverReceiver saverReceiver;
    /// A receiver listening for broadcasts from the AudioCacheLoader service
    private AudioCacheLoaderReceiver loaderReceiver;
    /// A receiver listening for broadcasts from the FileDownloader service
    private FileDownloaderReceiver downloaderReceiver;
    /// A receiver listening for broadcasts from the AudioCacheUpdater service
    private AudioCacheUpdaterReceiver updaterReceiver;
    /// This service's notification manager
    private NotificationManager notificationManager;
    /// The notification builder
    private NotificationCompat.Builder notificationBuilder;
    /// The set of keys to pending downloads
    private Set<String> pendingDownloads;
    /// A listener notified when the status of an item changes
    private CacheEventListener.StatusCallback externalListener;
    /// The callback notified when the status of an item of the cache changes
    private CacheEventListener.StatusCallback statusCallback = new CacheEventListener.StatusCallback() {
        // Every state change stamps lastChangeTime, which is what isSaveNeeded compares, so any
        // status update marks the current cache as needing a save. The broadcast carries the item
        // key in the FILE extra.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            // broadcast the new status of this item
            Intent intent = new Intent();
            intent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("fr.norvivan.reciteurs1.extra.STATUS", newState.name());
            intent.putExtra("fr.norvivan.reciteurs1.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            // notify the external listener
            if (externalListener != null) {
                externalListener.onStatusChanged(key, newState);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id "audio_cache" must match the id given to the
        // notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        } // if
        // A cache cleared by onDestroy, or left as the shared empty placeholder, is replaced with
        // a fresh map, so the status callback below is not attached to EMPTY_CACHE.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusCallback = statusCallback;
        // create the receiver for downloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.reciteurs1.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("fr.norvivan.reciteurs1.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("fr.norvivan.reciteurs1.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("fr.norvivan.reciteurs1.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("fr.norvivan.reciteurs1.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // create the receiver for saver broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.reciteurs1.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("fr.norvivan.reciteurs1.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("fr.norvivan.reciteurs1.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty savingFileName means no save is outstanding; an empty loadingFileName
                // means no load is outstanding.
                savingFileName = "";
            }
        }
        // create the receiver for loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.reciteurs1.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("fr.norvivan.reciteurs1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("fr.norvivan.reciteurs1.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("fr.norvivan.reciteurs1.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // create the receiver for audio cache updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.reciteurs1.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("fr.norvivan.reciteurs1.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("fr.norvivan.reciteurs1.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before cache becomes null below, so none of them runs against a
     * missing cache afterwards.
     */
    @Override
    public void onDestroy() {
        // unregister the downloader receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // unregister the saver receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        // unregister the loader receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        // unregister the updater receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save if changed
        saveIfChanged();
        // Both callbacks are inner objects bound to this service. Clearing them stops a map kept
        // in the static table from calling into the destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("fr.norvivan.reciteurs1.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("fr.norvivan.reciteurs1.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If there is none
            // either, startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only if a change was stamped after the last
            // confirmed save. Without it the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("fr.norvivan.reciteurs1.extra.ONLY_IF_CHANGED", false);
            // save unless only changes are to be saved and nothing has changed
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(fileName);
            }
        } else if (action.equals("fr.norvivan.reciteurs1.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
            // The same fallback applies. loadFile ignores a null or empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("fr.norvivan.reciteurs1.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("fr.norvivan.reciteurs1.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FROM_URI");
            // OVERWRITE is passed as overwrite. When true, download skips the cached-file check and
            // fetches the item again.
            boolean overwrite = intent.getBooleanExtra("fr.norvivan.reciteurs1.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("fr.norvivan.reciteurs1.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after it is killed, so a
        // restart never calls this with a null intent.
        return START_NOT_STICKY;
    } // onStartCommand(Intent, int, int)

    /// Gets the state of the cached item having the provided key
    public final CacheItem getItem(String key) {
        // With no cache, an empty item is returned instead of null.
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(key);
        } else {
            result = CacheItem.emptyItem();
        }
        return result;
    } // getItem(String)

    /// Gets a value indicating whether the key exists in the cache
    public final boolean hasItem(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasEntry(key);
        }
        return result;
    } // hasItem(String)

    /// Sets the download-status of the cached item having the specified key
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    } // setItemDownloaded(String, boolean)

    /// Sets the state of the cached item having the specified key
    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    } // setItemStatus(String, CacheItem.CacheState)

    /// Sets the progress of the cached item having the specified key
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    } // setItemProgress(String, int)

    /// Gets a value indicating whether the item having the specified key is cached
    public final boolean isItemCached(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(key);
        }
        return result;
    } // isItemCached(String)

    /// Gets the path of the item having the specified key
    public final String getItemPath(String key) {
        // With no cache, the path is the empty string.
        String result = "";
        if (cache != null) {
            result = cache.getPath(key);
        }
        return result;
    } // getItemPath(String)

    /// Sets the resume position, in ms, of the item having the specified key
    public final void setPosition(String key, int ms) {
        if (cache != null) {
            cache.setPosition(key, ms);
        }
    } // setPosition(String, int)

    /// Gets the absolute path of a stored file name: as it is if absolute, else in the cache directory
    public static String getLocalPath(String storedFileName) {
        if (new File(storedFileName).isAbsolute()) {
            return storedFileName;
        }
        return new File(AudioCacheMap.EMPTY_CACHE.getDirectory(), storedFileName).getPath();
    } // getLocalPath(String)

    /// Gets the cached items of the file (if they're loaded in service)
    public static AudioCacheMap getCache(String fileName) {
        // Returns null for a null or empty name, before any map is registered, or when nothing is
        // registered under the name. The table is static, so its maps outlive any one service
        // instance in the process.
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && audioCaches != null) {
            result = audioCaches.get(fileName);
        }
        return result;
    } // getCache(String)

    /// Puts the map under the file name, or removes the file name's map when the map is null
    public static void putCache(String fileName, AudioCacheMap cacheToPut) {
        // Null or empty names are ignored, and a null map removes the entry. ConcurrentHashMap
        // accepts neither null keys nor null values.
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cacheToPut != null) {
                    audioCaches.put(fileName, cacheToPut);
                } else {
                    audioCaches.remove(fileName);
                }
            }
        } // if
    } // putCache(String, AudioCacheMap)

    /** Marks in the preferences that the file must not be loaded and merged again.
     */
    private static void markNotFound(Context context, String fileName) {
        // The flag is stored under "notfound_" plus the file name in the "AudioCacheService"
        // preferences. Here it is only ever set to true. apply writes it asynchronously.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    final String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                } // editor
            } // sharedPreferences
        } // if
    } // markNotFound(Context, String)


    /// Starts loading the cache items of the provided file to merge them into the current cache
    public final void loadAndMerge(String fileName) {
        // fileName must be non-null. Files flagged by markNotFound are never requested for
        // merging, and neither is the current file. MERGE_AND_DELETE makes the loader's reply take
        // the merging branch of the loader receiver.
        if (fileName.length() > 0) {
            boolean previouslyNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    final String key = "notfound_" + fileName;
                    previouslyNotFound = sharedPreferences.getBoolean(key, false);
                }
            }
            if (!previouslyNotFound && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("fr.norvivan.reciteurs1.extra.FILENAME", fileName);
                loaderIntent.putExtra("fr.norvivan.reciteurs1.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        } // if
    } // loadAndMerge(String)

    /// Saves the current cache if it has changed since the last save
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFileName, cache);
        }
    } // saveIfChanged()

    /// Sets the current cache file, saving the old cache and switching
    /// to the cache of the new file as appropriate
    public final void setCurrentFile(String fileName) {
        // fileName must be non-null; an empty name does nothing.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    // same file is already current, don't load it or save it
                    return;
                }
                // When no file was current yet, the items gathered so far are merged into the new
                // file's registered map, if it has one, instead of being saved under a name.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // no file yet - merge the current cache into the new file's one
                    switchCache(fileName, true);
                    return;
                }
                // save the cache of the old file
                putCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // With cache null, the old file is neither registered nor saved before the switch.
            switchCache(fileName, false);
        }
    } // setCurrentFile(String)

    /// Gets a value indicating whether the specified key is in the pending downloads list
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /// Gets a value indicating whether a save is needed in this service
    private boolean isSaveNeeded() {
        // The cache is dirty when a change was stamped after the last confirmed save. lastSaveTime
        // moves only when the saver reports SAVED, so a cancelled or failed save leaves the cache
        // dirty. A change stamped while a save is running counts as saved: change at 1200, SAVED
        // received at 1500, and 1200 > 1500 is false.
        return lastChangeTime > lastSaveTime;
    }

    /// Gets or creates the builder for the service notification
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. PROGRESS events change only its text and
        // progress bar, and setOnlyAlertOnce keeps those repeated updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    } // getNotificationBuilder()

    /// Saves the current cache under the provided file name
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /// Switches to the cache of the provided filename
    private void switchCache(String fileName, boolean mergeCurrent) {
        // With no registered map for the file, a new empty map becomes current, is registered, and
        // its load is started; the stored items arrive later through the loader receiver. With a
        // registered map, the callbacks move to it, and when mergeCurrent is true the
        // outgoing map's items are merged in. currentFileName changes last, after cache already
        // points to the new map.
        AudioCacheMap otherCache = getCache(fileName);
        if (otherCache == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusCallback = statusCallback;
            putCache(fileName, cache);
            loadFile(fileName);
        } else {
            otherCache.deleteCallback = deleteCallback;
            otherCache.statusCallback = statusCallback;
            if (mergeCurrent && cache != null && otherCache != cache) {
                otherCache.mergeFrom(cache);
            }
            cache = otherCache;
        }
        currentFileName = fileName;
    } // switchCache(String, boolean)

    /// Submits a task to save cache items with a particular file name in the background
    private void startSaver(String fileName, AudioCacheMap map) {
        // A save starts only for a non-empty name and a non-null map, and not while a save of the
        // same file is still outstanding. savingFileName is cleared only by the saver receiver, so
        // a second request for that file in the meantime is dropped rather than queued.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name in the shared table before the saver
            // starts. savingFileName is set before the start call so the saver receiver can match
            // the reply to this request.
            putCache(fileName, map);
            saverIntent.putExtra("fr.norvivan.reciteurs1.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        } // if file name is not empty and map is not null and file is not currently saving
    } // startSaver(String, AudioCacheMap)

    /** Starts loading the cache items stored in the provided file
     */
    final void loadFile(String fileName) {
        // A file whose load is still outstanding is not requested again. The loader receiver
        // clears loadingFileName when that load ends.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("fr.norvivan.reciteurs1.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            // A load started directly also satisfies a deferred request for the same file.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        } // if
    } // loadFile(String)

    /** Adds a download to the pending set
     */
    private void addPendingDownload(String fromUri) {
        // The set is created on first use and set back to null once emptied, so null means no
        // downloads are pending.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /** Broadcasts an error from the audio cache service.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty because this error is not tied to an item.
        intent.putExtra("fr.norvivan.reciteurs1.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    } // broadcastError

    /** Broadcasts an error message from the audio cache service.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.reciteurs1.extra.ERROR_MESSAGE", message);
        intent.putExtra("fr.norvivan.reciteurs1.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    } // broadcastErrorMessage(String, String)

    /// Broadcasts that the item with the specified source uri was downloaded to the specified path
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", fromUri);
        intent.putExtra("fr.norvivan.reciteurs1.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    } // broadcastDownloaded(String, String)

    /** Broadcasts that loading or saving a cache file has been cancelled
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.reciteurs1.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    } // broadcastCancelled

    /// Broadcasts that the file was loaded by the audio cache loader
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.reciteurs1.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    } // broadcastLoaded(String)

    /// Broadcasts that the item has been deleted with the specified source uri and filename
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", fromUri);
        intent.putExtra("fr.norvivan.reciteurs1.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    } // broadcastDeleted(String, String)

    /** Downloads the item having the specified source Uri and invokes the auto-play intent if provided.
     * @return true if the download is pending, was queued or the item is already in the cache, false otherwise.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // A URI already pending returns true at once, without touching the counter or the
        // notification.
        if (isPending(fromUri)) {
            return true;
        }
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cache hit needs the item marked cached and its file still on disk. A missing file
            // falls through to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    result = true;
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", fromUri);
                    alreadyInCacheIntent.putExtra("fr.norvivan.reciteurs1.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(alreadyInCacheIntent);
                } // if file exists
            } // if not overwriting and item cached
            // A download starts only when CacheSettings allows it; otherwise the result stays
            // false.
            if (!result && CacheSettings.isStorageAvailable()) {
                result = true;
                // Only a started download raises activeDownloads and enters the foreground. The
                // receivers lower the counter for the downloads they see finish, cancel or fail.
                Notification notification = getNotificationBuilder().setContentText("").build();
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                File directory = new File(cache.getDirectory());
                // make a directory for the cache files if one does not exist,
                // and create a path - of a file which may or may not exist - for the item
                directory.mkdirs();
                // A new path is created and stored before the downloader starts, so the item keeps
                // it even if the download later fails.
                String path = cache.createPath(fromUri);
                cache.setPath(fromUri, path);
                // start downloading the file from the given source uri to the given destination path
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.TO_PATH", cache.getPath(fromUri));
                downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", autoplay);
                // The current file name and a timestamp travel with the request. The downloader
                // receiver compares that file name with currentFileName to tell this file's
                // downloads from those of another file.
                downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever the caller asked.
                downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable to the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("fr.norvivan.reciteurs1.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                // The key becomes pending only after the downloader has been started. A second
                // call for the same URI then returns early.
                addPendingDownload(fromUri);
            } // if not already in cache and downloading is possible
        } // if cache exists and uri is not empty
        return result;
    } // download(String, boolean, boolean, PendingIntent)

    /// Downloads the item having the specified source Uri without auto playing or overwriting
    public final boolean downloadWithDefaults(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /// Cancels downloading the URI if the download is queued or in progress
    public final void cancelDownload(String fromUri) {
        // Only items that are queued or downloading produce a cancel request. The request carries
        // the current file name and a timestamp, as a download request does.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent downloaderIntent = new Intent("fr.norvivan.reciteurs1.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("fr.norvivan.reciteurs1.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloaderIntent);
            }
        }

    }

    /** Deletes the cached file of the item in the background if it exists, and returns true if the
     * item is cached and downloading is possible, or false otherwise.
     * @param fromUri the URI of the item to delete from the cache
     */
    public final boolean deleteItem(final String fromUri) {
        // A true result means a delete was started or the status was reset, not that the file is
        // gone. The delete runs in the background and reports through a DELETED or ERROR
        // broadcast. An item with an empty path still returns true with nothing done.
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isStorageAvailable() && cache.isCached(fromUri)) {
            result = true;
            final String path = cache.getPath(fromUri);
            // The map of this file, which stays the one updated even if the service switches files
            final AudioCacheMap map = cache;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // try to delete the file at the path, since it exists
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        // set the final step after the deleted result is reached
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                map.setDownloaded(fromUri, false);
                                map.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fromUri, message);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // no file exists, so reset download status appropriately
                    cache.setDownloaded(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                } // if/else file exists or not
            } // if path is not empty
        } // if cache exists and item is cached

        return result;
    } // deleteItem(String)

    /**
     * A BroadcastReceiver that listens to fr.norvivan.reciteurs1.FileDownloader.broadcast.* intents
     * in order to know when a download has progressed, received an error, or finished downloading a
     * particular file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.AUDIO_CACHE_FILENAME");
            // downloadThisFile is true only for requests tagged with the current file. Events
            // tagged with another file are still applied to the current map when that map already
            // has the key.
            boolean downloadThisFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("fr.norvivan.reciteurs1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadThisFile || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("fr.norvivan.reciteurs1.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // A key seen downloading joins the pending set. Later DOWNLOADED,
                        // CANCELLED and ERROR events for that key then count against
                        // activeDownloads.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("fr.norvivan.reciteurs1.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("fr.norvivan.reciteurs1.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                } // if uri is not empty
            } // if action is broadcast downloading

            if ("fr.norvivan.reciteurs1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadThisFile || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("fr.norvivan.reciteurs1.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // A download counts as user-requested when it was tagged with the current
                        // file or is still pending, and only those lower activeDownloads.
                        // isPending is read here, before the key is removed below.
                        boolean userRequested = true;
                        if (!downloadThisFile && !isPending(fromUri)) {
                            userRequested = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (userRequested) {
                            --activeDownloads;
                            // When the last counted download ends, the counter is clamped at zero,
                            // a dirty cache is saved and the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                // stop the foreground notification
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } // if user-requested
                    } // if downloading current file or item exists
                    // the download belongs to another cache file, so have that file's cache updated
                    if (!downloadThisFile) {
                        String toPath = intent.getStringExtra("fr.norvivan.reciteurs1.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("fr.norvivan.reciteurs1.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("fr.norvivan.reciteurs1.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("fr.norvivan.reciteurs1.extra.KEY", fromUri);
                            updaterIntent.putExtra("fr.norvivan.reciteurs1.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    } // if downloading other file
                } // if uri is not empty
            } // if action is broadcast downloaded

            if ("fr.norvivan.reciteurs1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadThisFile || cache.hasEntry(fromUri)) {
                        long progress = intent.getLongExtra("fr.norvivan.reciteurs1.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("fr.norvivan.reciteurs1.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("fr.norvivan.reciteurs1.extra.TO_PATH");
                        String baseName = "";
                        if (toPath != null) {
                            // The base name is the text after the last '/', or after the last '\\'
                            // when there is no '/', or else the whole path. "/x/y/a.mp3" gives
                            // "a.mp3".
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = toPath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                baseName = toPath.substring(slashIndex + 1);
                            } else {
                                baseName = toPath;
                            }
                        } // if to path is not null
                        // The byte counts are cast to int for the bar. With both at 0, as when the
                        // extras are missing, the notification shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    } // if downloading current file or item exists
                } // if uri is not empty
            } // if action is broadcast progress update

            if ("fr.norvivan.reciteurs1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadThisFile || cache.hasEntry(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean userRequested = true;
                        if (downloadThisFile || isPending(fromUri)) {
                            userRequested = true;
                        } else {
                            userRequested = false;
                        }
                        if (userRequested) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                // stop the foreground notification
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } // if user-requested
                    } // if current file or item exists
                } // if uri is not empty
            } // if action is broadcast cancelled

            if ("fr.norvivan.reciteurs1.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadThisFile || cache.hasEntry(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("fr.norvivan.reciteurs1.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("fr.norvivan.reciteurs1.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("fr.norvivan.reciteurs1.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean userRequested = true;
                        if (!downloadThisFile && !isPending(fromUri)) {
                            userRequested = false;
                        }
                        if (userRequested) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                // stop the foreground notification
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } // if user-requested download
                    } // if current file or item exists
                } // if uri is not empty
            } // if action is broadcast error
        } // onReceive(Context, Intent)
    } // class FileDownloaderReceiver

    /**
     * A BroadcastReceiver that listens to fr.norvivan.reciteurs1.AudioCacheSaver.broadcast.* intents
     * in order to know when a cache has been saved to a particular file
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Saver replies are ignored unless they name the file whose save is outstanding. Only
            // SAVED moves lastSaveTime. Every outcome clears savingFileName and starts the
            // deferred load, if any.
            if ("fr.norvivan.reciteurs1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("fr.norvivan.reciteurs1.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("fr.norvivan.reciteurs1.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } // if the action is saved
            if ("fr.norvivan.reciteurs1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } // if the action is cancelled
            if ("fr.norvivan.reciteurs1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } // if the action is error
        } // onReceive(Context, Intent)
    } // class AudioCacheSaverReceiver

    /**
     * A BroadcastReceiver that listens to fr.norvivan.reciteurs1.AudioCacheLoader.broadcast.* intents
     * in order to know when a particular cache has been loaded from a given file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean merging = false;
            // A plain load is applied only while its file is still the current one.
            if ("fr.norvivan.reciteurs1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
                merging = intent.getBooleanExtra("fr.norvivan.reciteurs1.extra.MERGE_AND_DELETE", false);
                if (fileName != null && fileName.length() > 0) {
                    if (!merging) {
                        if (fileName.equals(currentFileName)) {
                            // The registered map for the file replaces the current one, with items
                            // gathered meanwhile merged in. lastChangeTime is stamped afterwards
                            // so the merged result counts as unsaved.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    } else {
                        // A merge reply naming the current file is ignored. Otherwise the loaded
                        // map takes in the current items, becomes current and is registered under
                        // the current name. Its own file is then deleted and flagged so
                        // loadAndMerge does not request it again, and its table entry is removed.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // merge the current cache into the loaded one, which becomes the current cache
                            AudioCacheMap otherCache = AudioCacheService.getCache(fileName);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteCallback = deleteCallback;
                                    otherCache.statusCallback = statusCallback;
                                    if (otherCache != cache && cache != null) {
                                        otherCache.mergeFrom(cache);
                                    }
                                    cache = otherCache;
                                    AudioCacheService.putCache(currentFileName, cache);
                                }
                                // delete the merged cache file
                                File mergedFile = getFileStreamPath(fileName);
                                String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    });
                                    task.execute(mergedPath);

                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && audioCaches != null) {
                                    audioCaches.remove(fileName);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        } // if file name is not empty and not the current file name
                    } // if/else merging
                } // if filename is not empty
            } // if the action is loaded
            if ("fr.norvivan.reciteurs1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } // if the action is cancelled
            if ("fr.norvivan.reciteurs1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
                // A missing merge source is flagged so loadAndMerge skips it from now on, and no
                // error is broadcast.
                if (intent.getBooleanExtra("fr.norvivan.reciteurs1.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } // if the action is file not found
            if ("fr.norvivan.reciteurs1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("fr.norvivan.reciteurs1.extra.MERGE_AND_DELETE", false);
                // Errors for merge requests are dropped without flagging, so the same merge can be
                // requested again.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } // if the action is error
        } // onReceive(Context, Intent)
    } // class AudioCacheLoaderReceiver

    /**
     * A BroadcastReceiver that listens to fr.norvivan.reciteurs1.AudioCacheUpdater.broadcast.* intents
     * in order to know when a particular file's cache has been altered after a download has completed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Autoplay fires for every SAVED reply that asks for it. Only a key still pending also
            // clears its pending entry and lowers activeDownloads.
            if ("fr.norvivan.reciteurs1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.reciteurs1.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("fr.norvivan.reciteurs1.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("fr.norvivan.reciteurs1.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // stop the foreground notification
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                } // if key is not empty
            } // if the action is saved
            // CANCELLED and ERROR only settle the pending entry and the counter, and only for keys
            // still pending. Nothing is broadcast.
            if ("fr.norvivan.reciteurs1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.reciteurs1.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        // stop the foreground notification
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } // if item is not empty and pending
            } // if the action is cancelled
            if ("fr.norvivan.reciteurs1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.reciteurs1.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        // stop the foreground notification
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } // if item is not empty and pending
            } // if the action is error
        } // onReceive(Context, Intent)
    } // class AudioCacheUpdaterReceiver

} // class AudioCacheService
