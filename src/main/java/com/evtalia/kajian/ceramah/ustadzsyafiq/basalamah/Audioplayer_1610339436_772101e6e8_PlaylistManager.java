/*
 * An IntentService that loads playlists from storage, expands them with tracks from string-array
 * resources, and saves them, one queued intent at a time on a worker thread. Each step records a
 * PlaylistStatus both in memory and in private SharedPreferences, so other components can poll
 * progress through readStatus and its helpers. Results go out as local broadcasts whose actions
 * start with getActionPrefix(). Loaded or expanded playlists are kept in a static field, which
 * EXPAND and SAVE then read. A CANCEL intent is acted on in onStartCommand, on the main thread, so
 * it can interrupt whatever intent is running.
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

// This service loads, expands and saves Playlists.
// The 'active' Playlist is the playlist currently loaded in the PlaylistManager service.
public class Audioplayer_1610339436_772101e6e8_PlaylistManager extends IntentService
{
    public static final String ACTION_LOAD = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1610339436_772101e6e8.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1610339436_772101e6e8.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1610339436_772101e6e8.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1610339436_772101e6e8.PlaylistManager.action.CANCEL";

    public static final String MAX_AGE_MILLISECS_EXTRA = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILENAME_EXTRA = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.FILENAME";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String FILES_RES_ID_EXTRA = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String STATUS_EXTRA = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared by every instance of the service. It is replaced by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist, and read by the EXPAND and SAVE branches,
     * so EXPAND or SAVE only does useful work after a successful LOAD or an outside
     * setLoadedPlaylist call.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Storage, expander and cancelled are volatile because onStartCommand and onDestroy run on the
     * main thread, while onHandleIntent reads and writes them on the worker thread.
     */
    private volatile Playlist.Store storage;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled = false;
    /**
     * The in-memory copy of the last status that was set. Broadcasts read it for STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1610339436_772101e6e8_PlaylistManager()
    {
        super("Audioplayer_1610339436_772101e6e8_PlaylistManager");
    }

    /**
     * The trailing dot lets broadcast actions be built by appending, e.g. getActionPrefix() +
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() { return "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1610339436_772101e6e8.PlaylistManager."; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist loadedPlaylist) { Audioplayer_1610339436_772101e6e8_PlaylistManager.loadedPlaylist = loadedPlaylist; }

    /**
     * Reads the status that setStatus persists, so other components can check progress without
     * binding. Returns UNKNOWN when no status has been stored. The stored string must be a
     * PlaylistStatus name, or valueOf throws. The file name must match the one in saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1610339436_772101e6e8.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1610339436_772101e6e8_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age
        // loads. An intent that lacks this extra gets the one-day default (86400000 ms = 24 h ×
        // 3600 s × 1000) instead.
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The store is not flagged as cancelled while a save is under way. The expander is
        // cancelled only if it is still pending or running.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
            storage.state = Playlist.Store.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                          86400000L);
                // The error broadcast carries the filename only when it is non-null, so a null
                // name yields an error with no FILENAME_EXTRA.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from the service-wide flag, the store's own state or
                    // the expander. Any one of them wins over a loaded playlist, which is then not
                    // broadcast.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else
                    {
                        // Reached when loadPlaylist returned null without a cancellation.
                        // STATUS_EXTRA then tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(STATUS_EXTRA, status.name());
                        notLoaded.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(notLoaded);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // Each id defaults to 0, which is not a valid resource, so callers must supply
                    // all four array ids or getStringArray throws.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // The empty-string test passes a null filename through. With the flag set,
                    // savePlaylist then rejects the null name and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.Builder(playlist.id, playlist.existenceStatus);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during addTracks discards the
                    // result even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told first. The broadcast then swaps loadedPlaylist
                        // to the expanded list before receivers react.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING. Pollers therefore may never see EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently loaded. A null playlist or an empty
                // filename ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Always use this rather than assigning the field, so readStatus in other components stays in
     * step. commit writes synchronously, so the stored value is current once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Reads the status field, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction(getActionPrefix() + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            error.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            error.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcaster.sendBroadcast(error);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent loaded = new Intent();
            loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so a receiver calling
            // getLoadedPlaylist sees the playlist named in this broadcast.
            Audioplayer_1610339436_772101e6e8_PlaylistManager.loadedPlaylist = playlist;
            loaded.putExtra(FILENAME_EXTRA, filename);
            loaded.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcaster.sendBroadcast(loaded);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent expanded = new Intent();
            expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1610339436_772101e6e8_PlaylistManager.loadedPlaylist = playlist;
            expanded.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcaster.sendBroadcast(expanded);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent saved = new Intent();
        saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(saved);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // This file name and the key "STATUS" must stay identical to the ones readStatus uses.
        SharedPreferences prefs = getSharedPreferences("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1610339436_772101e6e8.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can mark the load as cancelled from
        // the main thread.
        storage = new Playlist.Store();
        if (storage != null)
        {
            try
            {
                // The time is taken before load, so the time spent reading the file does not add
                // to the age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed())
                {
                    long age = now - storage.timestamp;
                    // Example: the file's timestamp is 1000 ms before now and the max age is
                    // 86400000, so age = 1000 and the playlist is FRESH. A timestamp later than
                    // now gives a negative age, which counts as STALE unless the max age is 0 or
                    // less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // pass the loaded playlist on to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any store left from a load. onDestroy will not flag it as cancelled
            // while the status is SAVING.
            storage = new Playlist.Store(playlist);
            if (storage != null)
            {
                try
                {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.Store.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued here, and it reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
