/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread and
 * reports each outcome over LocalBroadcastManager. A LOAD intent reads a playlist file through
 * Playlist.Store and, on success, makes the result the static currentPlaylist. EXPAND and SAVE
 * then work on that current playlist, so a load or setCurrentPlaylist call must come first. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * queries such as isLoading can read progress without a service instance. CANCEL is intercepted in
 * onStartCommand, which flags cancellation and stops the running Store or Builder.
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

public class Audioplayer_1578965431_eff4f4781e_b4a732b9cf_PlaylistManager
		extends
		IntentService {
	/**
	 * Broadcast actions
	 */
	private static final String BROADCAST_PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578965431_eff4f4781e_b4a732b9cf.PlaylistManager.broadcast.";
	/**
	 * Receivers match these actions and read EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID to
	 * learn the outcome.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Intent Actions & Extras
	 */
	private static final String ACTION_PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578965431_eff4f4781e_b4a732b9cf.PlaylistManager.";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	protected static final String EXTRA_PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Others
	 */
	private static final String STORE = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578965431_eff4f4781e_b4a732b9cf.PlaylistManager";
	protected static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist; LOAD and EXPAND replace it through their broadcast helpers.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Instance variables
	 */
	private volatile Playlist.Store loader;
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled; // set by ACTION_CANCEL; aborts
										// loading and expanding
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1578965431_eff4f4781e_b4a732b9cf_PlaylistManager() {
		super("Audioplayer_1578965431_eff4f4781e_b4a732b9cf_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file built by this intent
	 * is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1578965431_eff4f4781e_b4a732b9cf_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * The field feeds the broadcast extras, and the stored copy feeds the static is* queries; both
	 * must change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(STORE,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
			if (sharedPreferenceEditor != null) {
				sharedPreferenceEditor.putString(key, status.name());
				// commit writes synchronously, so a status read through getStoredStatus right
				// after this call already sees the new value.
				sharedPreferenceEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(STORE,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			storedStatus = PlaylistStatus.valueOf(sp.getString(
					STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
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

	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus storedStatus = getStoredStatus(context);
		if (storedStatus == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean isLoading = false;
		PlaylistStatus storedStatus = getStoredStatus(context);
		if (storedStatus == PlaylistStatus.LOADING
				|| storedStatus == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus storedStatus = getStoredStatus(context);
		if (storedStatus == PlaylistStatus.SAVING
				|| storedStatus == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is in progress the Store is left running so the file write can finish; any
	 * running or pending expansion is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.Store.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Applies only when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L); // 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// The cancel flags are checked after the blocking load, because ACTION_CANCEL
					// arrives through onStartCommand on another thread while loadPlaylist is still
					// running.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result leaves the status loadPlaylist set, such as STALE or
					// NOT_FOUND, and that status travels in the not-loaded broadcast.
					if (loadedPlaylist != null) {
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, so the save fails with ERROR_SAVING if no
				// load or expansion has set one.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					Playlist playlist = null;
					Playlist expandedPlaylist = null;
					// The id is captured here so the error broadcasts below can still report it.
					String currentPlaylistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces no save; a null filename leaves the choice to the
					// extra, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false
							: intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						playlist = currentPlaylist;
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before the build so that onStartCommand and
								// onDestroy can cancel a build that is still running.
								expander = new Playlist.Builder(
										playlist.id, playlist.existenceStatus);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descResId);
									String[] types = resources
											.getStringArray(typesResId);
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									// The four arrays are passed in the same order, so entry i of
									// each array describes the same track.
									expandedPlaylist = expander
											.addTracks(files, titles,
													descriptions, types)
											.build();
								}
							}
						}
					}
					boolean expandingCancelled = expander != null
							&& expander.isCancelled();
					if (expandingCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, and then the broadcast makes the
							// expanded playlist current before any save.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that explains the failure, for example NOT_FOUND or STALE set by
		// loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist,
			String filename) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigning currentPlaylist here is what makes a successful load available to later
			// EXPAND and SAVE intents.
			currentPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is always sent, and the filename and id only when known, so receivers must handle
	 * missing extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Store.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Other actions are passed on so that IntentService queues them for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.Store();
		Playlist playlist;
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return null;
				}
				if (loader.isFailed()) {
					return null;
				}
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
				// age exceeds maxAge and the result is STALE; a timestamp in the future gives a
				// negative age and is treated as stale too.
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set only after every check has passed, and AudioService is notified
				// before the caller broadcasts.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		} else {
			playlist = null;
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A new Store wrapping the playlist replaces any loader from a previous load, and
			// onDestroy's SAVING check then keeps it running.
			loader = new Playlist.Store(playlist);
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
}
