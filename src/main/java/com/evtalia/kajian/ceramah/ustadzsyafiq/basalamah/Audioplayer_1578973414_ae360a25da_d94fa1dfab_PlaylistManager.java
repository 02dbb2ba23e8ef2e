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
import java.util.concurrent.TimeUnit;

/**
 * An IntentService subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1578973414_ae360a25da_d94fa1dfab_PlaylistManager extends IntentService {

  /**
   * IntentService needs a public no-argument constructor so the system can create it. The simple
   * class name passed to super becomes the worker thread's name.
   */
  public Audioplayer_1578973414_ae360a25da_d94fa1dfab_PlaylistManager () {
    super(Audioplayer_1578973414_ae360a25da_d94fa1dfab_PlaylistManager.class.getSimpleName());
  }

  /**
   * Every action and broadcast name starts with this prefix, so senders and receivers must build
   * names the same way. Extras use EXTRA_PREFIX, which is a different string.
   */
  public static String getPrefix() {
    return "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578973414_ae360a25da_d94fa1dfab.PlaylistManager.";
  }

  /** Intent actions. */
  private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  /** Broadcast actions */
  private static final String BROADCAST_PLAYLIST_LOADED =
      getPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      getPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_ERROR =
      getPrefix() + "broadcast.ERROR";

  /** Prefix shared by all extras. */
  private static final String EXTRA_PREFIX =
      "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.";

  /**
   * Intent actions extras.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Broadcast actions extras.
   */
  private static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "extra.STATUS";

  /** Shared preferences */
  private static final String PREFERENCES_SCOPE =
      "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.Audioplayer_1578973414_ae360a25da_d94fa1dfab.PlaylistManager";
  private static final String PREFERENCES_STATUS =
      "STATUS";

  /**
   * The last loaded or expanded playlist, handed to receivers without serializing it.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * @return The last playlist loaded or expanded, or null.
   * Used to deliver a Playlist object without having to serialize it (e.g., in
   * {@link #BROADCAST_PLAYLIST_LOADED}).
   */
  static Playlist getLoadedPlaylist() {
    // The field is static, so it is shared by all instances of this service and keeps its value
    // after the service is destroyed.
    final Playlist playlist = loadedPlaylist;
    return (playlist);
  }

  /**
   * @param playlist The playlist to keep as the last loaded one.
   */
  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * The service's broadcast manager.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The current playlist status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * @param context Used to get the playlist status from its preferences.
   * @return the service's status. Can be used, for example, to find out if the service is already
   * performing an action.
   */
  static PlaylistStatus loadStatus(final ContextWrapper context) {
    // If no stored status can be retrieved, return the default UNKNOWN one.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences =
        context.getSharedPreferences(PREFERENCES_SCOPE, Context.MODE_PRIVATE);
    // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string no longer names
    // a constant. Renaming a constant therefore affects values already stored.
    if ((preferences != null) && (preferences.contains(PREFERENCES_STATUS))) {
      final String status =
          preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(status);
    }
    return (result);
  }

  /**
   * @param context See {@link #loadStatus(ContextWrapper)}.
   * @return true if the playlist is loading or being expanded.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    boolean result = false;
    // Reads the stored status rather than the instance field, so this works from any component
    // without a running service.
    final PlaylistStatus status = loadStatus(context);
    result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    return (result);
  }

  /**
   * @param context See {@link #loadStatus(ContextWrapper)}.
   * @return true if the playlist is saving or being expanded.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    boolean result = false;
    final PlaylistStatus status = loadStatus(context);
    result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    return (result);
  }

  /**
   * @param context See {@link #loadStatus(ContextWrapper)}.
   * @return true if the playlist is being expanded.
   */
  static boolean isExpanding(final ContextWrapper context) {
    boolean result = false;
    final PlaylistStatus status = loadStatus(context);
    result = (status == PlaylistStatus.EXPANDING);
    return (result);
  }

  /**
   * The loader to load (or save) the playlist with.
   */
  private volatile Playlist.Store loader = null;

  /**
   * The expander that builds a playlist from resource arrays.
   */
  private volatile Playlist.Builder expander = null;

  /**
   * Will be set to true if the service has been canceled.
   */
  private volatile boolean cancelled = false;

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here, before any intent reaches onHandleIntent, so the broadcasts sent from the
    // worker thread always have a manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel current load/expanding operation.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isLoading() || loader.isSaving()) {
          loader.state = Playlist.Store.State.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }

    // Call super's destroy.
    super.onDestroy();
  }

  /**
   * Helper method to perform the load action in the worker thread.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    Playlist playlist = null;
    boolean result = false;
    // Replacing the field lets onDestroy and ACTION_CANCEL reach the loader of the current
    // operation.
    loader = new Playlist.Store();
    if (loader != null) {
      try {
        // Open the playlist file.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        // Check its state.
        result = (loader.isCancelled() == false) && (loader.isFailed() == false);
        if (result) {
          // Calculate the age of the playlist.
          long age = now - loader.timestamp;
          // maxAgeMilliSecs <= 0 turns the age check off. A negative age (a timestamp later than
          // now) counts as stale. Example: with a limit of 86,400,000 ms, a playlist saved
          // 90,000,000 ms ago is STALE.
          result = (maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs));
          if (result) {
            // Create the playlist from the loader's data.
            playlist = loader.getPlaylist(this);
            // FRESH is stored before AudioService is told, so a status lookup made during that
            // call already sees it.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (final FileNotFoundException exception) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException exception) {
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return (playlist);
  }

  /**
   * Helper method to perform the save action in the worker thread.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, a null filename or an empty filename all end in ERROR_SAVING and an error
    // broadcast.
    boolean result = (playlist != null) && (filename != null) && (!"".equals(filename));
    if (result) {
      // Notify the caller that we are saving.
      setStatus(PlaylistStatus.SAVING);

      // Save the playlist.
      loader = new Playlist.Store(playlist);
      result = (loader != null);
      if (result) {
        try {
          loader.save(this, filename);
          // SAVED is stored before the broadcast, so receivers that call loadStatus see it.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (final IOException exception) {
          exception.printStackTrace();
          result = false;
        }
      }
    }
    if (!result) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // filename may be null here; in that case broadcastError leaves out the filename extra.
      broadcastError(filename, null);
    }
  }

  /**
   * Saves the passed status in shared preferences and
   * assign it also to the status variable.
   * @param status The status to save.
   */
  private void setStatus(final PlaylistStatus status) {
    // commit() writes synchronously on the calling thread. A loadStatus call made after a later
    // broadcast therefore reads this value.
    this.status = status;
    storeStatus(PREFERENCES_STATUS, status);
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void storeStatus(final String name, final PlaylistStatus status) {
    final SharedPreferences preferences =
        getSharedPreferences(PREFERENCES_SCOPE, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status sent is the one last set, so callers must call setStatus before this method.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Creates an intent with the load action. Useful if a load action needs to be scheduled
   * using {@link android.app.PendingIntent}s.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1578973414_ae360a25da_d94fa1dfab_PlaylistManager.class);
    if (intent != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns the age check off, so an intent built here loads the file whatever
      // its age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }
    return (intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // onStartCommand runs on the main thread, but intents wait in a queue for the worker thread.
      // Handling cancel here makes it take effect at once. The cancelled flag stays true for the
      // rest of this service instance.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          (loader).state = Playlist.Store.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The intent is still passed to super and queued. onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set the loading status.
        setStatus(PlaylistStatus.LOADING);

        // 24 hours in milliseconds
        final long maxDayMilliSecs = TimeUnit.DAYS.toMillis(1);

        // Get the file name and max-age from the intent's extras.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, the limit is one day (86,400,000 ms). An explicit 0 turns the
        // check off.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            maxDayMilliSecs);
        boolean result = (filename != null) && (!"".equals(filename));
        if (result) {
          // Load the playlist.
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

          // Broadcast the result only if loading hasn't been cancelled.
          result = (!cancelled) && ((loader == null) || (loader.isCancelled() == false)) &&
              ((expander == null) || (expander.isCancelled() == false));
          if (result) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist object goes through the static field, so it is assigned before the
              // broadcast. The intent only carries the id.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
              Intent changeIntent = new Intent();
              changeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING, or
              // LOADING when the loader failed without throwing.
              changeIntent.putExtra(EXTRA_STATUS, status.name());
              changeIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(changeIntent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // Set the expanding status.
        setStatus(PlaylistStatus.EXPANDING);

        // Get the playlist.
        final Playlist playlist = getLoadedPlaylist();
        boolean result = (playlist != null);
        if (result) {
          // Try to read the intent fields.
          final String playlistId;
          final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
          final String filename;
          final boolean save;
          // A missing id reads as 0. getStringArray throws Resources.NotFoundException for an id
          // that does not exist, so all four ids must be supplied.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save needs the flag set and a filename that is not empty. A null filename passes
          // this test, and savePlaylist then rejects it with ERROR_SAVING.
          result = (!"".equals(filename)) &&  (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
              false));
          save = result;
          playlistId = playlist.id;

          // Expand the playlist.
          Playlist newPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          else {
            result = (playlist != null);
            if (result) {
              Resources resources = getResources();
              result = (resources != null);
              if (result) {
                // Create the expander.
                expander = new Playlist.Builder(playlist.id, playlist.existenceStatus);
                result = (expander != null);
                if (result) {
                  // Create the list of resources from their ids.
                  String[] files = (resources != null ?
                      resources.getStringArray(filesResId) : null);
                  String[] titles = (resources != null ?
                      resources.getStringArray(titlesResId) : null);
                  String[] descriptions = (resources != null ?
                      resources.getStringArray(descriptionsResId) : null);
                  String[] trackTypes = (resources != null ?
                      resources.getStringArray(trackTypesResId) : null);

                  // Copy the playlist's settings and expand it.
                  expander.title = playlist.title;
                  expander.artwork = playlist.artwork;
                  expander.author = playlist.author;
                  expander.description = playlist.description;
                  newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // Broadcast the result.
          boolean isCancelled = (expander != null ? expander.isCancelled() : false);
          if (isCancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(newPlaylist);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced with the expanded one before the broadcast, so
            // receivers fetch the new object.
            loadedPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);

            // If 'save' flag is activated, save the new playlist.
            if (save) {
              // This runs after the EXPANDED broadcast. The status then moves to SAVING, and then
              // to SAVED or ERROR_SAVING.
              savePlaylist(newPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Set the saving status.
        setStatus(PlaylistStatus.SAVING);

        // Get the file name from the intent's extras.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Save the playlist.
        final Playlist playlist = loadedPlaylist;
        // Saves the current static playlist. If it is null, savePlaylist stores ERROR_SAVING.
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }
}
