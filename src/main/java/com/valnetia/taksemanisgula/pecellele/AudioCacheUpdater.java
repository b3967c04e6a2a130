/*
 * Handles SET_DOWNLOADED requests. It marks one URL as cached with the downloaded file's name in a
 * given cache file and writes that file. It uses the map registered with AudioCacheService or,
 * when none is, one read from disk. It runs in the foreground under AudioCacheSaver's notification
 * and reports SAVED, CANCELLED or ERROR by a local broadcast that always carries the key.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after AudioCacheService switched cache files, in the file it
 * belongs to.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED =
            "com.valnetia.taksemanisgula.pecellele.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.valnetia.taksemanisgula.pecellele.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.valnetia.taksemanisgula.pecellele.extra.KEY";
    static final String EXTRA_PATH = "com.valnetia.taksemanisgula.pecellele.extra.PATH";
    private static final String BROADCAST = "com.valnetia.taksemanisgula.pecellele.AudioCacheUpdater.broadcast.";

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        // Any other action only enters and leaves the foreground, with no broadcast.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            Intent broadcast = new Intent();
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) map = AudioCacheLoader.read(this, filename);
                // Only the name is kept, so /x/audio_cache/abc.mp3 becomes abc.mp3, and
                // getFilePath joins the map's directory back on. A null path throws
                // NullPointerException, which is caught below as a RuntimeException.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                // A registered map has already been changed in memory at this point; cancelling
                // only skips writing the file.
                if (destroyed) {
                    broadcast.setAction(BROADCAST + "CANCELLED");
                } else {
                    AudioCacheSaver.write(this, filename, map);
                    broadcast.setAction(BROADCAST + "SAVED");
                    // SAVED carries every extra of the request, including the cache file name, as
                    // well as the path.
                    broadcast.putExtras(intent.getExtras());
                    broadcast.putExtra(EXTRA_PATH, path);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
                broadcast.setAction(BROADCAST + "ERROR");
            }
            broadcast.putExtra(EXTRA_KEY, key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
