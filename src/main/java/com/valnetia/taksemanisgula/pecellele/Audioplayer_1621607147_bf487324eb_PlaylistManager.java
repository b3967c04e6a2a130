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

/**
 * This Service loads, expands and saves Playlists in the background.
 * 
 * LOADING (action.LOAD):
 *  a) loads the Playlist from the specified file.
 *  b) if it is not older than the max_age_millisecs parameter (default 24 hours, 0 or less means no limit),
 *   passes it to AudioService and sends a PLAYLIST_LOADED broadcast
 *  c) otherwise sends a PLAYLIST_NOT_LOADED broadcast
 * 
 * EXPANDING (action.EXPAND):
 *  a) expands the currently loaded Playlist with the given string array resources.
 *  b) passes the Playlist to AudioService and sends a PLAYLIST_EXPANDED broadcast
 *  c) saves the expanded Playlist if requested
 *  
 *  SAVING (action.SAVE):
 *  a) saves the currently loaded Playlist to persistent storage
 *  b) sends a PLAYLIST_SAVED broadcast
 * 
 * CANCELLING (action.CANCEL):
 *  a) cancels any pending loading or expanding actions.
 *
 */
public class Audioplayer_1621607147_bf487324eb_PlaylistManager extends IntentService {

    /**
     * Prefix for this service's intent actions
     */
    static private final String action_prefix = "com.valnetia.taksemanisgula.pecellele.Audioplayer_1621607147_bf487324eb.PlaylistManager.";
    public static String getActionPrefix() { return action_prefix; };
    
	/**
	 * Action for loading a new Playlist.
	 */
	public static final String ACTION_LOAD = action_prefix + "action.LOAD";
	/**
	 * Action for expanding the Playlist.
	 */
	public static final String ACTION_EXPAND = action_prefix + "action.EXPAND";	
	/**
	 * Action for saving the Playlist.
	 */
	public static final String ACTION_SAVE = action_prefix + "action.SAVE";
	/**
	 * Action for cancelling an asynchronous task (e.g. loading or expanding).
	 */
	public static final String ACTION_CANCEL = action_prefix + "action.CANCEL";
	
	/**
	 * Broadcast action sent when the playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = action_prefix + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action sent when a valid playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action sent when the playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action sent when the playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action sent on errors.
	 */
	public static final String BROADCAST_ERROR = action_prefix + "broadcast.ERROR";
	
	/**
	 * Extra parameter with the filename of the playlist.
	 */
	public static final String EXTRA_FILENAME = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.FILENAME";
	/**
	 * The unique playlist id.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra parameter with a status identifier.
	 */
	public static final String EXTRA_STATUS = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.STATUS";	
	
