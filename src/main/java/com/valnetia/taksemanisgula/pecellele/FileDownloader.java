/*
 * Downloads one URL to a file for each queued request on the service's worker thread, and reports
 * each stage through in-process local broadcasts. onHandleIntent reads the request extras and
 * calls downloadFile, which sends DOWNLOADING; its DownloadProgressListener then sends PROGRESS,
 * and onHandleIntent finishes with DOWNLOADED or CANCELLED, or ERROR comes from a failure. Cancel
 * intents are acted on in onStartCommand on the main thread by setting volatile flags that the
 * worker and the current listener read. The fields fromUri and timestamp hold the request being
 * processed so that a cancel can be matched to it. Each broadcast copies the request's extras when
 * a request intent is given, so receivers can tell which request it concerns.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String BROADCAST_DOWNLOADING =
            "com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
            "com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
            "com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
            "com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.ERROR";

    public static final String ACTION_CANCEL =
            "com.valnetia.taksemanisgula.pecellele.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI =
            "com.valnetia.taksemanisgula.pecellele.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
            "com.valnetia.taksemanisgula.pecellele.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.valnetia.taksemanisgula.pecellele.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.valnetia.taksemanisgula.pecellele.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.valnetia.taksemanisgula.pecellele.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP =
            "com.valnetia.taksemanisgula.pecellele.extra.TIMESTAMP";

    private static final String EXTRA_ACCEPT_HEADER =
            "com.valnetia.taksemanisgula.pecellele.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.valnetia.taksemanisgula.pecellele.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE =
            "com.valnetia.taksemanisgula.pecellele.extra.OVERWRITE";

    /**
     * Created in onCreate; every broadcast goes through it, so none leaves the app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced at the start of each download; onStartCommand and onDestroy set its cancelled flag
     * so the running transfer can see the request to stop.
     */
    volatile DownloadProgressListener progressListener;

    /**
     * Set by a matching cancel or by onDestroy, and read by onHandleIntent after downloadFile
     * returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * Timestamp extra of the request in progress, 0 when the extra is absent; used to ignore stale
     * cancels.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so a transfer still running on the worker thread can stop when the
        // service is torn down.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Kept in fields, not locals, so onStartCommand on the main thread can compare an incoming
        // cancel with the request in progress.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so without the extra an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // The cancel flag is checked first, so a download stopped partway reports CANCELLED
            // even when a file came back; a null file without a cancel means downloadFile already
            // sent ERROR.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        } else {
            // Reached when the source URI or the target path extra is missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Ignore cancel requests older than the download currently running
                    boolean cancel = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A null uri cancels whatever is running, whatever its timestamp; otherwise
                    // the uri must be non-empty, equal the running fromUri and pass the timestamp
                    // test. Example: the running request is stamped 1000; a cancel stamped 900 is
                    // ignored, while one stamped 1000, 1200 or 0 cancels it.
                    if (uri == null || uri.length() > 0 && uri.equals(fromUri) && cancel) {
                        cancelled = true;
                        if (progressListener != null) progressListener.cancelled = true;
                        // The worker broadcasts CANCELLED once the running download stops.
                        stopSelf();
                    }
                }
            }
        }

        // Cancel intents still go to super and are queued, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * If a file already exists at {@code toPath} and {@code overwrite} is false, that file is
     * returned without downloading it again. Returns null on failure.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            // When toPath names a directory, the file name is guessed from the URL and the file
            // goes inside that directory; a null name raises IllegalArgumentException.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }
        // Returns before any broadcast or network access, so an existing file with overwrite false
        // goes straight to DOWNLOADED.
        if (!overwrite && file.exists()) return file;

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio active for the length of the transfer.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block undoes the
                // acquire however the method exits; a failed acquire is only logged and the
                // download goes on.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);

            // The listener gets its own copy of the request intent; the field is set before the
            // connection opens, so a cancel from here on reaches this transfer.
            this.progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {

                // The Content-Type is checked only when a list of unacceptable types is given; a
                // match throws FileNotFoundException, an IOException, so it ends in the ERROR
                // broadcast below.
                if (!(unacceptableMimeTypes != null
                        && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))) {
                    HttpDownloader.saveToFile(connection, file, progressListener);
                } else {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from opening, type checking or saving is reported with its message,
            // and null is returned so onHandleIntent sends nothing further unless cancelled.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }

    /**
     * Extras are copied first and FROM_URI is set after, so the explicit value replaces any copied
     * one.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passes HttpDownloader's callbacks on as PROGRESS broadcasts for one request; its cancelled
     * flag is written from other threads, hence volatile.
     */
    final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public boolean onProgress(long downloadedBytes) {
            // Sends PROGRESS only while not cancelled, and hands the flag back to HttpDownloader
            // as the return value.
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, this.totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public int getBufferSize() {
            // Five percent of the total, but never below 2 MiB: for 100,000,000 bytes this gives
            // 5,000,000; while the total is still 0 it gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // Stored for later PROGRESS broadcasts and buffer sizing; it stays 0 until this is
            // called.
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        // Carries the total as last set on the listener, so receivers may see 0 when the size was
        // never reported.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
