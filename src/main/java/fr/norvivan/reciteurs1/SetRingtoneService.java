/*
 * Runs once per start intent on the IntentService worker thread. It resolves the source file,
 * picks the shared Alarms, Notifications or Ringtones directory from the type, fills media-store
 * columns that flag only that type, copies the bytes, and then sets the resulting content URI as
 * the system default. Any IOException or RuntimeException, including a missing cached file, ends
 * in the ERROR broadcast instead.
 */
package fr.norvivan.reciteurs1;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an audio item the default ringtone, notification or alarm sound: copies it (an asset of AUDIO_FOLDER or
 * its downloaded file) to shared storage, registers it with the media store and sets it as the default of
 * RINGTONE_TYPE. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "fr.norvivan.reciteurs1.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE when the extra is absent; any type other than alarm or
        // notification uses the Ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        try {
            // An asset uri is a path relative to the assets root, joined to the folder when one is
            // given (folder sounds and uri a.mp3 give sounds/a.mp3); any other item must already
            // be in the audio cache.
            File source = !item.isAsset() ? cachedFile(item.uri)
                    : folder == null || folder.isEmpty() ? new File(item.uri) : new File(folder, item.uri);
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The shared copy keeps the source's file name; on Android 10 and later, only that
            // name and dirName reach the media store, not this full path.
            File file = new File(Environment.getExternalStoragePublicDirectory(dirName), source.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension and is null for an extension it
            // does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri = null;
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            // From Android 10 the media store makes the shared file and the app writes it through the store;
            // before, the app writes the file and registers its path
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // Before Android 10 the directory may not exist yet; the row is inserted only
                // after the copy, with DATA pointing at the written file.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
            }
            // An asset is opened through AssetManager with its relative path; on Android 10 and
            // later the output goes to the media-store row inserted above.
            try (InputStream in = item.isAsset() ? getAssets().open(source.getPath()) : new FileInputStream(source);
                 OutputStream out = scoped ? resolver.openOutputStream(uri) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!scoped) {
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // A null uri means the insert failed; the default is then left unchanged and ERROR is
            // broadcast.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // reported by the ERROR broadcast
        }
        // Sent exactly once per intent, on success or failure, through the local broadcast
        // manager, so only this app's receivers get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** The downloaded file of the item, resolved by AudioCacheService.getLocalPath. */
    private static File cachedFile(String uri) throws FileNotFoundException {
        // The cache is looked up by the name audio_cache.dat; a missing cache or an uncached uri
        // becomes FileNotFoundException, which onHandleIntent reports as ERROR.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isCached(uri)) {
            throw new FileNotFoundException(uri);
        }
        return new File(AudioCacheService.getLocalPath(cache.getPath(uri)));
    }
}
