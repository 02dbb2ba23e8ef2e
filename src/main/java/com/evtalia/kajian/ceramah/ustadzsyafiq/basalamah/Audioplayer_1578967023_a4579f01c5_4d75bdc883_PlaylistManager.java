/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A LOAD reads a stored playlist
 * into the static current playlist. An EXPAND builds a new playlist from string-array resources on
 * top of that current one, and a SAVE writes the current playlist to a file, so EXPAND and SAVE
 * depend on an earlier load or on setCurrentPlaylist(). Each status change goes through
 * setStatus(), which also stores the status in shared preferences so the static is...() helpers
 * can query it without a service instance. A CANCEL intent is acted on in onStartCommand() on the
 * main thread while the worker may still be busy, which is why the flags and helpers it touches
 * are volatile.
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

public class Audioplayer_1578967023_a4579f01c5_4d75bdc883_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, which getActionPrefix() exposes to
     * receivers; extras use the separate EXTRA_PREFIX below.
     */
    private static final String PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578967023_a4579f01c5_4d75bdc883.PlaylistManager.";
    private static final String PREFS_NAME = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578967023_a4579f01c5_4d75bdc883.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String LOAD = PREFIX + "action.LOAD";
    private static final String EXPAND = PREFIX + "action.EXPAND";
    private static final String SAVE = PREFIX + "action.SAVE";
    private static final String CANCEL = PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Static, so it outlives a single service instance: the playlist a LOAD or EXPAND stores here
     * is what later EXPAND and SAVE intents work on, and other classes read or replace it through
     * getCurrentPlaylist() and setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus(); broadcastError() and the not-loaded
     * broadcast read it, so the status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand(); onHandleIntent() checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so onStartCommand() and onDestroy() can reach the store or
     * builder the worker thread is using and cancel it.
     */
    private volatile Playlist.Store playlistLoader;
    private volatile Playlist.Builder playlistExpander;

    public Audioplayer_1578967023_a4579f01c5_4d75bdc883_PlaylistManager() {
        super("Audioplayer_1578967023_a4579f01c5_4d75bdc883_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service; the max age of 0 turns off the freshness check in
     * loadPlaylist(), so any playlist that loads without failing is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(LOAD, null, ctx, Audioplayer_1578967023_a4579f01c5_4d75bdc883_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the playlist's filename
     * @param maxAge the maximum age in milliseconds of the loaded playlist.
     * If the playlist is older than this, null is returned. Set to zero to
     * disable.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        this.playlistLoader = new Playlist.Store();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before load(), so time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // If the store ends up cancelled or failed without throwing, no status is set here
                // and null is returned, leaving the LOADING status set by onHandleIntent().
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    // Example with maxAge 86400000: a store timestamp 3600000 ms before now gives
                    // age 3600000, which is in range, so the playlist is returned as FRESH; a
                    // timestamp 90000000 ms before now, or one later than now (negative age),
                    // gives STALE and null.
                    long age = now - this.playlistLoader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loadedPlaylist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist before the caller stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status stored by setStatus(), so it works from any component with a Context, and
     * returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
     * constant name makes valueOf() throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the ERROR_SAVING report at the end.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.Store(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The early return keeps a successful save from reaching the error report below.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or when save() throws IOException; the error broadcast
        // carries the filename, which may be null, and no playlist id.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the shared-preferences copy together so this instance and the static
     * readers see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so once setStatus() returns
                // the new value is already stored for readStatus() callers.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the status name at send time; a null filename or playlist id is left out
     * of the intent instead of being sent as a null extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads only the stored status, so it reflects the last
     * status written, which stays in preferences after the service stops.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        boolean result = false;
        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean result = false;
        PlaylistStatus status = readStatus(ctx);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean result = false;
        PlaylistStatus status = readStatus(ctx);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast is sent from onHandleIntent() or methods it calls, which run after
        // onCreate(), so the manager is set before any of them needs it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted when the service is destroyed; a running load or
        // save in any other status, and a running or pending expansion, are cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()) {
                    this.playlistLoader.state = Playlist.Store.State.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // A LOAD intent without this extra uses one day as the maximum age;
                // createLoadIntent() sets 0 instead.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even if a playlist was returned.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast the loaded playlist
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_LOADED_ACTION);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the current one before the broadcast is
                            // sent, so receivers that call getCurrentPlaylist() see it.
                            currentPlaylist = playlist;
                            intent2.putExtra(FILENAME, filename);
                            intent2.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        // broadcast intent that something went wrong
                        Intent intent2 = new Intent();
                        // The status sent here is whatever loadPlaylist() left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the store reported failure without
                        // throwing.
                        intent2.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(STATUS, this.status.name());
                        intent2.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // A null or empty filename fails before any load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist, so a LOAD or setCurrentPlaylist()
                // must come first; otherwise the outer else reports ERROR_EXPANDING with no
                // playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0 when absent; each must name a
                    // string-array resource, since getStringArray() throws
                    // Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // An empty filename turns saving off, but a missing (null) filename still
                    // honours SAVE_AFTER_EXPANDING, and savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false
                    : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist;
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expandedPlaylist = null;
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the source playlist's id, existence status and
                                // metadata, then the tracks from the four resource arrays.
                                this.playlistExpander = new Playlist.Builder(playlist.id, playlist.existenceStatus);
                                if (this.playlistExpander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] trackTitles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.playlistExpander.description = playlist.description;
                                    this.playlistExpander.title = playlist.title;
                                    this.playlistExpander.author = playlist.author;
                                    this.playlistExpander.artwork = playlist.artwork;
                                    expandedPlaylist = this.playlistExpander.addTracks(filenames, trackTitles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // As with loading, cancellation of the builder takes priority over any
                    // playlist it returned.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        // It was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the expanded playlist replaces the
                        // current one and its id is broadcast, so the save below writes the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_EXPANDED_ACTION);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // savePlaylist() sets SAVING again and reports ERROR_SAVING when the current
                // playlist or the filename is null.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService hands intents to one worker thread in turn, so a CANCEL handled there
        // would wait behind the job it is meant to stop; here it sets the flag and cancels the
        // active store and builder at once.
        if ((intent != null) && CANCEL.equals(intent.getAction())){
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.Store.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf() asks the system to stop the service, which leads to onDestroy() and its
            // own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
