/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread and reports each result through local broadcasts. Every status change is also written to
 * SharedPreferences, so the static helpers can tell other components what stage the work is in
 * without holding a service instance. A load reads a file through Playlist.Store, checks its age,
 * and stores the result in the static currentPlaylist. Expanding builds a new playlist from
 * currentPlaylist plus four string-array resources, using Playlist.Builder, and can save it
 * afterwards. A cancel request arrives through onStartCommand on the main thread and marks the
 * active store or builder as cancelled.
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

public class Audioplayer_1578966697_b86d03a9a3_b618229f9e_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name below, and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578966697_b86d03a9a3_b618229f9e.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name() string, so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.STATUS";

    /**
     * Preferences file whose only key is STATUS_KEY; saveStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578966697_b86d03a9a3_b618229f9e.PlaylistManager";

    public static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.Store loader;
    private volatile Playlist.Builder expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it, and a successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel request, and never cleared for the life of this instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1578966697_b86d03a9a3_b618229f9e_PlaylistManager() {
        super("Audioplayer_1578966697_b86d03a9a3_b618229f9e_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check, so any readable file is accepted; without this
     * extra, onHandleIntent defaults to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578966697_b86d03a9a3_b618229f9e_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the store is cancelled or failed, the file is stale or missing, or an
     * IOException occurs; in the cancelled or failed case the status is left as LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs.
        loader = new Playlist.Store();
        if(loader == null) {
            return playlist;
        }
        try {
            // Taken before loading, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if(loader.isCancelled() || loader.isFailed()) return playlist;
            // Example: with maxAgeMillis 86400000, a file stamped 172800000 ms before now gives
            // 172800000, which is over the limit, so it is STALE.
            long timeSinceModification = now - loader.timestamp;
            // A positive maximum age rejects playlists that are older than it or dated in the future
            if(maxAgeMillis <= 0 || (timeSinceModification >= 0 && timeSinceModification <= maxAgeMillis)) {
                playlist = loader.getPlaylist(this);
                // FRESH is stored before AudioService is notified.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch(FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN if the key was never written; Enum.valueOf throws IllegalArgumentException
     * for a string that names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper applicationContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String slabel = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(slabel);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast instead of
     * a write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field makes this saving store the one onDestroy inspects.
        loader = new Playlist.Store(playlist);
        try {
            if(loader != null) {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
        }
        catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Both copies are updated together, so the broadcasts sent next and the static readers see the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, blocking the worker thread until the status is stored.
            editor.commit();
        }
    }

    /**
     * Sends the current status name, so receivers can tell which stage failed; the file name and
     * id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so any holder of a
     * ContextWrapper can call them.
     */
    static boolean isExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any onHandleIntent call uses it to send broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the store is left alone; otherwise a store that is loading
        // or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.Store.State.CANCELLED;
            }
        }
        // A builder that is pending or running is cancelled as well.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents here one at a time, in arrival order, on a single worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes 0 to turn the
                // limit off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loading: the flag, the store's state, or a builder
                // cancelled earlier all turn the result into CANCELLED_LOADING.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if(playlist != null) {
                    if(playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver calling getCurrentPlaylist gets the
                        // new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, fileName);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from the status, e.g. STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the store failed without an exception.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(i);

                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;

                String playlistId = sourcePlaylist.id;
                // Each id defaults to 0, which names no resource, so getStringArray would throw
                // Resources.NotFoundException if the extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off; a null name still passes here, and savePlaylist
                // then answers it with ERROR_SAVING.
                boolean saveAfterExpanding =
                        ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before building, so a cancel that came during an earlier request skips
                // the work.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The builder keeps the source id and existence status, copies its
                        // metadata, then appends tracks from the four parallel arrays.
                        expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.existenceStatus);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.title = sourcePlaylist.title;
                            expander.artwork = sourcePlaylist.artwork;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel from the main thread that arrived while build() was running.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Saving comes after the EXPANDED broadcast, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist or the name
                // is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Store.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // After the flags are set, the service is asked to stop; super still queues the
                // cancel intent, which onHandleIntent ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
