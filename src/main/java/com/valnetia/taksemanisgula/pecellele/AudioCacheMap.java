/*
 * Tracks a CacheItem per URL key, holding its download status, progress, cached flag and file
 * name. The items live in a LinkedHashMap kept in access order and capped at a fixed capacity, and
 * access to them here runs under the map's own lock. When a put pushes the size past the capacity,
 * the least recently used entry is dropped; if it was cached, its file is deleted and
 * deleteCallback is told. Setters go through obtain, so setting any field of an unknown URL starts
 * tracking it, and status changes reach statusListener outside the lock.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's URL to CacheItem map. Past its capacity the least recently used item is dropped,
 * and its cached file deleted.
 */
final class AudioCacheMap {
    interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With capacity 0 every insertion is evicted at once, so this map stays empty; an item that
     * obtain returns for it is updated but not kept.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheController.Listener statusListener;
    volatile DeleteCallback deleteCallback;
    String directory = new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument true orders entries by access, so get, and put of an existing key,
        // moves an entry to the end. Because even a read changes the order, reads must hold the
        // lock too.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion: with capacity 2, adding a third URL removes the one
                // read or written longest ago. An uncached item is dropped with no file deleted
                // and no callback.
                if (size() <= capacity) return false;
                CacheItem item = eldest.getValue();
                if (item.cached) {
                    String path = pathOf(item);
                    boolean success = new File(path).delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) callback.onDelete(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    private String pathOf(CacheItem item) {
        // An empty file name yields an empty path rather than the bare directory.
        return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Only a real change notifies: READY to QUEUED does, QUEUED to QUEUED doesn't. The
            // listener is read and called after the lock is released.
            changed = item.status != status;
            item.status = status;
        }
        CacheController.Listener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /** A name made from the URL's digest, the same for the same URL, with the URL's extension. */
    String generateFileName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            // SHA-1 gives 20 bytes, read as a positive BigInteger and printed as 40 zero-padded
            // hex digits, so leading zero bytes keep the length. A URL ending in /a.mp3 gets those
            // digits plus .mp3; one without an extension gets only the digits.
            String name = String.format("%040x", new BigInteger(1, digest));
            String extension = MimeTypeMap.getFileExtensionFromUrl(key);
            return extension.length() > 0 ? name + "." + extension : name;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The directory and the file name, or "" without a name. */
    synchronized String getFilePath(String key) {
        return pathOf(getItem(key));
    }

    String getDirectory() {
        return directory;
    }

    /** Folds the other map's items into this one; where both hold a URL, the other's item wins. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock and then applied under this one, so the
            // two locks are never held together. The CacheItem objects are shared rather than
            // copied, and putAll may evict this map's eldest entries and delete their files.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }
}
