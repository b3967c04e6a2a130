package com.valnetia.taksemanisgula.pecellele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1621607151_45aa928102_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.valnetia.taksemanisgula.pecellele.Audioplayer_1621607151_45aa928102.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.";
    /** Action to load the playlist. Used to build an intent that calls this service to perform the loading.
     * Do not call from outside this class. */
    private static final String ACTION_LOAD_INTENT = ACTION_PREFIX + "action.LOAD";
    /** Broadcast to notify that the playlist has been successfully loaded.
     * Use it to create an intent when calling sendBroadcast(Intent intent) */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Broadcast to notify that the playlist could not be loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast to notify that the playlist has been successfully expanded.
     * Use it to create an intent when calling sendBroadcast(Intent intent) */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast to notify that the playlist has been successfully saved.
     * Use it to create an intent when calling sendBroadcast(Intent intent) */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast to notify that loading, expanding or saving the playlist failed or was cancelled.
     * Use it to create an intent when calling sendBroadcast(Intent intent) */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /** Contains the status */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /** Contains the filename of the playlist to load, expand or save */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** Contains the maximum save file age for loading a playlist */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** Contains the ID of a playlist */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /** Contains the resource ID of the string array of file locations used to expand a playlist */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /** Contains the resource ID of the string array of track titles used to expand a playlist */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /** Contains the resource ID of the string array of track descriptions used to expand a playlist */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** Contains the resource ID of the string array of track types used to expand a playlist */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** If true save automatically after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Default maximum save file age in milliseconds, used when the load intent carries none */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hrs
    /**
     * The preference file name is ACTION_PREFIX without its trailing dot.
     */
    private static final String PLAYLIST_PREFERENCE_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    /**
     * These fields are volatile because onStartCommand and onDestroy set them from the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /** Action to expand the playlist. Used to build an intent that calls this service to perform the expansion.
     * Do not call from outside this class. */
    private static final String ACTION_EXPAND_INTENT = ACTION_PREFIX + "action.EXPAND";
    /** Action to save the playlist. Used to build an intent that calls this service to perform the saving.
     * Do not call from outside this class. */
    private static final String ACTION_SAVE_INTENT = ACTION_PREFIX + "action.SAVE";
    /** Action to cancel any action done by this service. Used to build an intent to terminate  the service.
     * Do not call from outside this class. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private LocalBroadcastManager broadcastManager;
    /** Current status of the PlaylistManager. Whenever the status value changes, it is also stored in the preferences.*/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set when a cancel intent has been received */
    private volatile boolean cancelled;
    // Reference to the current playlist, shared between the service and the rest of the app
    private static Playlist currentPlaylist;



    public Audioplayer_1621607151_45aa928102_PlaylistManager() { super("Audioplayer_1621607151_45aa928102_PlaylistManager"); }

    /**
     * Creates an intent capable of loading a playlist from file.
     * @return An intent with the ACTION_LOAD_INTENT action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes this intent to this service only.
        Intent intent = new Intent(ACTION_LOAD_INTENT, null, context, Audioplayer_1621607151_45aa928102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, so loads started through this intent never come back STALE.
        // DEFAULT_MAX_AGE_MILLISECS applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load an existing playlist file
     *
     * @param filename       Filename of the playlist
     * @param maxAgeMillisec maximum save file age in milliseconds to consider the save file fresh.
     *                       0 or less disables the age check
     * @return The playlist if able to load or null if not
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Stays null when the load is cancelled, fails, is stale or the file is not found. The
        // status tells these cases apart.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If we cancelled then stop the load process and return null;
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long saveFileAge = now - loader.timestamp;
                    // Check the save file datetime
                    if (maxAgeMillisec <= 0 || (saveFileAge >= 0 && saveFileAge <= maxAgeMillisec)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the LOADED broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must stay above the IOException one, since FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Read the status value directly from preferences. That should allow it not to be dependent of any
     * object instance
     * @param context A context
     * @return The stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
            if (preferences.contains("STATUS")) {
                // The stored string must be a PlaylistStatus constant name, or valueOf throws.
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a loaded or expanded playlist to a file
     * @param playlist The playlist to save
     * @param filename Filename of the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any path that does not reach SAVED ends in ERROR_SAVING plus an error broadcast. That
        // includes a null playlist and a null or empty filename.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress
            // is not cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, and then the broadcast carries no filename.
            broadcastError(filename, null);
        }
    }

    /**
     * Writes through to preferences every time, so readStatus in other components sees the change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Save the any playlist status value to preferences
     * @param key Key to lookup the value
     * @param status The value to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value is stored before the next broadcast is
                // sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the most recent status, which tells receivers which step failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;

    }

    /**
     * Check if the PlaylistManager is loading or expanding a playlist
     * @return True if the PlaylistManager status is either LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Be sure to cancel the loading or expanding task
        if ((status != PlaylistStatus.SAVING)) {
            if ((loader != null)) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.isPending() || (expander.isRunning()))) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Intent service will automatically queue commands to be executed in the worker thread
     * @param intent The intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load a playlist from file
            if (ACTION_LOAD_INTENT.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get the extra data
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation is checked before success, so a cancelled load reports an error
                    // even if a playlist was read.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Send broadcast
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Send broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason, for example STALE or NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand a playlist
            else if (ACTION_EXPAND_INTENT.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the shared currentPlaylist. If there is none, the
                // result is ERROR_EXPANDING with no playlist id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Get the extra data
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion also needs EXTRA_SAVE_AFTER_EXPANDING to be true. An
                    // empty filename turns it off.
                    boolean doSave = !"".equals(filename);
                    doSave = doSave && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            String[] files = null, titles = null, descriptions = null, trackTypes = null;
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // Carries the source playlist's metadata over to the expanded
                                // result.
                                expander.creator = playlistToExpand.creator;
                                expander.info = playlistToExpand.info;
                                expander.annotation = playlistToExpand.annotation;
                                expander.image = playlistToExpand.image;
                                // Expand the playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }
                    // Cancellation wins over a result, as in loading.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast that the expansion was a success
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast
                            // and before the optional save.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Save the new expanded playlist
                        if (doSave)
                            savePlaylist(playlist, filename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save the current playlist
            else if (ACTION_SAVE_INTENT.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Process the intent. This service is invoked using the startService(Intent) method call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel the loading and expanding process by terminating this service by calling stopSelf()
        if (intent != null) {
            // This is handled here because onHandleIntent would only see the cancel after the
            // current request had finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any pending or running loader and
                // expander again.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
