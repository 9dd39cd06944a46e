/*
 * onStartCommand runs on the main thread and records each request in the queued list before
 * IntentService hands it to onHandleIntent on its single worker thread. Every piece of bookkeeping
 * shared by the two threads is done while holding that list. onHandleIntent claims a request by
 * removing it from the list and marks it current, then fetch streams the body into the part file,
 * checking the cancel flag under the same lock after every chunk. The final rename also happens
 * under the lock, so a CANCEL either lands before it or finds no current request and sends
 * nothing.
 */
package fr.norvivan.reciteurs1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras. The file is written
 * beside TO_PATH and moved there only when complete. A CANCEL acts at once, on a queued or a running request.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "fr.norvivan.reciteurs1.FileDownloader.broadcast.";
    private static final String FROM_URI = "fr.norvivan.reciteurs1.extra.FROM_URI";

    /// The requests not started yet, in arrival order; also the lock of the fields below
    private final List<Intent> queued = new ArrayList<>();
    /// The running request, and whether it was cancelled
    private Intent current;
    private boolean currentCancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is done here, then goes through the queue as a no-op, so the service stops when done.
        synchronized (queued) {
            // A CANCEL needs FROM_URI, and without it nothing matches; every queued request for
            // that URI is removed and answered CANCELLED, duplicates included.
            if (intent != null && "fr.norvivan.reciteurs1.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                String uri = intent.getStringExtra(FROM_URI);
                for (Iterator<Intent> it = queued.iterator(); it.hasNext(); ) {
                    Intent request = it.next();
                    if (uri != null && uri.equals(request.getStringExtra(FROM_URI))) {
                        it.remove();
                        send(reply("CANCELLED", request));
                    }
                }
                // The running request gets only one CANCELLED, because currentCancelled keeps a
                // second CANCEL from reporting it again; the transfer stops at fetch's next chunk.
                if (current != null && !currentCancelled && uri != null && uri.equals(current.getStringExtra(FROM_URI))) {
                    currentCancelled = true;
                    send(reply("CANCELLED", current));
                }
            } else if (intent != null) {
                // Queued before super hands the intent to the worker, so onHandleIntent finds it
                // unless it was cancelled first.
                queued.add(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        synchronized (queued) {
            // remove matches the same Intent object that onStartCommand queued, so two requests
            // with equal extras stay distinct.
            if (!queued.remove(request)) {
                return; // a CANCEL, or a request cancelled while queued
            }
            current = request;
            currentCancelled = false;
            // Sent under the lock, so a CANCEL cannot report CANCELLED before DOWNLOADING for the
            // same running request.
            send(reply("DOWNLOADING", request));
        }
        File target = new File(request.getStringExtra("fr.norvivan.reciteurs1.extra.TO_PATH"));
        // The data goes to TO_PATH plus ".part", for example a.mp3.part for a.mp3, so the target
        // only ever appears complete.
        File part = new File(target.getPath() + ".part");
        String message = null;
        boolean cancelled;
        try {
            fetch(request, target, part);
        } catch (IOException e) {
            // An exception without a message is reported by its toString, so ERROR always carries
            // text.
            message = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        synchronized (queued) {
            cancelled = currentCancelled;
            current = null;
            // Renamed only when neither cancelled nor failed, and while holding the lock, so a
            // CANCEL can no longer claim the request once it is DOWNLOADED.
            if (!cancelled && message == null && !part.renameTo(target)) {
                message = "Cannot write " + target.getPath();
            }
        }
        // Removes what a failed or cancelled fetch left behind; after a successful rename no part
        // file remains, so this does nothing.
        part.delete();
        // A cancelled request already got its CANCELLED from onStartCommand, so nothing more is
        // sent.
        if (!cancelled) {
            Intent reply = reply(message == null ? "DOWNLOADED" : "ERROR", request);
            send(message == null ? reply : reply.putExtra("fr.norvivan.reciteurs1.extra.ERROR_MESSAGE", message));
        }
    }

    /// Fetches the request's uri into the part file, reporting progress; stops early when cancelled
    private void fetch(Intent request, File target, File part) throws IOException {
        // An existing target fails the request unless OVERWRITE is set, and this is checked before
        // any network use.
        if (!request.getBooleanExtra("fr.norvivan.reciteurs1.extra.OVERWRITE", false) && target.exists()) {
            throw new IOException(target.getPath() + " exists");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(FROM_URI)).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("fr.norvivan.reciteurs1.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra("fr.norvivan.reciteurs1.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is compared without parameters and in lower case: "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg", so the list must hold lower-case types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // total is -1 when the server gives no length, and it is passed on as is.
            long total = connection.getContentLength(), done = 0, reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    synchronized (queued) {
                        if (currentCancelled) {
                            // Returning leaves a partial part file that onHandleIntent deletes;
                            // the finally blocks still close both streams and the connection.
                            return;
                        }
                        // The first chunk is always reported, then at most one PROGRESS every 250
                        // ms, so a fast download does not flood receivers.
                        if (done == n || now - reported >= 250) {
                            reported = now;
                            send(reply("PROGRESS", request).putExtra("fr.norvivan.reciteurs1.extra.PROGRESS_BYTES", done)
                                    .putExtra("fr.norvivan.reciteurs1.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /// A reply carrying the request's extras
    private static Intent reply(String event, Intent request) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied in, so listeners can match a reply to its request by
        // FROM_URI or TO_PATH.
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
