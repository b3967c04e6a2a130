/*
 * Holds a playlist's descriptive fields and its ordered tracks, with two helpers that fill one in.
 * PlaylistLoader reads a playlist from a JSON file in app-private storage and writes it back with
 * the time of saving. It reports progress through a volatile state that another thread may set to
 * CANCELLED; a load stops at the next chunk or track once it sees that. PlaylistExpander builds a
 * playlist from parallel arrays, one track per uri, and is cancelled the same way. Each track
 * round-trips through the keys location, title, description and type.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in an app-private JSON file together with the
 * time it was saved.
 */
final class Playlist {
    /**
     * save writes each field under its own key; JSONObject.put leaves a null one out, and
     * optString's null fallback reads it back as null.
     */
    String id;
    String title;
    String creator;
    String info;
    String annotation;
    String image;
    /**
     * Tracks keep file or array order; a track field missing from the file is read back as an
     * empty string, not null.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    static final class PlaylistLoader {
        enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a running load. */
        volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * save dereferences this, so it must be set by the constructor or by an earlier successful
         * load.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() { return state == LoadState.LOADING; }
        boolean isSaving() { return state == LoadState.SAVING; }
        boolean isCancelled() { return state == LoadState.CANCELLED; }
        boolean isFailed() { return state == LoadState.FAILED; }

        /**
         * Reads the app's private file of that name. A missing file throws FileNotFoundException;
         * content that can't be read marks the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // A loader that is already cancelled neither reads the file nor changes its state, so
            // CANCELLED is kept.
            if (isCancelled()) return;
            state = LoadState.LOADING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Cancellation is checked after each 8192-byte chunk, so a cancel ends the read
                // early.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1 && !isCancelled()) bytes.write(buffer, 0, read);
                // The text is decoded as UTF-8, the encoding that save writes with.
                text = bytes.toString("UTF-8");
            }
            // Only JSON errors, such as a missing tracks array or timestamp, become FAILED here;
            // an IOException from opening or reading leaves the state at LOADING and reaches the
            // caller.
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.creator = json.optString("creator", null);
                p.info = json.optString("info", null);
                p.annotation = json.optString("annotation", null);
                p.image = json.optString("image", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    p.tracks.add(new AudioItem(t.optString("location"), t.optString("title"),
                            t.optString("description"), t.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = p;
                // The checks keep a cancel that arrived in the meantime from being overwritten by
                // DONE or FAILED.
                if (!isCancelled()) state = LoadState.DONE;
            } catch (JSONException e) {
                if (!isCancelled()) state = LoadState.FAILED;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time of saving. */
        void save(Context context, String filename) throws IOException {
            // Unlike load, save ignores cancellation and sets SAVING even over CANCELLED.
            state = LoadState.SAVING;
            // The timestamp is set before writing, so after a successful save the loader's
            // timestamp matches the one in the file.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                // A JSON error is marked FAILED and rethrown as an IOException, so callers catch
                // one type; an error while writing leaves the state at SAVING.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }

    static final class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        String creator;
        String info;
        String annotation;
        String image;
        /**
         * Volatile, so a cancel made on another thread is seen inside the loop.
         */
        private volatile State state = State.PENDING;
        private Playlist result;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isPending() { return state == State.PENDING; }
        boolean isRunning() { return state == State.RUNNING; }
        boolean isCancelled() { return state == State.CANCELLED; }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Builds a new playlist with one track per uri; a shorter array leaves that field empty.
         */
        PlaylistExpander expand(String[] uris, String[] titles, String[] descriptions, String[] trackTypes) {
            // When cancelled before starting, nothing is built and result stays null.
            if (isCancelled()) return this;
            state = State.RUNNING;
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.creator = creator;
            p.info = info;
            p.annotation = annotation;
            p.image = image;
            // uris sets the track count; for example, three uris with titles {A, B} give a third
            // track whose title is the empty string returned by at.
            for (int i = 0; i < uris.length && !isCancelled(); i++) {
                p.tracks.add(new AudioItem(uris[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            result = p;
            if (!isCancelled()) state = State.DONE;
            // Returns itself so that getResult can be chained on.
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /** The expanded playlist, or null once cancelled. */
        Playlist getResult() {
            return isCancelled() ? null : result;
        }
    }
}
