/*
 * Deletes nothing and stores nothing but the download target: onStartCommand records cancels on
 * the main thread in the shared cancelTimes map, while onHandleIntent runs queued requests one by
 * one on the worker thread. A request is checked against that map before connecting and after each
 * chunk read, then connected, rejected on a non-2xx code or listed MIME type, and streamed to
 * TO_PATH with throttled progress. Each request ends in exactly one CANCELLED, DOWNLOADED or ERROR
 * broadcast unless an unchecked exception escapes.
 */
package com.valvotia.blackpinksong;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step as a
 * local broadcast that carries the request's extras through (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class FileDownloader extends IntentService {

    /**
     * Time of the latest CANCEL for each URL. A download whose TIMESTAMP is not later than it is
     * cancelled, so a cancel never reaches a download asked for after it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Least time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set in onCreate, which runs before any onHandleIntent, so the worker always finds it.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A cancel is acted on here, before the intent reaches the worker queue, so it can stop a
        // download already running there. It is still passed to super, queued, and ignored in
        // onHandleIntent.
        if (intent != null && "com.example.blackpinksong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.example.blackpinksong.extra.FROM_URI");
            if (fromUri != null) {
                // Without TIMESTAMP the cancel time is now, so every download of that URL asked
                // for until now is cancelled; with a download stamped 1000 and a cancel stamped
                // 1500, 1500 >= 1000 cancels it, while one stamped 2000 still runs.
                cancelTimes.put(fromUri, intent.getLongExtra("com.example.blackpinksong.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null || "com.example.blackpinksong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.blackpinksong.extra.FROM_URI");
        // A request without TIMESTAMP reads 0, so any recorded cancel for its URL stops it.
        long timestamp = intent.getLongExtra("com.example.blackpinksong.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            // Cancelled while still queued
            cancelTimes.remove(fromUri);
            broadcaster.sendBroadcast(reply(intent, "com.example.blackpinksong.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        File file = new File(intent.getStringExtra("com.example.blackpinksong.extra.TO_PATH"));
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.blackpinksong.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                // The return still runs the finally block, which disconnects.
                broadcastError(intent, getString(R.string.download_error_http, code));
                return;
            }
            // The type without parameters such as "; charset=utf-8"
            String contentType = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing type becomes "" and
            // is still checked against the list.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.example.blackpinksong.extra.UNACCEPTABLE_MIME_TYPES");
            // Matching is exact, so list entries must be lowercase to match.
            if (badMimeTypes != null && badMimeTypes.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_error_mime_type, mimeType));
                return;
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLength();
            broadcaster.sendBroadcast(reply(intent, "com.example.blackpinksong.FileDownloader.broadcast.DOWNLOADING"));

            long progressBytes = 0;
            // Zero makes the first chunk always send PROGRESS.
            long lastProgressTime = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel recorded on the main thread stops a
                    // running download within one read.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Example: after a report at 1000 ms, chunks at 1100 and 1300 ms send nothing
                    // and a report respectively.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcaster.sendBroadcast(reply(intent, "com.example.blackpinksong.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.example.blackpinksong.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.example.blackpinksong.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            if (cancelled) {
                // Runs after try-with-resources has closed the file, so the partial file can be
                // deleted.
                cancelTimes.remove(fromUri);
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                broadcaster.sendBroadcast(reply(intent, "com.example.blackpinksong.FileDownloader.broadcast.CANCELLED"));
            } else {
                broadcaster.sendBroadcast(reply(intent, "com.example.blackpinksong.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // Write failures land here too, and the partial file is removed first; a null
            // exception message becomes the text "null".
            broadcastError(intent, getString(R.string.download_error, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(@Nullable String fromUri, long timestamp) {
        // A null URL is never cancelled; equal times count as cancelled.
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * A broadcast of the given action with all of the request's extras.
     */
    @NonNull
    private static Intent reply(@NonNull Intent request, @NonNull String action) {
        // An IntentFilter matches only if it lists every category of the intent, so receivers need
        // CATEGORY_DEFAULT in their filters.
        return new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void broadcastError(@NonNull Intent request, @NonNull String message) {
        broadcaster.sendBroadcast(reply(request, "com.example.blackpinksong.FileDownloader.broadcast.ERROR")
                .putExtra("com.example.blackpinksong.extra.ERROR_MESSAGE", message));
    }
}