	/**
	 * Number of milliseconds since the last time the playlist was saved,
	 * after which it is considered stale (1 day)
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
	
	/**
	 * Value of EXTRA_MAX_AGE_MILLISECS parameter e.g. number of milliseconds since the last update after which
	 * it's no longer considered 'fresh'
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra parameter with the resource id of the filenames (urls).
	 */
	public static final String EXTRA_FILES_RES_ID = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra parameter with the resource id of the titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra parameter with the resource id of the descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	/**
	 * Extra parameter with the resource id of the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra parameter indicating whether to save the playlist immediately after expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valnetia.taksemanisgula.pecellele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// SharedPreferences file name
	private static final String PREFS_NAME = "com.valnetia.taksemanisgula.pecellele.Audioplayer_1621607147_bf487324eb.PlaylistManager";
    
	// SharedPreferences keys
	private static final String PREF_STATUS = "STATUS"; // PlaylistStatus (String)
	
	/**
	 * The currently loaded Playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * setStatus mirrors this value into SharedPreferences, so the static getters can read it
	 * without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * onStartCommand sets this on the main thread and onHandleIntent reads it on the worker
	 * thread. volatile makes the write visible there.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * broadcast channel.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Playlist loader and expander
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Builds a LOAD intent with a max age of 0, so a playlist loaded this way is accepted however
	 * old it is. Without the extra, onHandleIntent falls back to the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1621607147_bf487324eb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Loads the Playlist from the specified file.
	 * @param filename name of the file to be loaded
	 * @param maxAgeMillisecs maximum age of the saved Playlist, 0 or less for no limit
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist pl = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// The time is taken before load(), so loadElapsed = timeNow - loader.timestamp.
	    		// For example, with a limit of 86,400,000 ms and a file saved 90,000,000 ms
	    		// earlier, the playlist counts as stale.
	    		final long timeNow = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		// If the load is cancelled or fails without an exception, pl stays null and the
	    		// status tells which.
	    		if (!loader.isCancelled() && !loader.isFailed()) {
		    		final long loadElapsed = timeNow - loader.timestamp;
			    	// The age check applies only when a limit is set. With a limit, a negative
			    	// elapsed time (a saved timestamp later than now) also counts as stale.
			    	if ( maxAgeMillisecs > 0 && ( ((loadElapsed < 0)||(loadElapsed > maxAgeMillisecs)) ) ) {
		    			// Already stale
			    		setStatus(PlaylistStatus.STALE);
		    		}
		    		else
		    		{
		    			// Playlist is fresh
			    		pl = loader.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService receives the playlist here, before the caller sends the
			    		// LOADED broadcast.
			    		AudioService.onPlaylistLoaded(pl);
		    		}
	    		} else {
	    			setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException e) {
	    		// This catch must come before IOException because FileNotFoundException is a
	    		// subclass. The other order does not compile.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return pl;
    }
    
    /**
     * Returns the current status or PlaylistStatus.UNKNOWN if the status has not been initialized or
     * the preferences could not be accessed.
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences( 
				PREFS_NAME, Context.MODE_PRIVATE);
		// If no status has been stored yet, UNKNOWN is returned.
		if( prefs != null && prefs.contains(PREF_STATUS) ) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
    }

	/**
	 * @return true if the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * 
	 * @return true if it's being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}
    
    /**
	 * @return the currently loaded Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// This field is static, so the playlist outlives the service instance, which stops once
		// its intent queue is empty.
		return currentPlaylist;
	}

	/**
	 * @param p the currently loaded Playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Audioplayer_1621607147_bf487324eb_PlaylistManager.currentPlaylist = p;
	}

	/**
     * Saves the specified Playlist to the specified filename.
     * @param filename name of the file to be saved
     */
    private void savePlaylist(Playlist pl, String filename) {   	
    	// A null or empty filename writes nothing. It sets ERROR_SAVING and broadcasts an error
    	// instead.
    	if (pl == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
	    	setStatus(PlaylistStatus.SAVING);
	    	// This replaces any loading loader, so a cancel or onDestroy now acts on the save.
	    	loader = new Playlist.PlaylistLoader(pl);
	    	if (loader != null) {
	    		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
	    	}
    	}
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PREF_STATUS, status);
	}
	
	/**
	 * Sends a PLAYLIST_SAVED broadcast.
	 * @param filename name of the saved file
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatusToPrefs(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences( 
		    PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				ed.commit();
			}
		}
	}
	
	/**
	 * Sends an ERROR broadcast with the current status.
	 * @param filename name of the playlist file, may be null
	 * @param playlistId id of the playlist, may be null
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status set just before the call, so receivers learn which step failed.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	public Audioplayer_1621607147_bf487324eb_PlaylistManager() {
        super(Audioplayer_1621607147_bf487324eb_PlaylistManager.class.getSimpleName());
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While the status is SAVING, the loader is left to finish. Otherwise a loader that is
    	// loading or saving is marked cancelled.
    	if( status != PlaylistStatus.SAVING ) {
    		if (loader != null && (loader.isLoading() || loader.isSaving())) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is absent, the default is 24 hours. A value of 0 or less disables
            	// the age check.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
	            	Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
	            	// Cancellation is checked before the result. A cancelled load reports
	            	// CANCELLED_LOADING even if a playlist was read and already passed to
	            	// AudioService.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	            	}
	            	else if (pl != null) {
	            		if (pl != null) {
		            		Intent i = new Intent();
		            		i.setAction(BROADCAST_PLAYLIST_LOADED);
		            		i.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The playlist is made current before the broadcast, so receivers
		            		// calling getCurrentPlaylist see it.
		            		setCurrentPlaylist(pl);
		            		i.putExtra(EXTRA_FILENAME, filename);
		            		i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		        			broadcastManager.sendBroadcast(i);
	            		}
	            	} else 
	            	{
	            		Intent i = new Intent();
	            		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		i.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The status here is STALE, NOT_FOUND or ERROR_LOADING.
	            		i.putExtra(EXTRA_STATUS, status.name());
	            		i.putExtra(EXTRA_FILENAME, filename);
	            		broadcastManager.sendBroadcast(i);                                                                    
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// This snapshot of the static field keeps the expansion working on one playlist
            	// even if setCurrentPlaylist runs meanwhile.
            	final Playlist p = currentPlaylist;
            	if (p == null) {
            		// Nothing loaded to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = p.id;
            	// Absent resource ids default to 0, and getStringArray throws
            	// Resources.NotFoundException for an id that does not exist.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	boolean save = false;
            	// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
            	if (!"".equals(filename)) {
            		save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);            		
            	}
            	Playlist newp = null;
            	// Nothing in this instance resets cancelled. Once a CANCEL arrives, every later
            	// LOAD or EXPAND it handles reports cancellation.
            	if (cancelled) { // don't expand yet
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, p.id);
            	} else if (p != null) { // expand
            		Resources res = getResources();
            		if (res != null) {
	            		// The new expander takes its id, title and metadata from the current
	            		// playlist, so the result keeps them.
	            		expander = new Playlist.PlaylistExpander(p.id, p.title);
	            		if (expander != null) {
		            		final String[] uris = res.getStringArray(filesResId);
		            		final String[] titles = res.getStringArray(titlesResId);
		            		final String[] descriptions = res.getStringArray(descsResId);
	            			final String[] trackTypes = res.getStringArray(trackTypesResId);        
	            			expander.creator = p.creator;
	            			expander.info = p.info;
	            			expander.annotation = p.annotation;
	            			expander.image = p.image;
		            		newp = expander.expand(uris, titles, descriptions, trackTypes).getResult();
	            		}
            		}
            	} 
            	if (expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);        				
            	} else if (newp != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(newp);
            		if (newp != null) {
	            		Intent i = new Intent();
	            		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            		i.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The expanded playlist is made current before the broadcast, so receivers
	            		// see newp.
	            		setCurrentPlaylist(newp);
	            		i.putExtra(EXTRA_PLAYLIST_ID, newp.id);
	        			broadcastManager.sendBroadcast(i);
            		}
            		if (save) {
            			// Saving happens after the EXPANDED broadcast, so SAVED or ERROR arrives
            			// after EXPANDED.
            			savePlaylist(newp, filename);
            		}
            	} else if (!cancelled) {
            		// Expansion error or impossible to expand: send failure notification
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// If no playlist is loaded, currentPlaylist is null and savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread instead of waiting in the queue, so a
            // running load or expansion can be interrupted. super still queues the intent, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// This ends the service. Intents still queued are not handled, and onDestroy
            	// cancels any running work.
            	stopSelf();
            } 
        }
    	return super.onStartCommand(intent, flags, startId);
    }
}
