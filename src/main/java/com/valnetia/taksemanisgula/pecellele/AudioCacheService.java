/*
 * Keeps one in-memory audio cache map per cache filename and hands the slow work (loading, saving,
 * downloading and recording downloads for other cache files) to separate services through intents.
 * Results come back as local broadcasts to four inner receivers, which update the active map and
 * rebroadcast them under this service's own ACTION_ constants. Downloads started by queueDownload
 * raise activeDownloads and hold the service in the foreground. Each terminal download broadcast
 * lowers the count, and at zero the service saves the active map if isDirty and leaves the
 * foreground. Maps reach the loader and saver only through the static cacheMaps table, keyed by
 * the filename carried in each intent. onCreate must run before any broadcast helper, because it
 * sets localBroadcastManager and registers the receivers.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that manages the in-memory audio cache map, coordinates
 * file loading, saving and downloading via {@link AudioCacheLoader},
 * {@link AudioCacheSaver} and {@link FileDownloader}, and broadcasts cache
 * status changes.
 *
 * <p>The service is bound via {@link LocalBinder}.  Communication with other
 * components uses {@link LocalBroadcastManager} local broadcasts registered in
 * {@link #onCreate()} and unregistered in {@link #onDestroy()}.</p>
 *
 * <p>Each cache filename maps to its own {@link AudioCacheMap} instance.
 * Another cache file can be merged into the current map via
 * {@link #requestMerge(String)}.</p>
 *
 * @see AudioCacheMap
 * @see AudioCacheLoader
 * @see AudioCacheSaver
 * @see FileDownloader
 * @see AudioCacheUpdater
 */
public class AudioCacheService extends Service implements CacheController {

    // ==================================================================
    // Fields
    // ==================================================================

    private Listener listener;

    /**
     * Null until onCreate assigns it; every broadcast helper and the status listener send through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while its receiver is registered: onCreate registers it
     * only when the field is null, and onDestroy unregisters it and nulls the field, so no
     * receiver is registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Hash-map of cache filenames to their AudioCacheMap instances.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Track if the currently loaded cache map is modified/dirty
    private long lastStatusChangeTime;      // the most recent time when an item's status changed
    /**
     * Both timestamps start at 0, so a fresh instance is not dirty until the first status change;
     * only a SAVED result for savingFilename moves this one forward.
     */
    private long lastSaveTime;              // the most recent time the cache was saved

    /**
     * Starts as "" rather than null so equals comparisons work; setCurrentFile treats an empty
     * value as "no file chosen yet" and then merges instead of saving.
     */
    private String currentFilename = "";    // currently active cache filename
    /**
     * Guards loadFile against starting a second load of the same file, and lets the loader
     * receiver accept CANCELLED and ERROR results only for the file it is waiting on.
     */
    private String loadingFilename;         // cache filename being loaded
    /**
     * Set by startSaving and cleared by each saver result, so a second save of the same file is
     * refused until the first one reports back.
     */
    private String savingFilename;          // cache filename being saved
    /**
     * Consumed when a save finishes, is cancelled or fails: the saver receiver then loads it and
     * resets it to "", and loadFile also clears it when it starts that same file.
     */
    private String queuedFilename = "";     // cache filename queued for loading afterwards (if saving)

    // Pending downloads tracking and notifications
    private Set<String> pendingUrls;        // set of pending download URLs
    /**
     * Raised once per started download by showForegroundNotification and lowered by each terminal
     * broadcast for a counted download; it is clamped at 0 so extra decrements cannot drive it
     * negative.
     */
    private int activeDownloads;            // count of active foreground downloads
    /**
     * Assigned in onCreate and used by the PROGRESS branch to replace the foreground notification
     * in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so progress updates edit one shared builder; each caller sets
     * its own content text before building.
     */
    private NotificationCompat.Builder notificationBuilder;

    // ==================================================================
    // Static helpers
    // ==================================================================

    static int getDefaultCacheSize()  {
        // Passed as the first constructor argument to every AudioCacheMap this service creates,
        // both in the field initializer and in switchCache and onCreate.
        return 1024;
    }

