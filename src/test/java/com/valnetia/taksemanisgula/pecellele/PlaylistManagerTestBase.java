/*
 * Holds the playlist-manager tests shared by the two manager variants. Each subclass supplies its
 * IntentService class and action prefix and maps the abstract hooks onto its static API. Tests
 * build intents from the prefix plus an action name, run them through Robolectric's IntentService
 * controller, and compare the broadcast names, with the first broadcast's STATUS extra appended,
 * against expected lists. Steps within a test share the manager's static current playlist,
 * AudioService.playlist, files in app storage and a stored status, so their order matters: a LOAD
 * succeeds only after the SAVE that wrote its file.
 */
package com.valnetia.taksemanisgula.pecellele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** What both PlaylistManagers do alike; each subclass names its manager's own members. */
abstract class PlaylistManagerTestBase {
    /**
     * Extra keys use this one fixed prefix whatever the action prefix is, so both managers read
     * the same extra names.
     */
    static final String EXTRA = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends IntentService> manager;
    final String prefix;
    final Broadcasts broadcasts;

    PlaylistManagerTestBase(Class<? extends IntentService> manager, String prefix) {
        this.manager = manager;
        this.prefix = prefix;
        // The recorder listens for five broadcast actions. As the asserts show, actions() reports
        // them without the prefix.
        broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    abstract Playlist current();

    abstract void setCurrent(Playlist playlist);

    abstract Intent loadIntent(String filename);

    abstract PlaylistStatus status();

    abstract boolean[] loadingSavingExpanding();

    Intent intent(String action, String filename) {
        // The intent is explicit, aimed at the manager class, and its action is the prefix
        // followed by "action." and the name, such as "action.LOAD".
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // A null filename leaves the FILENAME extra out, and LOAD then reports ERROR with
        // ERROR_LOADING.
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    Intent expandIntent(String filename) {
        Intent intent = intent("EXPAND", filename);
        // Four parallel resource arrays are passed by id; the expand test reads track 1's
        // location, title, description and type from index 1 of them.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // This flag is why an expand reports PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Runs the intent as Android runs an IntentService; returns the broadcasts and status it gave. */
    List<String> run(Intent intent) {
        // Clearing first makes the result hold only this intent's broadcasts.
        broadcasts.received.clear();
        // The controller calls handleIntent on the test thread, so the work is done when this line
        // returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        List<String> result = broadcasts.actions();
        // Only the first broadcast's STATUS is appended, after all the names; a stale load, for
        // example, gives [PLAYLIST_NOT_LOADED, STALE].
        if (!result.isEmpty()) {
            String status = broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS");
            if (status != null) result.add(status);
        }
        return result;
    }

    /**
     * Every field except tracks is set from the id, so the expand test can check that metadata
     * survives expansion.
     */
    static Playlist playlist(String id) {
        Playlist p = new Playlist();
        p.id = id;
        p.title = "Title " + id;
        p.creator = "creator";
        p.info = "info";
        p.annotation = "annotation";
        p.image = "image";
        return p;
    }

    /** Moves the file's time of saving back by the given age. */
    void ageFile(String filename, long ageMillis) throws Exception {
        // getFileStreamPath resolves the same private file the manager saved under this name.
        File file = app.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Only the timestamp is rewritten. This relies on the saved file being a JSON object with
        // a "timestamp" field.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void savesAndLoadsFreshStaleOrNotAtAll() throws Exception {
        Playlist saved = playlist("saved");
        setCurrent(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", "a.json")));
        assertEquals(PlaylistStatus.SAVED, status());
        setCurrent(null);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD", "a.json")));
        assertEquals("saved", broadcasts.last(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Title saved", current().title);
        // Loading also hands the very same Playlist object to AudioService.playlist.
        assertSame(current(), AudioService.playlist);

        // A file aged 25 hours makes a plain LOAD report STALE, while the intent from
        // createLoadIntent still loads it.
        ageFile("a.json", Duration.ofHours(25).toMillis());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "STALE"), run(intent("LOAD", "a.json")));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(loadIntent("a.json")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "NOT_FOUND"), run(intent("LOAD", "missing.json")));
        assertEquals(Arrays.asList("ERROR", "ERROR_LOADING"), run(intent("LOAD", null)));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        Playlist old = playlist("old");
        setCurrent(old);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent("b.json")));

        Playlist expanded = current();
        // Expanding keeps the old playlist's metadata and fills its tracks from the resource
        // arrays.
        assertEquals(Arrays.asList("old", "Title old", "creator", "info", "annotation", "image"), Arrays.asList(
                expanded.id, expanded.title, expanded.creator, expanded.info, expanded.annotation, expanded.image));
        assertEquals(2, expanded.tracks.size());
        AudioItem second = expanded.tracks.get(1);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_files)[1], "Second track",
                "A placeholder for the second track", "stream"),
                Arrays.asList(second.location, second.title, second.description, second.type));
        assertSame(expanded, AudioService.playlist);

        // Clearing the current playlist and reloading b.json proves the saved file holds the
        // tracks and metadata, not just the in-memory playlist.
        setCurrent(null);
        run(loadIntent("b.json"));
        assertEquals(2, current().tracks.size());
        assertEquals("Second track", current().tracks.get(1).title);
        assertEquals("creator", current().creator);
    }

    @Test
    public void reportsErrorsWithNothingCurrent() {
        setCurrent(null);
        // With no current playlist, expand and save both answer with ERROR rather than a
        // not-loaded broadcast.
        assertEquals(Arrays.asList("ERROR", "ERROR_EXPANDING"), run(expandIntent("c.json")));
        assertEquals(Arrays.asList("ERROR", "ERROR_SAVING"), run(intent("SAVE", "c.json")));
    }

    @Test
    public void cancelMakesLaterWorkReportCancelled() {
        setCurrent(playlist("p"));
        // The service is created but not run through handleIntent. onStartCommand is called
        // directly, so the cancel and the later intents reach this same instance through its own
        // start handling.
        IntentService service = Robolectric.buildIntentService(manager, intent("CANCEL", null)).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);

        Intent[] later = {intent("LOAD", "a.json"), expandIntent("d.json")};
        String[] reported = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < later.length; i++) {
            broadcasts.received.clear();
            // The later intents use start ids 2 and 3, after the cancel's id 1.
            service.onStartCommand(later[i], 0, i + 2);
            // The test waits for the ERROR broadcast instead of reading at once, because the
            // result arrives after onStartCommand returns.
            broadcasts.await(prefix + "broadcast.ERROR");
            assertEquals(reported[i], broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void statusReadersGiveTheLastStoredStatus() throws Exception {
        // Mode 0 writes a private file holding text that is not a playlist.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // An unreadable file gives PLAYLIST_NOT_LOADED with ERROR_LOADING, not an ERROR broadcast.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR_LOADING"), run(intent("LOAD", "broken.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertFalse(loadingSavingExpanding()[0]);
        // The preferences file is named after the prefix minus its last character. Storing
        // EXPANDING directly shows that all three readers count it as in progress.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Arrays.equals(new boolean[] {true, true, true}, loadingSavingExpanding()));

        setCurrent(playlist("p"));
        // With an empty filename, the stored status ends at EXPANDED, and none of the readers
        // counts EXPANDED as in progress.
        run(expandIntent(""));
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(loadingSavingExpanding()[0] || loadingSavingExpanding()[1] || loadingSavingExpanding()[2]);
    }
}
