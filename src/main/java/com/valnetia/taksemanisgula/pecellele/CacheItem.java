package com.valnetia.taksemanisgula.pecellele;

/**
 * One URL tracked by the audio cache.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    boolean cached;
    String fileName = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
