/*
 * Shows the tracks of a playlist in a two-column list and plays a tapped track. On creation it
 * listens for local playlist broadcasts and then asks the playlist manager to load PLAYLIST_FILE.
 * On NOT_LOADED, expandPlaylist builds the playlist from string-array resources; on LOADED or
 * EXPANDED, the manager's current playlist is shown. A tap runs ItemLoader, and playLoadedItem
 * starts AudioService and remembers the track for the info menu. showTrackInfo reads TrackInfo
 * from a local file on a worker thread behind a progress dialog, and infoRequest allows only one
 * read at a time.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The player screen: lists its playlist's tracks, plays a tapped track through AudioService and
 * shows a track's info.
 */
public class Audioplayer_1621607151_45aa928102 extends Activity {
    private static final String PLAYLIST_FILE = "Audioplayer_1621607151_45aa928102.playlist";
    private static final String EXTRA_PREFIX = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.";
    private static final int MENU_TRACK_INFO = 1;
    static final int DIALOG_INFO = 2;
    static final int DIALOG_READING_INFO = 3;

    /** The path of the last track that could not be loaded. */
    String errorPath;
    /**
     * Read by showNowPlaying and by the info dialog; onCreateDialog builds DIALOG_INFO only while
     * infoReady is true.
     */
    String itemTitle;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackExtra;
    String itemDescription;
    boolean infoReady;

    private TextView nowPlaying;
    private DetachingRecyclerView trackList;
    /**
     * Set together by playLoadedItem. showTrackInfo reads both, and the info menu does nothing
     * until a track has been played.
     */
    private AudioItem playingItem;
    private LoadedItem playingLoadedItem;
    /** The track-info read in progress, if any. */
    private Thread infoRequest;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED leads to expandPlaylist; every other registered action shows whatever
            // playlist the manager now holds.
            if (Audioplayer_1621607151_45aa928102_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1621607151_45aa928102_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));

        // The receiver is registered before the load starts so that its result broadcast can't
        // arrive unheard; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(Audioplayer_1621607151_45aa928102_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1621607151_45aa928102_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1621607151_45aa928102_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1621607151_45aa928102_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** First start: a new playlist is expanded from the string arrays and saved for the next start. */
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = PLAYLIST_FILE;
        playlist.title = getString(R.string.app_name);
        Audioplayer_1621607151_45aa928102_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audioplayer_1621607151_45aa928102_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1621607151_45aa928102_PlaylistManager.class);
        // The four values are resource ids of the arrays, not the arrays themselves, and FILENAME
        // is the same PLAYLIST_FILE that onCreate asks to load.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist is ignored. Otherwise a new adapter replaces the old one and keeps the
        // track list itself, not a copy.
        if (playlist == null) return;
        setTitle(playlist.title);
        trackList.setAdapter(new TrackAdapter(playlist.tracks));
    }

    private void play(AudioItem item) {
        // The item is loaded on a background thread, and the listener gets the result or an error
        // on the main thread.
        new ItemLoader(new Audioplayer_1621607151_45aa928102$16(this, item)).execute(item);
    }

    /** Hands the loaded track to AudioService to play and shows it as playing. */
    static void playLoadedItem(Audioplayer_1621607151_45aa928102 activity, AudioItem item, LoadedItem loadedItem) {
        activity.playingItem = item;
        activity.playingLoadedItem = loadedItem;
        activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                .putExtra(AudioService.EXTRA_LOCATION, loadedItem.location));
        activity.nowPlaying.setText(activity.getString(R.string.now_playing, item.title));
    }

    /** Shows the new info on the now-playing line. */
    static void showNowPlaying(Audioplayer_1621607151_45aa928102 activity) {
        // Falls back to the playlist's title when no track title was read. For example, an empty
        // trackTitle, itemTitle Intro and trackArtist X give now_playing_by with Intro and X; with
        // no artist, only now_playing is used.
        String title = TextUtils.isEmpty(activity.trackTitle) ? activity.itemTitle : activity.trackTitle;
        activity.nowPlaying.setText(TextUtils.isEmpty(activity.trackArtist)
                ? activity.getString(R.string.now_playing, title)
                : activity.getString(R.string.now_playing_by, title, activity.trackArtist));
    }

    /** Ends the pending track-info request, so that a new one may start. */
    static void endInfoRequest(Audioplayer_1621607151_45aa928102 activity) {
        // Clearing the field lets showTrackInfo's guard pass again. It is called on the main
        // thread, where the field is also read and set.
        activity.infoRequest = null;
    }

    /** Drops the old info dialog, so that showDialog(DIALOG_INFO) builds it from the new fields. */
    static void removeInfoDialog(Audioplayer_1621607151_45aa928102 activity) {
        // removeDialog discards the cached managed dialog, so the next showDialog calls
        // onCreateDialog again instead of reusing the old text.
        activity.removeDialog(DIALOG_INFO);
    }

    private void showTrackInfo() {
        // Snapshots taken because the worker thread uses them, while the fields change if another
        // track is played meanwhile.
        final AudioItem item = playingItem;
        final LoadedItem loadedItem = playingLoadedItem;
        // Nothing happens before any track has played or while a read is pending.
        if (item == null || infoRequest != null) return;
        showDialog(DIALOG_READING_INFO);
        if (loadedItem.file == null) {
            // A stream has no local file to read.
            nowPlaying.post(new Audioplayer_1621607151_45aa928102$18(this, item));
            return;
        }
        final TrackInfoCallback callback = new Audioplayer_1621607151_45aa928102$17(this, item);
        // Assigned on the main thread before start. The worker's results come back through
        // runOnUiThread, which queues them behind this method, so endInfoRequest can't clear the
        // field before it is set. On a RuntimeException the request is ended before the error
        // runnable runs, so the menu can try again.
        infoRequest = new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(loadedItem.file);
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    endInfoRequest(this);
                    new Audioplayer_1621607151_45aa928102$19(this).run();
                });
            }
        });
        infoRequest.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_ALWAYS keeps the item on the action bar rather than in the overflow menu.
        menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_TRACK_INFO) {
            showTrackInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // Without infoReady, the id falls through to the superclass, which builds no dialog.
        if (id == DIALOG_INFO && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(itemTitle)
                    .setMessage(getString(R.string.track_info_text, orEmpty(trackTitle), orEmpty(trackArtist),
                            orEmpty(trackAlbum), orEmpty(itemDescription)))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private static String orEmpty(String value) {
        // A null format argument would print as the word null, so it shows as empty instead.
        return value != null ? value : "";
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself.
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The listener is set on each bind, so a recycled row plays the item now at its
            // position.
            holder.itemView.setOnClickListener(v -> play(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
            description = itemView.findViewById(R.id.track_description);
        }
    }
}
