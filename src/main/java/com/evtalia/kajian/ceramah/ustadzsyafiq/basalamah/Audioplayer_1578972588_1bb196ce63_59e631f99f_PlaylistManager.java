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

/**
 * IntentService that loads, expands and saves the shared current playlist on its worker thread,
 * one intent at a time. Status is also written to SharedPreferences so the static
 * isLoading/isSaving/isExpanding checks can read it from other components.
 */
public class Audioplayer_1578972588_1bb196ce63_59e631f99f_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
	 * it, so set the status before sending either.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Member variable referencing the helper object 
    private volatile Playlist.Store loader;
    private volatile Playlist.Builder expander;

    // Member variable to save a reference to the singleton broadcaster object for sending local broadcasts
    private LocalBroadcastManager broadcaster;
    
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class resets it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance. It is replaced only by a successful load
     * or expand.
     */
    private static Playlist currentPlaylist;
	
	public static final String ACTION_LOAD = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILES_RES_ID = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String TAG = "Audioplayer_1578972588_1bb196ce63_59e631f99f_PlaylistManager";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. Used only when a load intent has no max-age extra.
	 */
	private static final long ONE_DAY_MILLISEC = 1000 * 60 * 60 * 24;
	
	private static final String SHARED_PREFS_FILE = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	// Defines a custom constructor
	public Audioplayer_1578972588_1bb196ce63_59e631f99f_PlaylistManager() {
		super(TAG);
	}
	
	// Constructs an intent to invoke the IntentService for loading files
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1578972588_1bb196ce63_59e631f99f_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1578972588_1bb196ce63_59e631f99f_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
		// never get STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Load playlist.
	 *
	 * @param filename the name of the file to load the playlist from
	 * @param maxAgeMillisecs the max age of the file, in milliseconds, beyond which the file will not be used
	 * @return Playlist
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
    	// Instantiates a new loader
        loader = new Playlist.Store();
        Playlist playlist = null;
        
        // If the helper object exists
        if (loader != null) {
        	
            try {
            	// Taken before loading, so the age is measured from when this load started.
            	long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                
                boolean cancelled = loader.isCancelled();
                boolean loadFailed = loader.isFailed();
                
                // Returns without touching the status, so it stays at the caller's LOADING.
                if (cancelled || loadFailed) {
					return null;
                }
                
                // Example: timestamp 1,000,000 and loader.timestamp 400,000 give an age of 600,000 ms
                // (10 minutes). A negative age means the file time is ahead of the clock.
                long contentAge = timestamp - loader.timestamp;
                
                // A max age of 0 or less skips this check. A negative age counts as stale.
                if (maxAgeMillisecs > 0 && (contentAge < 0 || contentAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
                	
                } else {
                	
	            	playlist = loader.getPlaylist(this);
	            	
					setStatus(PlaylistStatus.FRESH);
                    
                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
	                
                }
                
            // Sets an error status if the file was not found or the loading failed
            } catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught before
				// the general handler.
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
            	ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Read load status.
     *
     * @param cw the ambient application context for the request
     * @return PlaylistStatus
     */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_KEY_STATUS)) {
				String default_name = PlaylistStatus.UNKNOWN.name();
				String saved_name = sp.getString(PREF_KEY_STATUS, default_name);
				// Stays UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if
				// the stored name is not a PlaylistStatus constant.
				s = PlaylistStatus.valueOf(saved_name);
			}
		}
		return s;
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings but not the EXTRA_ keys, which use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972588_1bb196ce63_59e631f99f.PlaylistManager.";
	}

	/**
	 * Sets current playlist.
	 *
	 * @param playlist the new playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1578972588_1bb196ce63_59e631f99f_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save playlist.
	 *
	 * @param playlist the playlist
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty filename reports ERROR_SAVING without saving anything. A null filename
		// adds no filename extra to the error.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so a later cancel in onStartCommand reaches this save.
		loader = new Playlist.Store(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}

	/**
	 * Sets load status and writes to SharedPreferences.
	 *
	 * @param s the load status
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		writeStatus(PREF_KEY_STATUS, s);
	}

	/**
	 * Broadcast playlist saved.
	 *
	 * @param filename the filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Create a new Intent object
		Intent localIntent = new Intent();
		
		// Set the Intent action
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		// Set the Intent category
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		// Broadcast the Intent
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Write load status to specified SharedPreferences key.
	 *
	 * @param key the SharedPreferences key
	 * @param s the load status
	 */
	private void writeStatus(String key, PlaylistStatus s) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (sp == null)
			return;
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null)
			return;
		editor.putString(key, s.name());
		// commit writes synchronously, so readStatus elsewhere sees the new value once setStatus
		// returns.
		editor.commit();
	}

	/**
	 * Broadcast error.
	 *
	 * @param filename the filename
	 * @param id the lookup id of the processing Playlist
	 */
	private void broadcastError(String filename, String id) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Puts load status and filename into the Intent
		localIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcaster.sendBroadcast(localIntent);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }
    
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		// broadcaster must be set here, because every send uses it and onHandleIntent always runs
		// after onCreate.
		super.onCreate();
		
		// Gets a handle to the broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished work, but let saving finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.Store.State.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Each branch writes its in-progress status first so readers see it
	 * during the work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	        	
	        	// Set status LOADING
				setStatus(PlaylistStatus.LOADING);
	        	
	        	Intent localIntent = null;
	        	
	            // Get Playlist filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Get the max age, in milliseconds, beyond which the file (if it exists) will not be re-used (default = one day)
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISEC);
				
				// Checked after LOADING was written, so LOADING is immediately replaced by
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
        		
        		// Loads the playlist from the file
        		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        				
				// Cancellation is checked before the result, so a cancel wins over a playlist that
				// did load, and the current playlist is not replaced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Set status CANCELLED
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	        		return;

				// If the playlist was loaded
				} else if (playlist != null) {
					
					if (playlist != null) {
		                // Construct the broadcast
		                localIntent = new Intent();
		            	
		            	// Set the Intent action
		            	localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            	
		            	// Set the Intent category
		            	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	
		            	// Set before the broadcast goes out, so receivers that call
		            	// getCurrentPlaylist see the new playlist.
		            	Audioplayer_1578972588_1bb196ce63_59e631f99f_PlaylistManager.setCurrentPlaylist(playlist);
		            	
		            	localIntent.putExtra(EXTRA_FILENAME, filename);
		            	
		            	// Puts the playlist id into the Intent
		            	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					}
					
				} else {
					// Construct the broadcast
	                localIntent = new Intent();
	            	
	            	// Set the Intent action
	            	localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            	
	            	// Set the Intent category
	            	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	
	            	// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING when
	            	// the file was missing or the load was cancelled.
	            	localIntent.putExtra(EXTRA_STATUS, status.name());
	            	localIntent.putExtra(EXTRA_FILENAME, filename);
            	}

				if (localIntent != null) {
					// Broadcasts the Intent
					broadcaster.sendBroadcast(localIntent);
				}
				
	        } else if (ACTION_EXPAND.equals(action)) {
	        	
	        	// Set status EXPANDING
				setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Intent localIntent = null;
	        	Playlist currentPlaylist = getCurrentPlaylist();

	        	if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
	        	}

	        	final String id = currentPlaylist.id;
	        	Playlist expandedPlaylist = null;
	        	
	        	// All four resource ids need to be supplied. 0 is the default here, and
	        	// getStringArray throws Resources.NotFoundException for an id it cannot find.
	        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still passes here, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					// Set status CANCELLED
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;

				// If current playlist exists, expand it
				} else if (currentPlaylist != null) {

					Resources resources = getResources();

					if (resources != null) {
                        // Keeps the current id and title, so the expanded playlist's id matches
                        // the id in the error broadcasts.
                        expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.existenceStatus);

	                    if (expander != null) {
	                        String[] fileLines = resources.getStringArray(filesResId);
	                        String[] titleLines = resources.getStringArray(titlesResId);
	                        String[] descriptionLines = resources.getStringArray(descriptionsResId);
	                        String[] trackTypeLines = resources.getStringArray(trackTypesResId);

	                        expander.description = currentPlaylist.description;
	                        expander.author = currentPlaylist.author;
	                        expander.artwork = currentPlaylist.artwork;
	                        expander.title = currentPlaylist.title;

	                        expandedPlaylist = expander.addTracks(fileLines, titleLines, descriptionLines, trackTypeLines).build();
	                    }
                    }
				}

				// A cancel during expansion wins over any result from expand.
				if (expander != null && expander.isCancelled()) {
					// Set status CANCELLED
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;

				} else if (expandedPlaylist != null) {
					// Set status EXPANDED
					setStatus(PlaylistStatus.EXPANDED);

                    // Notify AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist);
	                        
	                if (expandedPlaylist != null) {
	                    // Construct the broadcast
	                    localIntent = new Intent();

	                	// Set the Intent action
	                	localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						
						// Set the Intent category
	                	localIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                	// Replaced before the broadcast goes out, so receivers read the expanded
	                	// playlist.
	                	Audioplayer_1578972588_1bb196ce63_59e631f99f_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

	                	// Puts the playlist id into the Intent
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                }

				} else {
					// Set status ERROR
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (localIntent != null) {
					// Broadcasts the Intent
					broadcaster.sendBroadcast(localIntent);
				}
				
				// Runs after the EXPANDED broadcast, so the status moves EXPANDED, SAVING, then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, expandedFilename);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
	        	
	        	// Set status SAVING
				setStatus(PlaylistStatus.SAVING);
				
				// Save current playlist to the specified file
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	final Playlist playlist = getCurrentPlaylist();
				
	        	// With no current playlist, this ends as ERROR_SAVING with an error broadcast.
	        	savePlaylist(playlist, filename);
	        	
				
			} else if (ACTION_CANCEL.equals(action)) {
				
			// Cancelling is handled in onStartCommand
			}
		}
    }

    /**
     * Called by the system every time a client explicitly 
     * starts the service by calling startService() and passes 
     * the Intent ({@code intent}) that you delivered to startService().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
	        
	        // Cancel is handled here on the main thread because onHandleIntent gets intents only
	        // after the running one finishes. It would arrive too late there.
	        if (ACTION_CANCEL.equals(action)) {
	        	
	        	cancelled = true;
	        	
	    		if (loader != null) {
	    			loader.state = Playlist.Store.State.CANCELLED;
	    		}
	    		
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		
	    		stopSelf();
    		}
		}
        
        // super still queues the cancel intent, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
