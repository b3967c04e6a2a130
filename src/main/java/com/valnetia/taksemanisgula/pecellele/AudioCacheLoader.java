/*
 * Loads a saved audio cache map from an app-private JSON file on a worker thread and reports the
 * outcome by a local broadcast. onHandleIntent checks that the file exists and parses it with
 * read. Unless the service was destroyed while parsing, it registers the map with
 * AudioCacheService under the file name. The broadcast action is BROADCAST plus LOADED, CANCELLED,
 * ERROR or FILE_NOT_FOUND, and it echoes the file name and the request's merge flag, which this
 * class never acts on itself.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads an audio cache file into an AudioCacheMap and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.valnetia.taksemanisgula.pecellele.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.valnetia.taksemanisgula.pecellele.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.valnetia.taksemanisgula.pecellele.AudioCacheLoader.broadcast.";

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the map from the app's file of that name: its directory, and each item's URL, file name and cached flag. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Items go in file order into an access-ordered map with the default capacity and no
        // delete callback, so the last item in the file ends up most recent. If the file lists
        // more URLs than the capacity, the earliest are evicted and, when marked cached, their
        // files are deleted without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A missing key or a value of the wrong type throws JSONException, which onHandleIntent
        // reports as ERROR.
        map.directory = json.getString("directory");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String url = item.getString("url");
            map.setFileName(url, item.getString("fileName"));
            map.setCached(url, item.getBoolean("cached"));
        }
        return map;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0 || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = read(this, filename);
                // A map parsed after onDestroy is dropped rather than registered.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
