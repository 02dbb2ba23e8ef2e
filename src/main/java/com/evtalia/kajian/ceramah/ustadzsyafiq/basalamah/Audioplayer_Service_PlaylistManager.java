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
 * Manages the loading, expanding, and saving of playlists.
 *
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * Action to send along with the intent to start this service to load a playlist
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    /**
     * Action to send along with the intent to start this service to expand a playlist
     */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    /**
     * Action to send along with the intent to start this service to save a playlist
     */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    /**
     * Action to send along with the intent to start this service to cancel whatever it is
     * currently doing
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    /**
     * Action for broadcast when a playlist has been successfully loaded
     */
    static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    /**
     * Action for broadcast when a playlist has not been loaded and the error has not been
     * described in another broadcast message
     */
    static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action for broadcast when a playlist has been successfully expanded
     */
    static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    /**
     * Action for broadcast when a playlist has been successfully saved
     */
    static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    /**
     * Action for broadcast to describe an error
     */
    static final String ACTION_ERROR =
            getActionPrefix()+"broadcast.ERROR";
    /**
     * Name of the Intent extra containing the id of the Files array resource to use with
     * ACTION_EXPAND. Type=int
     */
    private static final String EXTRA_FILES_RESOURCE =
            "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Name of the Intent extra containing the id of the Titles array resource to use with
     * ACTION_EXPAND. Type=int
     */
    private static final String EXTRA_TITLES_RESOURCE =
            "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Name of the Intent extra containing the id of the Descriptions array resource to use with
     * ACTION_EXPAND. Type=int
     */
    private static final String EXTRA_DESCRIPTIONS_RESOURCE =
            "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Name of the Intent extra containing the id of the Track Types array resource to use with
     * ACTION_EXPAND. Type=int
     */
    private static final String EXTRA_TRACK_TYPES_RESOURCE =
            "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the Intent extra containing the filename. Use this with ACTION_LOAD and
     * ACTION_SAVE to indicate the filename of the playlist to use.
     * Type=String
     */
    private static final String EXTRA_FILENAME =
            "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.FILENAME";
    /**
     * Name of the Intent extra containing the maximum number of milli-seconds that a
     * loaded playlist is considered to be fresh. Use this with ACTION_LOAD. Type=long
     */
    private static final String EXTRA_MAX_AGE =
            "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the Intent extra containing the id of the playlist
     * Type=String
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the Intent extra containing the status of this service.
     * Type=String, the name of a PlaylistStatus.
     */
    static final String EXTRA_STATUS =
            "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.STATUS";
    /**
     * Name of a boolean Intent extra containing the positive indication of saving the playlist
     * after its expansion. Type=boolean
     */
    private static final String EXTRA_SAVE_AFTER_EXPAND =
            "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The time, in milli-seconds, that we are willing to trust a previously-saved playlist,
     * before we regenerate it
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * The current status of this service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current playlist given the state of this service
     */
    private static Playlist currentPlaylist;
    /**
     * The PlaylistBuilder that is expanding the playlist
     */
    private volatile Playlist.Builder playlistBuilder;
    /**
     * The store currently being used for saving or loading
     */
    private volatile Playlist.Store playlistStore;
    /**
     * Indicates if whatever we are doing has been indicated to get cancelled
     */
    private volatile boolean cancelled;
    /**
     * Reference to the singleton instance of the broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent to load the playlist with the given filename.
     *
     * @param context  The context.
     * @param filename The filename of the saved playlist.
     * @return The intent which you can start.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Supply the filename as an extra to the intent so that we know where to load it from
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero means that the saved playlist never counts as stale
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Creates an intent to expand the current playlist from the given array resources and to save
     * it under the given filename afterwards.
     */
    static Intent buildExpandIntent(Context context, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId, String filename) {
        return new Intent(ACTION_EXPAND, null, context, Audioplayer_Service_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RESOURCE, filesResId)
                .putExtra(EXTRA_TITLES_RESOURCE, titlesResId)
                .putExtra(EXTRA_DESCRIPTIONS_RESOURCE, descriptionsResId)
                .putExtra(EXTRA_TRACK_TYPES_RESOURCE, trackTypesResId)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_SAVE_AFTER_EXPAND, true);
    }

    /**
     * Creates an intent to cancel whatever this service is doing.
     */
    static Intent buildCancelIntent(Context context) {
        return new Intent(ACTION_CANCEL, null, context, Audioplayer_Service_PlaylistManager.class);
    }

    /**
     * The prefix to be used for actions and broadcasts relating to this class.
     *
     * @return The prefix.
     */
    public static String getActionPrefix() {
        // Every action and broadcast constant above is built from this prefix during class
        // initialisation. Changing it changes every action string, and receivers registered with
        // the old strings stop matching.
        return "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578967333_4f0e503fce_ac83f502af.PlaylistManager.";
    }

    /**
     * Indicates if this service is expanding the playlist
     *
     * @param applicationContext The application context
     * @return True if the service is expanding the playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper applicationContext) {
        // The status is read from shared preferences rather than the instance field, so callers
        // without a reference to the running service still see it.
        return readStatus(applicationContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if this service is either loading or expanding something
     *
     * @param applicationContext The application context
     * @return True if the service is either loading or expanding something, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates if this service is either saving or expanding something
     *
     * @param applicationContext The application context
     * @return True if the service is either saving or expanding something, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gets the status of this service object.
     *
     * @param applicationContext The application context
     * @return The status of this service object
     */
    static PlaylistStatus readStatus(ContextWrapper applicationContext) {
        // Crash-proofing reading from the preferences to guard against the case where they are
        // not yet there, in which case just return UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one used in saveStatus, or every read falls back to
        // UNKNOWN.
        SharedPreferences preferences = applicationContext.getSharedPreferences(
                "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578967333_4f0e503fce_ac83f502af.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // Stored values are enum constant names. If a constant is renamed, valueOf throws
                // for a value saved under the old name.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Gets the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Kept in a static field, so the playlist stays reachable after the IntentService stops
        // itself once its queue is empty.
        return Audioplayer_Service_PlaylistManager.currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_Service_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Constructs a new class instance with the default name.
     */
    public Audioplayer_Service_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1578967333_4f0e503fce_ac83f502af_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so it must be set before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent works through the queue on the worker thread. A
     * cancel therefore takes effect during a running load or expand, which is why the shared
     * fields are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Deal with a request to cancel the current activity here. The actions check the
        // cancelled flag themselves.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    // The store should just give up what it is doing as far as possible
                    playlistStore.state = Playlist.Store.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    // The builder should just give up what it is doing as far as possible
                    playlistBuilder.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any builder that is still
                // pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass and later reaches the empty branch
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so a save already under way is
        // allowed to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            // Cancel the work of the store, unless we're saving
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.state = Playlist.Store.State.CANCELLED;
            }

        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from buildLoadIntent always carry 0 here. The default of 86,400,000 ms
                // (24 hours) applies only to load intents sent without this extra.
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // A missing or empty filename reports ERROR_LOADING without creating a store.
                if ((filename != null) && (!("".equals(filename)))) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                    // Once loading is complete, publish the result only if neither this service,
                    // the store nor the builder got cancelled; otherwise report the cancellation.
                    if ((!cancelled) && ((playlistStore == null) || (!playlistStore.isCancelled()))
                            && ((playlistBuilder == null) || (!playlistBuilder.isCancelled()))) {
                        if (playlist != null) {
                            // Put up a broadcast
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success, so a failed or
                            // cancelled load keeps the previous one.
                            setCurrentPlaylist(playlist);
                            // Include information on the playlist
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Put up a broadcast saying that the playlist was not loaded
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancellation overrides whatever status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the combined checks report true
                // while the arrays are read and the playlist is built.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                String[] filenames;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                // Expansion works on the current playlist, normally set by an earlier load. With
                // none, ERROR_EXPANDING is broadcast without a playlist id.
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four array ids must be supplied; a missing one defaults to 0, which
                    // names no resource.
                    final int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RESOURCE, 0);
                    final int titlesResID =
                            intent.getIntExtra(EXTRA_TITLES_RESOURCE, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RESOURCE, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RESOURCE, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the extra set to true and a non-empty filename. A null
                    // filename passes this test and is rejected later by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ((!"".equals(filename)) &&
                                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false)));

                    if (cancelled) {
                        // We have been cancelled before expanding, so publish that broadcast
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it from the main thread.
                            this.playlistBuilder =
                                    new Playlist.Builder(
                                            playlist.id,
                                            playlist.existenceStatus);
                            if (this.playlistBuilder != null) {
                                filenames = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                trackTypes = resources.getStringArray(trackTypesResID);
                                // Only the tracks come from the resource arrays; title, author,
                                // description and artwork are copied from the loaded playlist.
                                Playlist.Builder builder = this.playlistBuilder;
                                builder.title = playlist.title;
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;
                                playlist =
                                        builder.addTracks(filenames, titles, descriptions, trackTypes)
                                                .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // If we were cancelled during the playlist expansion, then make that clear
                    // with a broadcast and don't do anything else
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the playlist to the audio service before a possible save
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Put up a broadcast
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // If we said a positive thing about saving the playlist, save the playlist
                        // here now
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVED or ERROR_SAVING, so isExpanding is false from then on.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; onDestroy reads it to leave a
                // running save alone.
                setStatus(PlaylistStatus.SAVING);
                final String currentPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. A null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), currentPlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, cancelling is handled by onStartCommand.
            }
        }
    }

    /**
     * Loads the named playlist. As a side-effect, the status is set.
     *
     * @param filename         The name of the file for the playlist.
     * @param maxPlaylistAge   The number of milli-seconds further back from right now that the
     *                         saved playlist is allowed to have been generated. If the playlist
     *                         is older than this time, then null is returned with the status set
     *                         to PlaylistStatus.STALE.
     * @return The playlist which may be null, if there was an error loading it.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.Store();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Go on only if the store was neither cancelled nor failed
                if ((!playlistStore.isCancelled()) && (!playlistStore.isFailed()))
                {
                    // Example: with a maximum age of 86,400,000 ms, a playlist stamped 90,000,000
                    // ms ago is STALE. A negative age, from a timestamp later than now, is also
                    // STALE, and a maximum of 0 or less skips the check.
                    final long playlistAge = now - playlistStore.timestamp;
                    // Decide if we need to regenerate the playlist
                    if ((maxPlaylistAge > 0) && ((playlistAge < 0) || (playlistAge > maxPlaylistAge))) {
                        // The playlist file is too old, preserve that fact and report
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        // Hand the loaded playlist to the audio service
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fileNotFound) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one or the code does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is stale, missing or unreadable, or when the store was cancelled or
        // failed.
        return playlist;
    }

    /**
     * Saves the given playlist.
     *
     * @param playlist         The given Playlist object.
     * @param filename         The filename at which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Create the playlist store object to send the playlist out
        if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces the field so a cancel from onStartCommand reaches this save.
            playlistStore = new Playlist.Store(playlist);
            if (playlistStore == null) {
                return;
            }
            // Send the playlist out
            try {
                playlistStore.save(this, filename);
                // SAVED is set only if save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the instance field, used by onDestroy and the broadcasts, in step with the persisted
     * copy used by the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578967333_4f0e503fce_ac83f502af.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so readStatus called after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a message saying that we have saved the playlist.
     *
     * @param filename The filename with which this playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a message describing the error that occurred at this time.
     *
     * @param filename         The filename of the playlist being manipulated. Optional.
     * @param playlistId       The id of the playlist. Optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must set the status before broadcasting an error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
