/*
 * Loads, expands and saves playlists on an IntentService worker thread, one request at a time, and
 * reports each outcome through local broadcasts. The intent's action picks the branch in
 * onHandleIntent. A load or expand hands its resulting playlist to AudioService and stores it in
 * the static currentPlaylist, which later expand and save requests read. Every state change goes
 * through setStatus, which keeps the status field and a SharedPreferences entry in step, so the
 * static helpers can query progress from any ContextWrapper without a service instance. A cancel
 * intent is handled in onStartCommand on the main thread, so it can flag the current Store or
 * Builder while the worker thread is still busy with an earlier request.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578964820_1cb5106979_4c0726f859_PlaylistManager extends IntentService {
	public static String getNamespace() { return "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager."; }
	private final static String ACTION_LOAD_PLAYLIST = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND_PLAYLIST = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager.action.CANCEL";
	
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.Store loader;
	private volatile Playlist.Builder expander;
	/**
	 * Mirrors the persisted STATUS entry; broadcastError and broadcastQuietError copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset for the life of this service instance, so every
	 * later load or expand in the same instance takes its cancelled path.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared across service instances and stays set after the service stops;
     * broadcastLoaded, broadcastExpanded and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Preferences file whose single key "STATUS" holds a PlaylistStatus constant name.
     */
    private static final String PREFS_NAME = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964820_1cb5106979_4c0726f859.PlaylistManager.broadcast.ERROR";

    public Audioplayer_1578964820_1cb5106979_4c0726f859_PlaylistManager() {
		super("Audioplayer_1578964820_1cb5106979_4c0726f859_PlaylistManager");
	}

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist; the one-day
     * default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1578964820_1cb5106979_4c0726f859_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns UNKNOWN when no STATUS key exists yet. Otherwise valueOf needs the stored string to
     * match a constant name exactly, which holds for values written by writeStatus because it
     * stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) 
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; } 
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; };
	
	/**
	 * Reads the persisted status, not the service field, so the answer is the last value written
	 * by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
	    PlaylistStatus status = readStatus(cw);
	    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
	
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A Store is left alone while the status is SAVING, so a save in progress is not flagged
		// cancelled; a load in progress in any other status is.
		if (status != PlaylistStatus.SAVING && this.loader != null) {
			if (loader.isLoading() || loader.isSaving()) loader.state = Playlist.Store.State.CANCELLED;
		}
		if (this.expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancellation works by flags: the Store state and the Builder's cancel are checked by
			// onHandleIntent after the work returns, and cancelled blocks any expand not yet
			// started.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.Store.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel(); 
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super; it reaches onHandleIntent, whose CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename ends the load at once with ERROR_LOADING and an
				// error broadcast that carries no filename.
				if ( filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist temp = loadPlaylist(filename, maxAgeMillisecs);
				// The result is reported only if nothing was cancelled. A null result then sends
				// PLAYLIST_NOT_LOADED with the status loadPlaylist set; for example a file older
				// than the max age gives EXTRA_STATUS "STALE".
				if (!cancelled && 
						(loader == null || !loader.isCancelled()) && 
						(expander == null || !expander.isCancelled())) 
				{	
				    if (temp != null) {
				        broadcastLoaded(filename, temp);
				    } else {
				        broadcastQuietError(BROADCAST_PLAYLIST_NOT_LOADED, filename, null);
				    }
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				return;
			} if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expanding needs a current playlist; without one it reports ERROR_EXPANDING with
				// neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist temp = null;
				
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each id defaults to 0 when absent, and each one is passed straight to
					// getStringArray, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Saving after expansion needs both a non-empty filename and the save extra
					// set to true.
					if (!"".equals(filename)) save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    
				    if (!cancelled) {
				    	Resources resources = null;
				    	if (playlist != null) resources = getResources();
				    	if (resources != null) {
				    		// The new Builder keeps the current playlist's id and existenceStatus.
				    		// The lines below copy title, description, author and artwork, so only
				    		// the tracks come from the resource arrays.
				    		expander = new Playlist.Builder(playlist.id, playlist.existenceStatus);
						    
				    		if (expander != null) {
							    String[] files = resources.getStringArray(filesResId);
						    	String[] titles = resources.getStringArray(titlesResId);
						    	String[] descriptions = resources.getStringArray(descriptionsResId);
						    	String[] trackTypes = resources.getStringArray(trackTypesResId);
						    	expander.title = playlist.title;
						    	expander.description = playlist.description;
						    	expander.author = playlist.author;
						    	expander.artwork = playlist.artwork;
						    	// addTracks receives the four arrays as read; how entries are
						    	// paired is up to Builder.
						    	temp = expander.addTracks(files, titles, descriptions, trackTypes).build();
				    		}
				    	}    	    	
				    } else {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlist.id);
				    	return;
				    }
				    
				    // Cancellation is checked after the build, because cancel may have reached the
				    // Builder while addTracks or build ran.
				    if (this.expander != null && expander.isCancelled()) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
				    } else if (temp != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService is told first; broadcastExpanded then makes temp the
				    	// current playlist before receivers are notified.
				    	AudioService.onPlaylistExpanded(temp);
				        broadcastExpanded(null, temp);
				        // The save sends its own SAVED or error broadcast after the EXPANDED one,
				        // and changes the status from EXPANDED to SAVING and then SAVED or
				        // ERROR_SAVING.
				        if (save) savePlaylist(temp, filename);
				    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
				    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again and handles a null current playlist or a missing
				// filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);					
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}		
	}
	
	/**
	 * Loads a playlist from the given file. If the stored playlist is older than
	 * <i>maxAgeMillisecs</i>, the status is set to stale and nothing is returned.
	 * 
	 * @param filename	filename to load playlist from.
	 * @param maxAgeMillisecs	maximum age for loaded playlist; 0 or less disables the check.
	 * @return	{@link Playlist} or null in case of errors.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist temp = null;
		// Assigning the new Store to the field lets cancel and onDestroy reach the load while it
		// runs.
		loader = new Playlist.Store();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the stored timestamp to the start of this load. With
					// maxAge 86400000 and a timestamp 90000000 ms before start, the elapsed time
					// exceeds the max, so the status becomes STALE and null is returned; a
					// timestamp later than start gives a negative age and is also stale.
					long elapsedTime = startTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return temp;
					}
					temp = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// Only a fresh, uncancelled and unfailed load reaches AudioService; a
					// cancelled or failed load returns null and leaves the status at LOADING.
					AudioService.onPlaylistLoaded(temp);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return temp;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Success returns early after the SAVED broadcast; every other path, including bad
		// arguments and IOException, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a Store that wraps the playlist lets onDestroy see that a save
			// is running.
			loader = new Playlist.Store(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are always set together, so readStatus and the broadcast extras
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns; blocking is acceptable because this runs on the worker
				// thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so a receiver that calls
        // getCurrentPlaylist gets the playlist this broadcast announces.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
	}
	
    private void broadcastQuietError(String broadcast, String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so it reports whatever setStatus last
        // stored, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
	
	private void broadcastExpanded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
