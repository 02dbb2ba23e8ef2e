/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each outcome is reported through a local broadcast, and the status is persisted in
 * private shared preferences so that other components can poll it through readStatus and its
 * helpers. LOAD reads a stored playlist through a Playlist.Store and keeps it only if it is recent
 * enough, EXPAND rebuilds the current playlist with tracks from four string-array resources, and
 * SAVE writes the current playlist to a file. The static currentPlaylist is shared across
 * requests: a successful load or expand replaces it, while EXPAND and SAVE read it, so those need
 * a prior load or setCurrentPlaylist call. CANCEL is intercepted on the main thread and flags the
 * running work.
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

public class Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager extends IntentService {
    /**
     * Preferences file that setStatus writes and readStatus reads; both must use this same name
     * and STATUS_KEY.
     */
    private static final String FILENAME_SHPREF = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964244_18bc1a5cd3_eddab7cce7.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    static final String ACTION_PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578964244_18bc1a5cd3_eddab7cce7.PlaylistManager.";
    /**
     * Extras use a different prefix from the actions, so senders must build keys from these
     * constants rather than from ACTION_PREFIX.
     */
    static final String EXTRA_PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.";
    static final String LOAD = ACTION_PREFIX + "action.LOAD";
    static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String SAVE = ACTION_PREFIX + "action.SAVE";

    static final String FILES_RESID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RESID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RESID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RESID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives each service instance; an IntentService stops once its queue
     * drains, and the next instance still sees the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread by onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.Store loader;
    private volatile Playlist.Builder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager() {
        super("Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist sets SAVING before writing, so a save in progress is left to finish, while
        // a running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.Store.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here on the main thread because onHandleIntent handles queued intents in
            // order, so a CANCEL would otherwise wait until the current job ended. The flag is
            // never cleared, so later LOADs handled by this same instance are reported as
            // cancelled.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.Store.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued; onHandleIntent then ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFileName);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra the limit is 86400000 ms, that is, 24 hours.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                Playlist playlist = null;

                // A null or empty name ends in ERROR_LOADING without touching the store.
                if (filename != null && !"".equals(filename))
                    // Carga la lista de reproducción guardada con ese nombre...
                    playlist = loadPlaylist(filename, maxAgeMillis);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Si la carga o la expansión de la lista de reproducción han sido
                // canceladas, no continúa...
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Any playlist already returned is discarded; the status sent is
                    // CANCELLED_LOADING even if loadPlaylist had set FRESH.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Si la carga de la lista de reproducción ha ido bien, resultando en una nueva lista...
                    if (playlist != null)
                        broadcastLoaded(filename, playlist);
                    else
                        broadcastNotLoaded(filename);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // Kept in a local because broadcastExpanded replaces currentPlaylist.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    // Read up front so the cancellation branch below can still report the id.
                    final String oldPlaylistId = oldPlaylist.id;

                    // Obtiene del intent los identificadores de las listas de recursos con
                    // nombres de ficheros, títulos, descripciones y tipos de pista...
                    final int filesResId = intent.getIntExtra(FILES_RESID_EXTRA, 0);
                    // An absent extra gives id 0, which getStringArray rejects with
                    // Resources.NotFoundException; nothing here catches it, so all four extras
                    // must be set.
                    final int titlesResId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) && !"".equals(filename);
                    playlist = null;

                    // Cancelled before any building starts, so no expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the old playlist's id and existence status,
                                // then gets its metadata copied and the four resource arrays
                                // passed to addTracks before build makes the new playlist. It is
                                // kept in a field so CANCEL and onDestroy can cancel it from the
                                // main thread.
                                expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.existenceStatus);
                                if (expander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = oldPlaylist.description;
                                    expander.title = oldPlaylist.title;
                                    expander.author = oldPlaylist.author;
                                    expander.artwork = oldPlaylist.artwork;
                                    playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after build because a CANCEL can arrive during it; a cancelled
                    // expansion is not broadcast even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else {
                        if (playlist != null) {
                            // AudioService is told about the new playlist before broadcastExpanded
                            // replaces currentPlaylist and before any save.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            // Si la expansión de la lista de reproducción ha ido bien, resultando en una nueva lista...

                            if (playlist != null)
                                broadcastExpanded(playlist);

                            // Si hay que guardar el resultado de la expansión...
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        }
                        else {
                            // build gave no playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylist.id);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id is reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever playlist is current; with none, or with a null or empty name,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                // La cancelación se procesa en onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the store neither failed nor was cancelled and its timestamp is
     * within maxAgedMillisecs; otherwise returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgedMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.Store();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when the request started, not from
                // when reading finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Según el estado de carga, devuelve la lista de reproducción cargada o
                // indica que está caducada...
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // With a limit of 86400000 and a timestamp 90000000 ms before now, the age
                    // exceeds the limit, so the status is STALE and null is returned. A negative
                    // age, meaning a timestamp ahead of now, is also stale unless the limit is 0
                    // or less.
                    if (maxAgedMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgedMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService sees only fresh playlists; currentPlaylist is set later, by
                        // broadcastLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other read errors, so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Guarda la lista de reproducción dada en el fichero indicado...
     *
     * @param playlist Objecto de lista de reproducción a guardar.
     * @param filename Nombre del fichero donde guardar la lista de reproducción.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Si la lista de reproducción y el nombre del fichero donde guardarla son válidos,
        // intenta guardarla o error en caso contrario...
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field so CANCEL can mark this save cancelled.
            loader = new Playlist.Store(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }

        // Reached both for invalid arguments and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status, which the broadcasts report, and the persisted one in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(FILENAME_SHPREF, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value; blocking is acceptable on this worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports the status at the moment of sending, for example CANCELLED_EXPANDING or
        // ERROR_SAVING, set just before the call.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(FILENAME_EXTRA, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending so receivers that call getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status sent here explains why no playlist came back, such as STALE, NOT_FOUND or
     * ERROR_LOADING. It stays LOADING if the store reported failure without throwing.
     */
    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As in broadcastLoaded, replaced before receivers are notified; the old playlist
            // survives only in onHandleIntent's local.
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Lets code outside this package match action and broadcast names, since the constants
     * themselves are package-private.
     */
    public static String getActionPrefix() {
        return Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Establece la lista de reproducción actual.
     *
     * @param playlist Objeto de la lista de reproducción a establecer como actual.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Devuelve la lista de reproducción actual.
     *
     * @return Referencia al objeto de la lista de reproducción actual o <code>null</code>
     * si no hay ninguna lista de reproducción actual.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.FILENAME_SHPREF, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.STATUS_KEY))
            status = PlaylistStatus.valueOf(preferences.getString(Audioplayer_1578964244_18bc1a5cd3_eddab7cce7_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expansion also counts as loading, since it builds a new playlist just as a load does.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expansion can end with a save within the same
        // request.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
