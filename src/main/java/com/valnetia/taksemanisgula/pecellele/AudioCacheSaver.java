/*
 * Saves the audio cache map registered with AudioCacheService under a file name back into that
 * app-private file as JSON, while a foreground notification shows. It then reports SAVED,
 * CANCELLED or ERROR by a local broadcast that carries the file name. ERROR covers both a map that
 * isn't registered and a failed write. AudioCacheUpdater reuses write and startForeground, so both
 * services post under the same notification id.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the AudioCacheMap registered under a file name to that file, in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.valnetia.taksemanisgula.pecellele.extra.FILENAME";
    private static final String BROADCAST = "com.valnetia.taksemanisgula.pecellele.AudioCacheSaver.broadcast.";

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes the map in the format AudioCacheLoader reads. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("directory", map.getDirectory());
        JSONArray items = new JSONArray();
        // Holding the map's lock keeps puts from changing items during iteration; iterating
        // entrySet does not reorder an access-ordered map. Status and progress are not written, so
        // a reloaded item starts at READY with progress 0.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                items.put(new JSONObject().put("url", entry.getKey())
                        .put("fileName", entry.getValue().fileName).put("cached", entry.getValue().cached));
            }
        }
        json.put("items", items);
        // The JSON is complete before the file is opened, so a JSONException leaves the existing
        // file untouched; MODE_PRIVATE replaces its contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** Takes the service to the foreground on the audio cache's channel while it works. */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // Unlike AudioCacheLoader, the destroyed check comes before the work, so a save already
        // under way still completes.
        if (destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification.
        stopForeground(true);
    }
}
