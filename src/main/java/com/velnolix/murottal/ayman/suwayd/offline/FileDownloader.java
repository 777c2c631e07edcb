/*
 * Runs queued download requests one at a time on the IntentService worker thread, while cancels
 * are recorded on the main thread. The two sides share cancelTimes under its lock, plus the
 * volatile runningUri, runningCancelled and runningConnection fields. onHandleIntent marks a URI
 * as running, download checks runningCancelled between steps, and a cancel sets that flag and
 * disconnects the open connection. Every result broadcast copies all of the request's extras, so
 * receivers can match results to requests by their own extras.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH with an HTTP(S) GET, one request at a time, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras. The file is written beside its target and renamed when complete, so TO_PATH only ever
 * holds a whole download. ACTION_CANCEL is handled on the main thread: it stops the running
 * download of its URI and drops queued requests for it made before the cancel.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.ERROR";

    /**
     * Optional request extras: the value for the Accept header, and media types that make the
     * download fail.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.sampledev.murottal.ayman.suwayd.offline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sampledev.murottal.ayman.suwayd.offline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Sent with PROGRESS; TOTAL_BYTES is -1 when the server gave no length, until the final
     * progress.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.sampledev.murottal.ayman.suwayd.offline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.sampledev.murottal.ayman.suwayd.offline.extra.TOTAL_BYTES";
    /**
     * Time in ms of a request or a cancel; a request is dropped when its stamp is not later than
     * the latest cancel for its URI.
     */
    public static final String EXTRA_TIMESTAMP = "com.sampledev.murottal.ayman.suwayd.offline.extra.TIMESTAMP";

    /**
     * These timeouts bound each connect and each blocking read, so a stalled server ends in ERROR
     * and does not hang the worker.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * At most one PROGRESS per 500 ms of elapsed time; the first chunk always reports, since
     * lastProgress starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * URI to the time of its latest cancel; requests stamped earlier are dropped.
     */
    private final Map<String, Long> cancelTimes = new HashMap<>();
    /**
     * Set by the worker while it handles a URI; read by cancels on the main thread.
     */
    private volatile String runningUri;
    /**
     * Set by a matching cancel, or at the start when the request is stale; the worker polls it
     * between steps.
     */
    private volatile boolean runningCancelled;
    /**
     * The open connection, kept so that a cancel can disconnect it from the main thread.
     */
    private volatile HttpURLConnection runningConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent waits in the queue, so a cancel takes effect
        // even while a download is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            HttpURLConnection connection = null;
            synchronized (cancelTimes) {
                if (uri != null) {
                    // Without a timestamp the cancel uses the current time; example: a cancel at
                    // 1000 drops a queued request stamped 990 but not one stamped 1010.
                    cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                    // Only a running download of this URI is interrupted here; queued ones are
                    // dropped later by the timestamp check.
                    if (uri.equals(runningUri)) {
                        runningCancelled = true;
                        // Taken under the lock but disconnected outside it, so the disconnect
                        // never holds the lock.
                        connection = runningConnection;
                    }
                }
            }
            // Breaks a blocked connect or read; the worker then answers CANCELLED.
            if (connection != null)
                connection.disconnect();
        }
        // The cancel is queued too (and skipped there), so the service stops once idle.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A missing source or target fails at once with ERROR, with no network or file work.
        if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcast(BROADCAST_ERROR, intent, "No source or target given");
            return;
        }
        // Under the lock a cancel either finds this URI running or is seen here.
        synchronized (cancelTimes) {
            Long cancelTime = cancelTimes.get(fromUri);
            // A request with no timestamp counts as 0, so any recorded cancel for its URI drops
            // it; example: a cancel at 5000 drops requests stamped 4000 or 5000, but not 6000.
            runningCancelled = cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
            runningUri = fromUri;
        }
        // A stale request is answered CANCELLED without touching the network or any files.
        if (runningCancelled) {
            runningUri = null;
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        try {
            download(intent, fromUri, new File(toPath));
        } finally {
            // Cleared however download ends, so a later cancel for this URI does not disconnect a
            // finished connection.
            runningUri = null;
            runningConnection = null;
        }
    }

    private void download(Intent request, String fromUri, File target) {
        // Without OVERWRITE, an existing target answers DOWNLOADED and no request is made.
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.isFile()) {
            // Only complete downloads are renamed to the target: it is already here.
            broadcast(BROADCAST_DOWNLOADED, request, null);
            return;
        }
        // Data goes to a .part file first; example: /x/a.mp3 is written as /x/a.mp3.part and
        // renamed at the end.
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            File folder = target.getParentFile();
            // A missing parent folder is created, and a failure to create it ends in ERROR.
            if (folder != null && !folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Unable to create " + folder);
            broadcast(BROADCAST_DOWNLOADING, request, null);

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Published before connecting, so from here on a cancel can disconnect it.
            runningConnection = connection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            // A cancel that came before runningConnection was set had nothing to disconnect; this
            // check catches it before getResponseCode sends the request.
            if (runningCancelled)
                throw new CancelledException();

            int code = connection.getResponseCode();
            // Only 2xx goes on; redirects are followed above, so a 3xx here is one that was not
            // followed.
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            // Only the media type is compared; example: "Audio/MPEG; charset=x" matches an entry
            // "audio/mpeg".
            if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);

            // -1 when the server sends no length or the length does not fit an int; the size is
            // then not checked at the end.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the copy within one 16 KB buffer.
                    if (runningCancelled)
                        throw new CancelledException();
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(request, done, total);
                    }
                }
            } finally {
                // Both streams close before the size check and the rename, on failure as well.
                out.close();
                in.close();
            }
            if (runningCancelled)
                throw new CancelledException();
            // Example: a stated length of 1000 with 900 bytes read fails; with a length of -1, any
            // count passes.
            if (total >= 0 && done != total)
                throw new IOException("Incomplete download (" + done + " of " + total + " bytes): " + fromUri);
            // The final progress is always sent, with the total set to the bytes read when the
            // length was unknown.
            broadcastProgress(request, done, total >= 0 ? total : done);
            // The old target is deleted first because File.renameTo may not replace an existing
            // file on every platform.
            if (target.exists() && !target.delete())
                throw new IOException("Unable to replace " + target);
            if (!partial.renameTo(target))
                throw new IOException("Unable to write " + target);
            broadcast(BROADCAST_DOWNLOADED, request, null);
        } catch (CancelledException e) {
            // The part file is removed on a cancel and on every failure, so no partial download is
            // left behind.
            partial.delete();
            broadcast(BROADCAST_CANCELLED, request, null);
        } catch (IOException | RuntimeException e) {
            partial.delete();
            // A disconnect from the cancel shows up here as an I/O failure.
            if (runningCancelled)
                broadcast(BROADCAST_CANCELLED, request, null);
            else
                broadcast(BROADCAST_ERROR, request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Disconnecting here also covers the cancel paths; onHandleIntent clears
            // runningConnection after this returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Compares the media type without its parameters, ignoring case.
     */
    static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        // A missing content type or a missing list refuses nothing.
        if (contentType == null || unacceptable == null)
            return false;
        // split keeps the whole string when there is no ';'; example: "text/html; charset=utf-8"
        // becomes "text/html".
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String item : unacceptable) {
            if (item != null && type.equals(item.trim().toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = result(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = result(action, request);
        // Only ERROR results carry a message; the other broadcasts pass null.
        if (errorMessage != null)
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Copies every request extra, the URI, the path and any of the caller's own, into the result,
     * and callers then add their own fields.
     */
    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null)
            intent.putExtras(extras);
        return intent;
    }

    /**
     * As an IOException it leaves the stream code like any I/O failure, yet it is caught first so
     * the answer is CANCELLED.
     */
    private static final class CancelledException extends IOException {
    }
}
