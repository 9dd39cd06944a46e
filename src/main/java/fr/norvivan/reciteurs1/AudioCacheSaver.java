/*
 * Background writer for registered cache maps. For each request it looks up the map registered
 * under the file name, writes it to the app-private file of the same name, and broadcasts the
 * outcome locally.
 */
package fr.norvivan.reciteurs1;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to that app-private file in the foreground, as it is started,
 * and replies SAVED, CANCELLED (no map is registered under the name) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /// The notification of the cache writers, on AudioCacheService's channel
    static Notification notification(Context context) {
        // Built as ongoing with the app name as its title; both cache writer services pass it to
        // startForeground.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.app_name)).setOngoing(true).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start puts the service in the foreground before the request is queued for
        // onHandleIntent on the worker thread.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String event = "CANCELLED";
        if (map != null) {
            try {
                // write snapshots the entries under the map's lock, so other threads can keep
                // updating the map while the file is written.
                map.write(this, fileName);
                event = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                event = "ERROR";
            }
        }
        Intent reply = new Intent("fr.norvivan.reciteurs1.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied into the reply; the request's other extras are not sent back.
        reply.putExtra("fr.norvivan.reciteurs1.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
