/*
 * As an IntentService it queues each start intent and handles them in order on one worker thread,
 * but a CANCEL is also seen at once in onStartCommand on the main thread. That early pass records
 * the cancel time in the shared map, which the worker checks before starting and between reads, so
 * a running download can stop mid-stream. Every broadcast copies all extras of the request, so
 * receivers can tell which URI and path it concerns.
 */
package com.E.L.I.lab.dev3939.andapps051;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time, and reports through local
 * broadcasts that carry the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED, or ERROR (ERROR_MESSAGE). A CANCEL for a URI stops the requests for it
 * made before the CANCEL (by TIMESTAMP), running or queued.
 */
public class FileDownloader extends IntentService {

    /**
     * Every action and extra name starts with this prefix, so senders and receivers must build the
     * same strings, e.g. PREFIX + "extra.FROM_URI".
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps051.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /** Cancel time by URI, kept until the CANCEL request itself comes up in the queue. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, on the main thread as the intent arrives, and not in onHandleIntent,
        // because the single worker may be busy with the very download to stop. A CANCEL without
        // TIMESTAMP records 0.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction()) && null != intent.getStringExtra(PREFIX + "extra.FROM_URI"))
            cancelled.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By this turn every request sent before the CANCEL has been handled, so the entry can
            // go; later requests carry newer timestamps and would not match it anyway.
            cancelled.remove(from);
            return;
        }
        final File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Checked before the existing-file test and the connection, so a cancelled request never
        // touches the network.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        // OVERWRITE defaults to false: an existing file counts as downloaded, with no request
        // made.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            // the file is already there and may not be replaced
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            broadcast("DOWNLOADING", intent, null);
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (null != accept)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any 2xx passes (206 / 100 is 2), while 304 or 404
            // fail with a message such as "HTTP 404 " plus the URI.
            if (connection.getResponseCode() / 100 != 2) {
                broadcast("ERROR", intent, "HTTP " + connection.getResponseCode() + " " + from);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, lower-cased: "Text/HTML;
            // charset=UTF-8" becomes "text/html". The list must hold lower-case types to match.
            if (null != type && null != unacceptable && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcast("ERROR", intent, "Unacceptable content type " + type + ": " + from);
                return;
            }
            // -1 when the server sends no length; receivers then get TOTAL_BYTES -1.
            final long total = connection.getContentLength();
            long size = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgress = 0;
            // The file is opened, and an existing one truncated, only after the status and type
            // checks have passed; both streams close when the block ends.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checking between reads lets a CANCEL take effect within one 8192-byte chunk.
                    if (isCancelled(intent)) {
                        // Closed before deleting so no open stream is left on the removed file;
                        // the resource block closes it again, which has no effect.
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    size += count;
                    // At most one PROGRESS per 500 ms, however small the chunks.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        // Built here and not through broadcast so the byte counts can be added.
                        Intent progress = new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS").putExtras(intent);
                        progress.addCategory(Intent.CATEGORY_DEFAULT);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", size);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Reached only after both streams have closed, so the file is complete when DOWNLOADED
            // is sent.
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            file.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            if (null != connection)
                connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long time = cancelled.get(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        // A cancel covers requests stamped at or before it: with a cancel at 1000, requests at 900
        // and 1000 stop, while one at 1100 goes on. A request without TIMESTAMP counts as 0.
        return null != time && time >= intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
    }

    private void broadcast(String event, Intent request, String message) {
        // Receivers filter on PREFIX + "FileDownloader.broadcast." + the event name, and their
        // IntentFilter must include CATEGORY_DEFAULT, since a filter matches only if it holds
        // every category the intent carries.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != message)
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
