/*
 * load reads the whole reply, takes the text between the body tags and splits it into seven fields
 * that it hands to StreamMetadata. Any reply that cannot yield all seven fields becomes a
 * BadReplyException carrying the raw page, which reaches the callback through the base class's
 * onError.
 */
package fr.norvivan.reciteurs1;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast v1 status page of a live stream (/7.html on the stream's server) and parses its
 * body "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
class LiveStreamInfoTask extends BackgroundLoadTask<String, StreamMetadata> {

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Receives a stream's status, or its unusable reply with code -1 (empty) or -3 (unparsable). */
    interface ResultCallback {

        void onResult(StreamMetadata metadata);

        void onError(String html, int code);
    }

    /** The error for an unusable status page: code -1 when empty, -3 when unparsable; html is the reply. */
    static class BadReplyException extends IOException {

        final String html;
        final int code;

        BadReplyException(String html, int code) {
            super(code == -1 ? "empty status page" : "unreadable status page");
            this.html = html;
            this.code = code;
        }
    }

    LiveStreamInfoTask(AsyncTaskCallback<StreamMetadata> callback) {
        super(callback);
    }

    @Override
    StreamMetadata load(String uri) throws IOException {
        // The status page sits at the root of the server that serves the stream.
        HttpURLConnection connection = connect(new URL(new URL(uri), "/7.html").toString());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        // The whole reply is buffered before parsing and decoded as UTF-8.
        String html = reply.toString("UTF-8");
        // A page holding only whitespace counts as empty (code -1), not as unparsable.
        if (html.trim().isEmpty()) {
            throw new BadReplyException(html, -1);
        }
        Matcher body = BODY.matcher(html);
        // The limit of 7 leaves commas inside the song title in the last field, so
        // "1,1,5,50,3,128,A, B" gives the title "A, B"; a page without body tags yields no fields
        // and code -3.
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            throw new BadReplyException(html, -3);
        }
        try {
            // Fields go in as title, status, current, unique, peak, max and bitrate; the title's
            // HTML entities are decoded and it is trimmed.
            return new StreamMetadata(Html.fromHtml(fields[6]).toString().trim(), number(fields[1]),
                    number(fields[0]), number(fields[4]), number(fields[2]), number(fields[3]), number(fields[5]));
        } catch (NumberFormatException e) {
            // A single numeric field that is not an integer makes the whole page unparsable.
            throw new BadReplyException(html, -3);
        }
    }

    private static int number(String field) {
        // Surrounding spaces are allowed; any other non-digit text throws NumberFormatException.
        return Integer.parseInt(field.trim());
    }
}
