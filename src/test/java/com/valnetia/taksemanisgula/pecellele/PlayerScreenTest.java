/*
 * Drives the player screen under Robolectric. Each test launches it through AppStart, taps rows of
 * its track RecyclerView, runs the services the taps started through Host, then checks MediaPlayer
 * state, text views, dialogs and toasts. A Broadcasts recorder for three PlaylistManager actions
 * shows whether a launch expanded and saved the playlist or only loaded it. launchWithLocalTracks
 * saves a playlist under PLAYLIST_FILE and programs Robolectric's media shadows so that each row
 * takes its own path: an absent file, a tagged file, an unreadable file and a stream.
 */
package com.valnetia.taksemanisgula.pecellele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * launchWithLocalTracks saves to this name, and the next launch shows those tracks, so the
     * screen loads from it.
     */
    static final String PLAYLIST_FILE = "Audioplayer_1621607151_45aa928102.playlist";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * As a field initializer this recorder is set up before each test's first launch. The asserts
     * compare actions() against bare names such as PLAYLIST_LOADED.
     */
    final Broadcasts broadcasts = new Broadcasts(Audioplayer_1621607151_45aa928102_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            Audioplayer_1621607151_45aa928102_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            Audioplayer_1621607151_45aa928102_PlaylistManager.BROADCAST_PLAYLIST_SAVED);

    static RecyclerView tracks(Audioplayer_1621607151_45aa928102 activity) {
        return activity.findViewById(R.id.track_list);
    }

    /** Taps a listed track and waits for the screen's answer. */
    static void tap(Audioplayer_1621607151_45aa928102 activity, int position) {
        tracks(activity).getChildAt(position).performClick();
        // Peeking, not polling, leaves the start intent queued for Host.runStartedServices. The
        // wait ends when a service start is queued or the activity records an errorPath.
        Broadcasts.until(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null || activity.errorPath != null);
    }

    /** A saved playlist of local files and a stream, as a device would hold them. */
    Audioplayer_1621607151_45aa928102 launchWithLocalTracks() throws Exception {
        Playlist playlist = new Playlist();
        playlist.title = "Local";
        String[] names = {"missing.mp3", "tagged.mp3", "broken.mp3"};
        for (String name : names) {
            File file = new File(app.getFilesDir(), name);
            // missing.mp3 is listed but never created. The other two become empty files, and
            // createNewFile returns false if one already exists.
            if (!name.equals("missing.mp3")) assertTrue(file.createNewFile());
            playlist.tracks.add(new AudioItem(file.getPath(), name, "About " + name, "local"));
        }
        // The stream sits at row 3, after the three local files.
        playlist.tracks.add(new AudioItem("https://example.com/stream.mp3", "Stream", "Live", "stream"));
        new Playlist.PlaylistLoader(playlist).save(app, PLAYLIST_FILE);
        String tagged = new File(app.getFilesDir(), "tagged.mp3").getPath();
        // Only tagged.mp3 gets MediaInfo, with duration 1000 ms and no preparation delay, so the
        // player shadow can prepare that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tagged), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Title and artist tags are set but no album, which the info dialog later shows as an
        // empty "Album: " line.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        // The retriever throws for broken.mp3, which drives the toast case in the track-info test.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(app.getFilesDir(), "broken.mp3").getPath()),
                new IllegalArgumentException("unreadable"));
        return AppStart.launch();
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoads() {
        Audioplayer_1621607151_45aa928102 first = AppStart.launch();
        // With no saved file yet, the first launch expands the resource arrays and then saves,
        // giving two tracks.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals(2, tracks(first).getChildCount());
        // Clearing the recorder makes the next assert see only the second launch's broadcasts.
        broadcasts.received.clear();

        Audioplayer_1621607151_45aa928102 second = AppStart.launch();
        // The second launch finds the file the first one saved and only loads it.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts.actions());
        assertEquals(2, tracks(second).getChildCount());
        assertEquals("Second track", ((TextView) tracks(second).getChildAt(1).findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aTappedTrackPlaysAndAMissingFileIsAnError() throws Exception {
        Audioplayer_1621607151_45aa928102 activity = AppStart.launch();
        tap(activity, 0);
        // The cast expects the first started service to be the AudioService the tap asked for.
        AudioService service = (AudioService) Host.runStartedServices().get(0);
        // Idling here lets the service's broadcasts reach the activity before now_playing is read.
        Broadcasts.idle();

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        // Row 0 of the default playlist is the first entry of playlist_files.
        assertEquals(DataSource.toDataSource(app.getResources().getStringArray(R.array.playlist_files)[0]),
                shadowOf(service.player).getDataSource());
        assertEquals("Playing: First track", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());

        // Relaunching inside the same test picks up the local playlist. Row 0 is the absent file,
        // so the tap must leave an errorPath.
        activity = launchWithLocalTracks();
        tap(activity, 0);
        assertEquals(new File(app.getFilesDir(), "missing.mp3").getPath(), activity.errorPath);
    }

    @Test
    public void trackInfoShowsTagsEmptyFieldsForAStreamAndAToastOnFailure() throws Exception {
        Audioplayer_1621607151_45aa928102 activity = launchWithLocalTracks();
        tap(activity, 1);
        // The same menu item, id 1, opens track info for each of the three tracks tested here.
        shadowOf(activity).clickMenuItem(1);
        Broadcasts.until(() -> activity.infoReady);
        // The message lists the title, artist and album lines, then a blank line, then the track
        // description.
        assertEquals("Title: Tag title\nArtist: Tag artist\nAlbum: \n\nAbout tagged.mp3",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Playing: Tag title by Tag artist", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());
        // The reset stops later getLatestAlertDialog calls from returning this dialog.
        ShadowAlertDialog.reset();

        // Without clearing, the earlier start intent would still be queued and tap's wait would
        // end at once.
        shadowOf(activity.getApplication()).clearStartedServices();
        tap(activity, 3);
        shadowOf(activity).clickMenuItem(1);
        Broadcasts.idle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // For the stream, the item title stays while both tag fields are empty strings.
        assertEquals(Arrays.asList("Stream", "", ""), Arrays.asList(activity.itemTitle, activity.trackTitle, activity.trackArtist));
        assertNotNull(info);

        shadowOf(activity.getApplication()).clearStartedServices();
        tap(activity, 2);
        shadowOf(activity).clickMenuItem(1);
        // broken.mp3's retriever exception surfaces as a toast, so the test waits for one instead
        // of a dialog.
        Broadcasts.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrackListDropsItsAdapterWhenTheScreenGoes() {
        ActivityController<Audioplayer_1621607151_45aa928102> controller =
                Robolectric.buildActivity(Audioplayer_1621607151_45aa928102.class).setup();
        // The playlist manager that setup started must run before the list has rows and an
        // adapter.
        Host.runStartedServices();
        RecyclerView list = tracks(controller.get());
        assertNotNull(list.getAdapter());

        // The list reference is kept from before destroy so the adapter can still be checked after
        // the activity is gone.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
