package com.torvevio.chebakil;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the file at FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.torvevio.chebakil.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.torvevio.chebakil.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.torvevio.chebakil.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";

    /**
     * URLs whose download was cancelled, on the main thread, before or while it ran.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, not in the queue, so a cancel reaches a
        // download that is already running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                this.cancelled.add(url);
            }
        }
        // The cancel is still queued like any other start; onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return; // Cancelling is handled in onStartCommand()
        }

        String url = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // A cancel sent while the request waited stops it here, before any connection is
            // opened. A cancel stays in the set until a download of that URL takes it.
            if (this.cancelled.remove(url)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code outside 200–299 is an ERROR and nothing is written.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Parameters after ';' are dropped, so "text/html; charset=utf-8" is checked as
            // "text/html"; a missing Content-Type becomes the text "null".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the lookup is lower-cased, so the list must hold lower-case types.
            if ((unacceptable != null) && unacceptable.contains(mimeType.toLowerCase())) {
                broadcastError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }

            broadcast(intent, "DOWNLOADING");
            // -1 when the server sends no length; passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked once per chunk, so a cancel takes effect only after the next read
                    // returns.
                    if (this.cancelled.remove(url)) {
                        // Closed before the delete so the partial file is not still open.
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // A copy, so the progress extras never reach the DOWNLOADED broadcast. One
                    // PROGRESS per chunk: 200,000 bytes in 64 KiB reads make at least four.
                    broadcast(new Intent(intent).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total), "PROGRESS");
                }
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // No partly written file is left behind.
            file.delete();
            broadcastError(intent, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every path, the early returns included.
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast that carries the request's own extras.
     */
    private void broadcast(Intent request, String name) {
        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + name, request);
    }

    private void broadcastError(Intent request, String message) {
        // A copy, so the request keeps no ERROR_MESSAGE.
        broadcast(new Intent(request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message), "ERROR");
    }
}
