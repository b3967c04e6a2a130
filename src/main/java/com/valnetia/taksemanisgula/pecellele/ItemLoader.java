package com.valnetia.taksemanisgula.pecellele;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Gets an AudioItem ready to play off the main thread, and answers on the main thread.
 */
final class ItemLoader extends AsyncTask<AudioItem, Void, LoadedItem> {
    interface OnItemLoadListener {
        void onItemLoaded(LoadedItem loadedItem);

        void onError(String path, int code);
    }

    /** The local file does not exist. */
    static final int ERROR_NOT_FOUND = -1;
    /** The local file can't be read. */
    static final int ERROR_UNREADABLE = -3;

    private final OnItemLoadListener listener;
    private String errorPath;
    private int errorCode;

    ItemLoader(OnItemLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedItem doInBackground(AudioItem... items) {
        String location = items[0].location;
        Uri uri = Uri.parse(location);
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equals(scheme)) {
            // A stream is played from its location.
            return new LoadedItem(location, null);
        }
        File file = new File(scheme == null ? location : uri.getPath());
        errorPath = file.getPath();
        if (!file.isFile()) {
            errorCode = ERROR_NOT_FOUND;
        } else if (!file.canRead()) {
            errorCode = ERROR_UNREADABLE;
        } else {
            return new LoadedItem(file.getPath(), file.getPath());
        }
        return null;
    }

    @Override
    protected void onPostExecute(LoadedItem loadedItem) {
        if (loadedItem != null) {
            listener.onItemLoaded(loadedItem);
        } else {
            listener.onError(errorPath, errorCode);
        }
    }
}
