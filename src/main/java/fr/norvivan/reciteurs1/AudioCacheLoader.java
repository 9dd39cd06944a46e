/*
 * Background loader for cache files. Each request names a file, which is parsed into an
 * AudioCacheMap and registered under that name, and a local broadcast reports the outcome.
 */
package fr.norvivan.reciteurs1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from app-private storage into an AudioCacheMap, registers it with
 * AudioCacheService.putCache and replies LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE. Requests run in order.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("fr.norvivan.reciteurs1.extra.FILENAME");
        String event = "LOADED";
        try {
            // If any exception is thrown, putCache is never reached, so nothing is registered for
            // this request.
            AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            event = "ERROR";
        }
        Intent reply = new Intent("fr.norvivan.reciteurs1.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so the receiver gets FILENAME,
        // MERGE_AND_DELETE and any other extras back unchanged.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(request));
    }
}