    // ==================================================================
    // Cache map lookup
    // ==================================================================

    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Null or empty filenames are ignored, so the table never holds an entry under an empty
        // key.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Created lazily on first put; ConcurrentHashMap rejects null values, which is why a null
        // map is turned into a removal below instead of being stored.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                // A put replaces any map already registered under the same filename, so the last
                // caller to publish a filename owns that entry.
                cacheMaps.put(filename, map);
            } else {
                // Passing a null map unregisters the filename, after which getCacheMap returns
                // null for it.
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null both for an empty name and when nothing has been published yet, so callers such
     * as switchCache treat both as "no map, create and load one".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /** Mark a cache file as not found so merges are skipped silently. */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // The preference file name and the "notfound_" key prefix must match those that
        // requestMerge reads, or merges of missing files would be retried.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // apply writes asynchronously; no method in this class removes the flag, so once
                // set, requestMerge skips that filename for good.
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    // ==================================================================
    // State-change listener
    // ==================================================================

    private CacheController.Listener statusListener = new CacheController.Listener() {
        // Stamps lastStatusChangeTime, which makes isDirty true until a later SAVED result, then
        // broadcasts the status as its enum name with the item URL under EXTRA_FILE, and finally
        // forwards to listener when one is set.
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            // Example: a save completing at 900 followed by a change at 1000 gives 1000 > 900, so
            // the next saveIfChanged will start a save.
            AudioCacheService.this.lastStatusChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, url);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    // ==================================================================
    // Delete callback
    // ==================================================================

    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
        // Called by AudioCacheMap when one of its deletes finishes; success becomes
        // ACTION_DELETED, failure becomes ACTION_ERROR carrying a localized message that includes
        // the path.
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in declaration order, so deleteCallback above is already set
     * when this map is built; statusListener is attached only later, in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback); // active audio file cache

    // ==================================================================
    // Foreground notification helper
    // ==================================================================

    private void showForegroundNotification(Notification notification) {
        // Each call counts one download that must be matched by one decrement in a receiver;
        // reusing the same notification id replaces the existing foreground notification rather
        // than adding a second one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // ==================================================================
    // Cache map switching
    // ==================================================================

    /**
     * Switch to the cache map for the given filename.
     * Creates a new AudioCacheMap if needed, loads the file,
     * and optionally merges the current cache's entries.
     */
    private void switchCache(String newFilename, boolean merge) {
        // A map registered under the new name is reused, which is the case after the loader has
        // published it or after a previous switch away from that file.
        AudioCacheMap newCache = getCacheMap(newFilename);

        // No registered map: start from an empty map, publish it under the new name and ask the
        // loader to fill it; the merge flag has no effect in this branch, so the old entries stay
        // with the old map.
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            putCacheMap(newFilename, cacheMap);
            loadFile(newFilename);
        } else {
            // Rewire callbacks so status changes and deletes in the reused map reach this
            // instance.
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // Folds the entries of the map being left into the new map, and skips this when both
            // names refer to the same object, which would merge a map into itself.
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set in both branches, after any load request, so the loader receiver will accept the
        // LOADED result for this name.
        currentFilename = newFilename;
    }

    // ==================================================================
    // Save and load
    // ==================================================================

    private void saveCacheFile(String filename) {
        // Saves unconditionally, unlike saveIfChanged; startSaving still refuses an empty name or
        // a save already running for this file.
        startSaving(filename, cacheMap);
    }

    /** Save cache to file if it has changed since the last save. */
    private void saveIfChanged() {
        // Used whenever the download count drops to zero and in onDestroy, so a map with no
        // changes since its last save is not written again.
        if (isDirty()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /** Load the cache file for the given filename via AudioCacheLoader service. */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // A load already running for this name is not restarted; the loader receiver clears
        // loadingFilename when LOADED, CANCELLED or a matching error arrives.
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME", filename);

        // Recorded before the loader is started so a result broadcast cannot arrive before the
        // name it must match.
        loadingFilename = filename;
        startService(intent);

        // A queued request for this same file is satisfied by the load just started, so it is
        // dropped to avoid loading twice.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /** Start saving the cache map to file via AudioCacheSaver service. */
    private void startSaving(String filename, AudioCacheMap map) {
        // Refuses an empty name, a null map and a save already in progress for the same file; a
        // save of a different file replaces savingFilename, so only the newer save's result is
        // then accepted.
        if (filename != null && filename.length() > 0 && map != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is published in the static table
            // under that name before the saver is started.
            AudioCacheService.putCacheMap(filename, map);
            intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME", filename);
            savingFilename = filename;
            // On API 26 and later, a service started this way must call startForeground shortly
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /** Check if the cache has been modified since the last save. */
    private boolean isDirty() {
        // Example: change at 1500 and last save at 1200 means dirty; with both still 0, as on a
        // new instance, it is not.
        return lastStatusChangeTime > lastSaveTime;
    }

    /** Request merging another cache file into the current map. */
    public final void requestMerge(String filename) {
        // An empty name is ignored before the preferences are read.
        if (filename.length() <= 0) {
            return;
        }

        // Skip files known not to exist
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences pref = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                // Reads the flag that markNotFound writes after a merge or a FILE_NOT_FOUND
                // result, so a file already merged and deleted is not requested again.
                notFound = pref.getBoolean(
                        "notfound_" + filename, false);
            }
        }
        if (notFound) {
            return;
        }

        // The active file is never merged into itself. The loader is started with
        // MERGE_AND_DELETE, so its results take the merge branches of the loader receiver, and
        // loadingFilename is left untouched, so this does not block a normal load.
        if (!filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME", filename);
            intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // ==================================================================
    // Broadcast helpers
    // ==================================================================

    final void broadcastDownloaded(String key, String path) {
        // Reports a finished download with its source key and local path; used for both the
        // downloader's and the updater's results.
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed file for both delete paths: the map's DeleteCallback and deleteCachedFile.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message; used when the downloader gives no
     * text and for saver or loader failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one key, carrying a readable message in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only by queueDownload, when a file marked cached still exists on disk and so no
     * download is started.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load has been switched in and after a successful merge; in the merge
     * case it names the merged file, not currentFilename.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations, so receivers tell them apart only by the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // ==================================================================
    // Notification
    // ==================================================================

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once; the channel id must match the channel created in onCreate on API 26 and
        // later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // ==================================================================
    // Pending downloads
    // ==================================================================

    private void addPendingUrl(String url) {
        // Created lazily; receivers set it back to null when it empties, so a null set means
        // nothing is pending.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Safe for a null key or set, so queueDownload can call it before validating its key.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null
                && pendingUrls.contains(key);
    }

    // ==================================================================
    // Broadcast receiver — FileDownloader
    // ==================================================================

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache file a download was queued for; queueDownload fills it with the
            // currentFilename in effect at that moment.
            String filename = intent.getStringExtra(
                    "com.valnetia.taksemanisgula.pecellele.extra.AUDIO_CACHE_FILENAME");
            // True only for downloads queued while the same file was active; the branches below
            // otherwise act only on keys the active map already tracks.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            // DOWNLOADING
            if ("com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Accepted for the active file or for a key the active map tracks; the key joins
                // pendingUrls, where a URL already added by queueDownload is not duplicated.
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0
                        && (isCurrent || cacheMap.contains(fromUrl))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUrl);

                    // Relayed under this service's own action with the same source and target, so
                    // listeners need only this service's constants.
                    Intent outIntent = new Intent();
                    outIntent.setAction(ACTION_DOWNLOADING);
                    outIntent.addCategory("android.intent.category.DEFAULT");
                    outIntent.putExtra(EXTRA_FROM_URI, fromUrl);
                    outIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(outIntent);
                }
            }

            // DOWNLOADED
            if ("com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // An empty or missing URL is ignored entirely, including the hand-off to the
                // updater below.
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.contains(url)) {
                        String dlPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged as cached before its status is set, so later calls
                        // such as hasCachedFile and queueDownload treat it as present.
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // Handle autoplay callback
                        if (intent.getBooleanExtra(
                                "com.valnetia.taksemanisgula.pecellele.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra(
                                    "com.valnetia.taksemanisgula.pecellele.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try { autoplay.send(); } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // Decrement foreground service counter
                        // activeDownloads is lowered only for downloads this instance counted:
                        // ones for the active file, or ones still in pendingUrls.
                        if (isCurrent || isPending(url)) {
                            // Removing the last pending URL drops the set back to null, the state
                            // that isPending treats as empty.
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            broadcastDownloaded(url, dlPath);
                            activeDownloads--;
                            // Example: two downloads started give a count of 2; the first result
                            // lowers it to 1 and the service stays in the foreground; the second
                            // gives 0, starts a save if dirty and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            // A download this instance did not count is still reported, but the
                            // counter and the foreground state are left alone.
                            broadcastDownloaded(url, dlPath);
                        }
                    }

                    // Record the download in the cache file it belongs to
                    if (!isCurrent) {
                        String dlPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty()
                                && url != null && !url.isEmpty()
                                && dlPath != null && !dlPath.isEmpty()) {
                            Intent postDownloadIntent = new Intent(
                                    "com.valnetia.taksemanisgula.pecellele.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the incoming broadcast are copied, including the
                                // autoplay flag and PendingIntent, then filename, key and path are
                                // set explicitly under the updater's extra names.
                                postDownloadIntent.putExtras(intent.getExtras());
                            }
                            postDownloadIntent.putExtra(
                                    "com.valnetia.taksemanisgula.pecellele.extra.AUDIO_CACHE_FILENAME", filename);
                            postDownloadIntent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.KEY", url);
                            postDownloadIntent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.PATH", dlPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, postDownloadIntent);
                        }
                    }
                }
                // Each action returns after its branch, so one broadcast is never handled by two
                // branches.
                return;
            }

            // PROGRESS
            if ("com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress is shown only for downloads of the active file or keys it tracks;
                // nothing else in the service's state changes here.
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0
                        && (isCurrent || cacheMap.contains(url))) {
                    long progress = intent.getLongExtra(
                            "com.valnetia.taksemanisgula.pecellele.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra(
                            "com.valnetia.taksemanisgula.pecellele.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The label is the last path segment, looking for '/' first and for '\\' only
                    // when there is none. Example: "/data/files/a.mp3" gives "a.mp3", and a path
                    // without a separator is used whole.
                    String label = "";
                    if (path != null) {
                        int last = path.lastIndexOf('/');
                        if (last < 0) {
                            last = path.lastIndexOf('\\');
                        }
                        label = (last >= 0) ? path.substring(last + 1) : path;
                    }

                    // Update foreground notification
                    Notification notif = getNotificationBuilder()
                            .setContentText(label)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Both byte counts are cast to int when the builder is updated, so values
                    // above 2,147,483,647 wrap; notifying under the startForeground id replaces
                    // the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notif);
                }
                return;
            }

            // CANCELLED
            if ("com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancellation updates the item status and, for a counted download, releases its
                // slot exactly as a completed download would, but no download broadcast is sent.
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0
                        && (isCurrent || cacheMap.contains(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // ERROR
            if ("com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.ERROR".equals(action)) {
                // The error is rebroadcast with the downloader's message when it has one,
                // otherwise as a generic error, before the download's slot is released.
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0
                        && (isCurrent || cacheMap.contains(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(url, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    // ==================================================================
    // Broadcast receiver — AudioCacheSaver
    // ==================================================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only results naming savingFilename are acted on; results for an older save that was
         * replaced are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.valnetia.taksemanisgula.pecellele.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken on arrival of the result. Example: save started at
                    // 1000, change at 1050, SAVED at 1100 gives lastSaveTime 1100 > 1050, so
                    // isDirty is false.
                    lastSaveTime = System.currentTimeMillis();
                    Intent outIntent = new Intent();
                    outIntent.setAction(ACTION_SAVED);
                    outIntent.addCategory("android.intent.category.DEFAULT");
                    outIntent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(outIntent);
                    // Cleared so that startSaving accepts another save of the same file.
                    savingFilename = "";

                    // Start queued load if any
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // A load held back while saving starts only now, so it reads the file
                        // after this save has finished.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            // Cancellation leaves lastSaveTime unchanged, so the map still counts as dirty and a
            // later saveIfChanged tries again.
            if ("com.valnetia.taksemanisgula.pecellele.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            // Same clean-up as a cancellation, but reported as a generic error.
            if ("com.valnetia.taksemanisgula.pecellele.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    // ==================================================================
    // Broadcast receiver — AudioCacheLoader
    // ==================================================================

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            // A result with an empty name is ignored in both modes.
            if ("com.valnetia.taksemanisgula.pecellele.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // --- Merge mode: merge the loaded cache map into the current one ---
                    if (intent.getBooleanExtra(
                            "com.valnetia.taksemanisgula.pecellele.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            // The loader publishes its result through the static table; if no map
                            // is registered under this name, nothing is merged and no broadcast is
                            // sent.
                            AudioCacheMap targetCache = AudioCacheService.getCacheMap(filename);

                            if (targetCache != null) {
                                if (targetCache != null) {
                                    // The loaded map gets this service's callbacks, absorbs the
                                    // current entries, becomes active and is re-registered under
                                    // currentFilename, so the active name now points at this
                                    // object.
                                    targetCache.deleteCallback = deleteCallback;
                                    targetCache.statusListener = statusListener;
                                    if (targetCache != cacheMap && cacheMap != null) {
                                        targetCache.merge(cacheMap);
                                    }
                                    cacheMap = targetCache;
                                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                }
                                // Delete the merged cache file
                                File tempFile = getFileStreamPath(filename);
                                // The merged file is resolved in the app's files directory and
                                // deleted asynchronously, and the delete result is ignored.
                                String tempPath = tempFile.getAbsolutePath();
                                if (tempFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {}
                                    });
                                    deleteTask.execute(tempPath);
                                }
                                // Marked so requestMerge never asks for this file again, and its
                                // table entry is removed because the map now lives on under the
                                // active name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0
                                        && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // Only a real merge stamps the change time, which makes the next
                        // saveIfChanged write the combined map, and announces LOADED.
                        if (merged) {
                            lastStatusChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // --- Normal mode: switch to the loaded cache map ---
                        if (filename.equals(currentFilename)) {
                            // With merge set, switchCache folds the entries currently in memory
                            // into the map registered for this file and makes that map active.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Stamped so the merged result is considered unsaved.
                            lastStatusChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last so that loadFile accepts a new load of this file from
                            // now on.
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            // Only the load being waited on can be cancelled; a stale cancellation is ignored.
            if ("com.valnetia.taksemanisgula.pecellele.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            // For a merge request, a missing file is just flagged so it is not requested again,
            // with no error broadcast; a normal load reports an error and frees loadingFilename.
            if ("com.valnetia.taksemanisgula.pecellele.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME");
                if (intent.getBooleanExtra(
                        "com.valnetia.taksemanisgula.pecellele.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }

            // Errors during a merge are dropped without a broadcast; a normal load's error is
            // reported only when it matches the load being waited on.
            if ("com.valnetia.taksemanisgula.pecellele.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME");
                if (!intent.getBooleanExtra(
                        "com.valnetia.taksemanisgula.pecellele.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    // ==================================================================
    // Broadcast receiver — AudioCacheUpdater
    // ==================================================================

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Receives the outcome of the SET_DOWNLOADED hand-off made for downloads that belong to
         * another cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valnetia.taksemanisgula.pecellele.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Without a key nothing can be matched or reported, so the broadcast is ignored.
                String url = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.PATH");

                // Handle autoplay callback
                if (intent.getBooleanExtra("com.valnetia.taksemanisgula.pecellele.extra.AUTOPLAY", false)) {
                    PendingIntent autoplay = intent.getParcelableExtra(
                            "com.valnetia.taksemanisgula.pecellele.extra.AUTOPLAY_INTENT");
                    if (autoplay != null) {
                        try { autoplay.send(); } catch (PendingIntent.CanceledException ignored) {}
                    }
                }

                // A download for another file whose key the active map does not track skips the
                // counting block in FileDownloaderReceiver, so its pending entry is cleared and
                // its slot released here.
                if (isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(url, path);
                }
                return;
            }

            // A cancelled or failed update releases a counted slot without broadcasting anything.
            if ("com.valnetia.taksemanisgula.pecellele.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Same release as the CANCELLED branch, again without any broadcast.
            if ("com.valnetia.taksemanisgula.pecellele.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // ==================================================================
    // Exported broadcast helpers
    // ==================================================================

    public static final String ACTION_STATUS_CHANGE =
            "com.valnetia.taksemanisgula.pecellele.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Carries CacheItem.Status.name(), so a receiver can recover the value with Status.valueOf.
     */
    public static final String EXTRA_STATUS = "com.valnetia.taksemanisgula.pecellele.extra.STATUS";
    /**
     * Holds the item URL in status and error broadcasts, and an empty string in broadcastError.
     */
    public static final String EXTRA_FILE = "com.valnetia.taksemanisgula.pecellele.extra.FILE";

    public static final String ACTION_ALREADY_IN_CACHE =
            "com.valnetia.taksemanisgula.pecellele.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Source URL, also used as the cache key; the same extra name is used both for downloader
     * intents and for outgoing broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.valnetia.taksemanisgula.pecellele.extra.FROM_URI";
    /**
     * Local file path of a download or delete, as given by the map's getFilePath.
     */
    public static final String EXTRA_TO_PATH = "com.valnetia.taksemanisgula.pecellele.extra.TO_PATH";

    public static final String ACTION_DELETED =
            "com.valnetia.taksemanisgula.pecellele.AudioCache.broadcast.DELETED";

    public static final String ACTION_DOWNLOADED =
            "com.valnetia.taksemanisgula.pecellele.AudioCache.broadcast.DOWNLOADED";

    public static final String ACTION_DOWNLOADING =
            "com.valnetia.taksemanisgula.pecellele.AudioCache.broadcast.DOWNLOADING";

    public static final String ACTION_ERROR =
            "com.valnetia.taksemanisgula.pecellele.AudioCache.broadcast.ERROR";
    /**
     * Filled only by broadcastErrorMessage; generic errors leave it out.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.valnetia.taksemanisgula.pecellele.extra.ERROR_MESSAGE";

    public static final String ACTION_SAVED =
            "com.valnetia.taksemanisgula.pecellele.AudioCache.broadcast.SAVED";

    public static final String ACTION_LOADED =
            "com.valnetia.taksemanisgula.pecellele.AudioCache.broadcast.LOADED";

    /**
     * Used for both saver and loader cancellations; the FILENAME extra names the file involved.
     */
    public static final String ACTION_CANCELLED =
            "com.valnetia.taksemanisgula.pecellele.AudioCache.broadcast.CANCELLED";

    // ==================================================================
    // Service lifecycle
    // ==================================================================

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channel for APIs 26+
        notificationManager = (NotificationManager)
                getSystemService("notification");
        // Notification channels exist only on API 26 and later; the id "audio_cache" must match
        // the builder's channel id, and low importance with lights, vibration and badge off keeps
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create the in-memory cache map for the current cache file
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer normally supplies a map; it is replaced only when null or the
            // shared EMPTY instance.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // This is where the initial map gets the listener, so its status changes are stamped and
        // broadcast from now on.
        cacheMap.statusListener = statusListener;

        // --- Register FileDownloader receiver ---
        if (downloaderReceiver == null) {
            // One filter covers all five downloader actions handled by FileDownloaderReceiver,
            // restricted to the DEFAULT category.
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valnetia.taksemanisgula.pecellele.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        downloaderFilter);
            }
        }

        // --- Register AudioCacheSaver receiver ---
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.valnetia.taksemanisgula.pecellele.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.valnetia.taksemanisgula.pecellele.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.valnetia.taksemanisgula.pecellele.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset on registration so startSaving accepts any filename and no stale save
                // result is matched.
                savingFilename = "";
            }
        }

        // --- Register AudioCacheLoader receiver ---
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.valnetia.taksemanisgula.pecellele.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction(
                    "com.valnetia.taksemanisgula.pecellele.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.valnetia.taksemanisgula.pecellele.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.valnetia.taksemanisgula.pecellele.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Reset on registration so loadFile does not treat any name as already loading.
                loadingFilename = "";
            }
        }

        // --- Register AudioCacheUpdater receiver ---
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.valnetia.taksemanisgula.pecellele.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction(
                    "com.valnetia.taksemanisgula.pecellele.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.valnetia.taksemanisgula.pecellele.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch compares the action, and actions not listed fall through with no effect.
        String action = intent.getAction();
        String filename;

        if (action.equals("com.valnetia.taksemanisgula.pecellele.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME");
            // A missing name falls back to the active file; when both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save is skipped unless isDirty.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.valnetia.taksemanisgula.pecellele.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.valnetia.taksemanisgula.pecellele.AudioCache.action.LOAD_CACHE")) {
            // loadFile does not change currentFilename, and the loader receiver applies a normal
            // load only when it names currentFilename, so loading another file has no effect on
            // the active map.
            filename = intent.getStringExtra("com.valnetia.taksemanisgula.pecellele.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.valnetia.taksemanisgula.pecellele.AudioCache.action.DELETE")) {
            // The delete runs against the active map only; the boolean result is dropped here.
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        } else if (action.equals("com.valnetia.taksemanisgula.pecellele.AudioCache.action.DOWNLOAD")) {
            // The download is queued for the active file with the caller's overwrite and autoplay
            // choices.
            queueDownload(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra("com.valnetia.taksemanisgula.pecellele.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.valnetia.taksemanisgula.pecellele.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.valnetia.taksemanisgula.pecellele.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.valnetia.taksemanisgula.pecellele.AudioCache.action.SET_ITEM")) {
            // SET_ITEM triggers no action
        }
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the result of that save is not
        // received by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any unsaved changes before exiting
        saveIfChanged();

        // Callbacks are detached because a map published with putCacheMap stays in the static
        // table after this service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    // ==================================================================
    // CacheController implementation
    // ==================================================================

    @Override
    public final void setItemProgress(String key, int value) {
        // All item setters are no-ops once onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    @Override
    public final void setItemProgressState(String key, int value, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, value, state);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    @Override
    public final void setCurrentFile(String filename) {
        // Example with "a" active and "b" requested: the map is registered under "a", a save of
        // "a" starts, then "b" is switched in without merging. With no active file, the first
        // switch merges the entries collected so far. The same name or an empty name does nothing.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                    saveCacheFile(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    @Override
    public final boolean queueDownload(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true without a second request; this runs before key
        // validation because isPending accepts null.
        if (isPending(key)) {
            return true;
        }

        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }

        // Check if already cached (skip if force=true)
        if (!force && cacheMap.isCached(key)) {
            String path = cacheMap.getFilePath(key);
            File f = new File(path);

            if (f.exists()) {
                cacheMap.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        // Without a network the call returns false and the item's status is left as it was.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        // QUEUED is set before the service starts, which is one of the two states that
        // cancelDownload accepts.
        cacheMap.setStatus(key, CacheItem.Status.QUEUED);

        // Build download directory and target file path
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        // The generated name is stored first so that getFilePath(key) below returns the target
        // inside the map's directory.
        String fileName = cacheMap.generateFileName(key);
        cacheMap.setFileName(key, fileName);

        // Start the download service
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
        intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.AUTOPLAY", autoplay);
        // Tags the download with the active file so a receiver can tell if the user switched files
        // before it finished and route it to the updater.
        intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.OVERWRITE", force);

        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra(
                "com.valnetia.taksemanisgula.pecellele.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // Raised only here, where the download really starts, so that every early return above
        // leaves the count and the foreground alone.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        startService(intent);

        // The key becomes pending only after the request has been sent, completing the pair with
        // the count raised just above.
        addPendingUrl(key);
        return true;
    }

    @Override
    public final boolean downloadFile(String key) {
        // Plain download: no overwrite, no autoplay.
        return queueDownload(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return;
        }
        CacheItem.Status state = cacheMap.getStatus(key);

        // Only cancel downloads that are actually queued or downloading
        if (state != CacheItem.Status.QUEUED && state != CacheItem.Status.DOWNLOADING) {
            return;
        }

        // The cancel request carries the active filename and a timestamp, matching the extras of
        // the original download request.
        Intent cancelIntent = new Intent(
                "com.valnetia.taksemanisgula.pecellele.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra(EXTRA_FROM_URI, key);
        cancelIntent.putExtra("com.valnetia.taksemanisgula.pecellele.extra.TIMESTAMP",
                System.currentTimeMillis());
        cancelIntent.putExtra(
                "com.valnetia.taksemanisgula.pecellele.extra.AUDIO_CACHE_FILENAME",
                currentFilename);
        startService(cancelIntent);
    }

    @Override
    public final boolean deleteCachedFile(String key) {
        // Returns false only for a missing map, an empty key, or a key not marked cached;
        // otherwise true, even while the deletion is still running.
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (cacheMap.isCached(key)) {
            String path = cacheMap.getFilePath(key);
            if (path == null || path.length() <= 0) {
                // A cached item with no recorded path reports true but keeps its state.
                return true;
            }
            File f = new File(path);
            if (f.exists()) {
                // The file is deleted asynchronously; on success the item is reset to not cached
                // and READY and ACTION_DELETED is sent, otherwise a localized error.
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // A file already missing from disk just clears the flag, and no broadcast is sent.
                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    // --- CacheController query methods ---

    @Override
    public final CacheItem getCacheItem(String key) {
        // Falls back to CacheItem.empty() rather than null after onDestroy.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            // Query methods answer false or "" when no map is present, so callers need not check
            // for null.
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final boolean hasCachedFile(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }
}
