/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Work arrives as ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, which
 * onHandleIntent handles one at a time, while ACTION_CANCEL is caught in onStartCommand on the
 * main thread so it can flag work already running. Every status change goes through setStatus,
 * which keeps it in a field and in SharedPreferences so static helpers such as isLoading can read
 * it from other components. The last loaded or expanded playlist sits in a static field, and
 * EXPAND and SAVE work on it, so a LOAD or setCurrentPlaylist must come first.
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

public class Audioplayer_1578972229_a7c70a229c_c1e7d9eaf7_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX =
		"com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972229_a7c70a229c_c1e7d9eaf7.PlaylistManager.";
	static final String EXTRA_PREFIX =
		"com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.";
	static final String PREFERENCES_NAME =
		"com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578972229_a7c70a229c_c1e7d9eaf7.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty; written by LOAD and EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the Store for the latest load or save, so onDestroy and ACTION_CANCEL can reach it.
	 */
	private volatile Playlist.Store pl_loader;
	private volatile Playlist.Builder pl_expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which tests maxAgeMillis > 0;
	 * without this extra, onHandleIntent uses one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578972229_a7c70a229c_c1e7d9eaf7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the store is cancelled or failed, when the data is stale, when the file is
	 * missing or on an IOException; on cancel or failure the status stays LOADING as set by the
	 * caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		pl_loader = new Playlist.Store();
		if (pl_loader != null) {
			try {
				// Taken before load, so age is measured from the start of loading.
				long now = System.currentTimeMillis();
				pl_loader.load(this, filename);

				if (pl_loader.isCancelled() || pl_loader.isFailed()) {
					// Nothing to read
				} else {
					long age = now - pl_loader.timestamp;
					// Example: a timestamp two days old gives age 172800000, above a 86400000
					// limit, so STALE and null; a negative age, a timestamp in the future, is also
					// stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = pl_loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String sValue = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not an enum name.
			result = PlaylistStatus.valueOf(sValue);
		}
		return result;
	}

	/**
	 * A prefix for action names in broadcast intents.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast;
	 * otherwise the playlist is wrapped in a new Store and written, and success sets SAVED before
	 * BROADCAST_PLAYLIST_SAVED goes out.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		pl_loader = new Playlist.Store(playlist);
		if (pl_loader != null) {
			try {
				pl_loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Persisting on every change is what lets readStatus, isLoading and isSaving see progress
		// from outside the service.
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes at once rather than later, so a readStatus right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status name in the broadcast, so each caller sets the error status first.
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, and isSaving below counts it too, as an expand may end
		// in a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
  }

  public Audioplayer_1578972229_a7c70a229c_c1e7d9eaf7_PlaylistManager() {
    // The name is given to the worker thread of the IntentService.
    super(Audioplayer_1578972229_a7c70a229c_c1e7d9eaf7_PlaylistManager.class.getSimpleName());
  }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, and onCreate runs before any onHandleIntent.
		broadcastManager =  LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active save is not cancelled here, so a playlist being written is left to finish; a
		// load, or a Store left mid-way, is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && pl_loader != null) {
			if (pl_loader.isLoading() || pl_loader.isSaving()) {
				pl_loader.state = Playlist.Store.State.CANCELLED;
			}
		}
		if (pl_expander != null && (pl_expander.isPending() || pl_expander.isRunning())) {
			pl_expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always sends 0.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading and wins over the result, so a
					// playlist read before the cancel is not broadcast as loaded.
					if (cancelled
						|| (pl_loader != null && pl_loader.isCancelled())
						|| (pl_expander != null && pl_expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent messageComplete = new Intent();
								messageComplete.setAction(BROADCAST_PLAYLIST_LOADED);
								messageComplete.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								messageComplete.putExtra(EXTRA_FILENAME, filename);
								messageComplete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(messageComplete);
							}
						} else {
							// The status extra tells receivers whether the cause was STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the store was cancelled or
							// failed.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local copy hides the static field; the static is written back by its full
				// name once the expand succeeds.
				Playlist currentPlaylist = Audioplayer_1578972229_a7c70a229c_c1e7d9eaf7_PlaylistManager.currentPlaylist;

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					Playlist playlist = null;
					Resources resources = null;
					String filename;
					boolean saveAfterExpanding;

					String currentId = currentPlaylist.id;

					// Get the resource ids of the file names, titles, descriptions and track types
					filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off; a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding =
						(!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null &&
						(resources = getResources()) != null) {
						// The new builder keeps the current id and existenceStatus and copies
						// author, title, description and artwork, then adds tracks from the four
						// parallel resource arrays.
						pl_expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.existenceStatus);
						if (pl_expander != null) {
							String[] complete_file_names = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							pl_expander.author = currentPlaylist.author;
							pl_expander.title = currentPlaylist.title;
							pl_expander.description = currentPlaylist.description;
							pl_expander.artwork = currentPlaylist.artwork;
							playlist = pl_expander
								.addTracks(complete_file_names, titles, descriptions, trackTypes)
								.build();
						}
					}
					// A cancelled builder is checked before the result, so a cancel wins over a
					// built playlist.
					if (pl_expander != null &&  pl_expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast and before
						// any save, and the save sets its own SAVING and SAVED or error status.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent messageComplete = new Intent();
							messageComplete.setAction(BROADCAST_PLAYLIST_EXPANDED);
							messageComplete.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1578972229_a7c70a229c_c1e7d9eaf7_PlaylistManager.currentPlaylist = playlist;
							messageComplete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(messageComplete);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				Playlist playlist = null;
				String filename;

				// savePlaylist sets SAVING again on success, or ERROR_SAVING if the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);

				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here, not in the queue, so the flag and cancels reach a LOAD or EXPAND
			// already running on the worker thread; the intent is still passed to super, and
			// onHandleIntent matches no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (pl_loader != null) {
					pl_loader.state = Playlist.Store.State.CANCELLED;
				}
				if (pl_expander != null) {
					pl_expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy cancelling any pending or
				// running builder.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
