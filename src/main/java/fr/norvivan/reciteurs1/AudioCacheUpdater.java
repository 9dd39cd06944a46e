/*
 * Background step that marks one item of a cache file as downloaded. The map registered under the
 * file name is updated in place; when none is registered, the file is read, updated and written
 * back, and the map read from it is not registered.
 */
package fr.norvivan.reciteurs1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that finished for another cache file (AUDIO_CACHE_FILENAME): item KEY is downloaded to
 * PATH. The file's registered map, or else the file itself, is updated and saved, in the foreground as it is
 * started. Replies SAVED, CANCELLED (no such cache) or ERROR with the request's extras (KEY, PATH, AUTOPLAY...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("fr.norvivan.reciteurs1.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("fr.norvivan.reciteurs1.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String event = "CANCELLED";
        // getFileStreamPath is where openFileOutput and openFileInput keep the file, so this
        // checks the same file that write and read use.
        if (map != null || getFileStreamPath(fileName).exists()) {
            try {
                if (map == null) {
                    map = AudioCacheMap.read(this, fileName);
                }
                map.setPath(key, request.getStringExtra("fr.norvivan.reciteurs1.extra.PATH"));
                map.setDownloaded(key, true);
                // setState comes last, so its status callback fires only after the path and the
                // flag are stored.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The whole map is written, including changes that other threads made to a
                // registered map.
                map.write(this, fileName);
                event = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                event = "ERROR";
            }
        }
        Intent reply = new Intent("fr.norvivan.reciteurs1.AudioCacheUpdater.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(request));
    }
}
