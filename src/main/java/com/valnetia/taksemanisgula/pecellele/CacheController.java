/*
 * Declares what a bound client may do with the audio cache, keyed by URL: change an item's
 * progress, status and cached flag, pick the current cache file, queue, run or cancel downloads,
 * delete a cached file, and look up items and paths.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache.
 */
interface CacheController {
    /**
     * AudioCacheMap.setStatus calls it only when an item's status actually differs.
     */
    interface Listener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    void setItemProgress(String key, int value);

    void setItemProgressState(String key, int value, CacheItem.Status state);

    void setItemFlag(String key, boolean flag);

    void setItemState(String key, CacheItem.Status state);

    void setCurrentFile(String filename);

    boolean queueDownload(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean hasCachedFile(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();
}
