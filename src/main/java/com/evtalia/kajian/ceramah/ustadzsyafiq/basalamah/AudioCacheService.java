/*
 * Runs as an Android service that holds the audio download map for the current cache file and
 * coordinates four helper services: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Requests come in through the AudioCacheInterface methods or start-command
 * actions, and the work is handed off by starting a helper. Helper results return as local
 * broadcasts to four inner receivers, which update the map and re-broadcast AudioCache events to
 * clients. Maps are kept in a static registry keyed by cache file name: startSave fills it before
 * starting the saver, and switchCurrentFile and mergeAndDelete take a loaded map from it. The
 * foreground notification stays up while downloadCount is above zero, and the last finished
 * download triggers a save if anything changed since the last completed save.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheInterface mostly by delegating to cacheMap. Once onDestroy has set the map
 * to null, the query methods return neutral values ("", false or CacheItem.empty()) and the
 * setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
    /**
     * Passed as the first argument to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Set in onCreate. Every broadcast into and out of this service goes through it, so nothing
     * may broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The map of the current cache file. It is replaced by switchCurrentFile and mergeAndDelete,
     * and it is null after onDestroy.
     */
    private AudioCacheMap cacheMap;
    /**
     * Optional client listener. cacheStatusListener forwards each status change to it after the
     * local broadcast has been sent.
     */
    CacheStatusListener clientStatusListener;
    private CacheStatusListener cacheStatusListener;
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener;
    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentFile picks one.
     * Downloads are tagged with this name so their results can be matched to a file later.
     */
    private String currentFileName = "";
    /**
     * Name of the file whose save is in flight, or empty. startSave skips a second save of the
     * same name, and the saver receiver acts only on results for this name.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose plain load is in flight, or empty. loadFile skips a repeat of this
     * name, and the loader receiver reports cancellations and errors only for it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. showForeground raises it, and
     * onDownloadFinished lowers it and clamps it at zero.
     */
    private int downloadCount;
    /**
     * Keys of downloads started by startDownload or reported as DOWNLOADING, not yet finished. The
     * set is null rather than empty, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * A file name to load once the current save ends; empty means there is none.
     */
    private String pendingFileName = "";
    /**
     * Time of the last status change or load. It is compared with lastSaveTime to decide whether a
     * save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the save in flight was started. It becomes lastSaveTime once that save is SAVED.
     */
    private long saveStartTime;

    /**
     * Static registry of maps by cache file name, shared by all instances. putCacheMap creates it
     * lazily, so it is null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Builds both listeners before any map exists, so the first map gets the delete listener.
     * Context methods such as getString are called only when a listener fires, after the service
     * is attached. The status listener is attached to the map later, in onCreate.
     */
    public AudioCacheService()
    {
        super();

        // Turns the result of a delete driven by the map into either a DELETED broadcast or an
        // ERROR broadcast whose message names the target path.
        cacheDeleteListener = new AudioCacheMap.CacheDeleteListener()
        {
            @Override
            public void onDeleted(String from, String to, boolean success)
            {
                if (success)
                {
                    broadcastDeleted(from, to);
                }
                else
                {
                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
                }
            }
        };

        // Until setCurrentFile runs, currentFileName is empty, so entries added to this map belong
        // to no file yet.
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

        cacheStatusListener = new CacheStatusListener()
        {
            @Override
            public void onStatusChanged(String from, CacheItem.Status status)
            {
                // Stamping the change time makes isChangedSinceSave true. That is what later
                // triggers a save from onDownloadFinished, from onDestroy, or from SAVE_CACHE with
                // ONLY_IF_CHANGED.
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.STATUS", status.name());
                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILE", from);

                localBroadcastManager.sendBroadcast(intent);

                if (clientStatusListener != null)
                {
                    clientStatusListener.onStatusChanged(from, status);
                }
            }
        };
    }

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Counts one more download. Calling startForeground with the same ID replaces the notification
     * instead of adding another, and onDownloadFinished removes it when the count returns to zero.
     */
    private void showForeground(Notification notification)
    {
        downloadCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file other than the current
     * one. It does nothing unless all three strings are non-empty.
     */
    private void startUpdater(String cacheFileName, String key, String toPath, Intent downloaderIntent)
    {
        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                key != null && !key.isEmpty() &&
                toPath != null && !toPath.isEmpty())
        {
            Intent updaterIntent = new Intent(
                    "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    this.getApplicationContext(),
                    AudioCacheUpdater.class);

            // All of the download's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
            // first. The three explicit extras are put afterwards, so they override any copied
            // value under the same key.
            if (downloaderIntent != null)
            {
                updaterIntent.putExtras(downloaderIntent.getExtras());
            }

            updaterIntent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.KEY", key);
            updaterIntent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.PATH", toPath);

            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Registers the map for a file name, or unregisters it when the map is null; a null or empty
     * name is ignored. Example: putCacheMap("a", m) followed by getCacheMap("a") returns m, and
     * putCacheMap("a", null) removes the entry.
     */
    public static void putCacheMap(String cacheFileName, AudioCacheMap cacheMap)
    {
        if (cacheFileName != null && cacheFileName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(cacheFileName, cacheMap);
                }
                else
                {
                    cacheMaps.remove(cacheFileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCacheMap, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String cacheFileName)
    {
        if (cacheFileName != null && cacheFileName.length() > 0)
        {
            if (cacheMaps != null)
            {
                return cacheMaps.get(cacheFileName);
            }
        }

        return null;
    }

    /**
     * Sets a flag in private preferences under "notfound_" plus the name; mergeCache checks this
     * flag before loading that file. apply writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String cacheFileName)
    {
        if (cacheFileName != null && cacheFileName.length() > 0)
        {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + cacheFileName, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name and starts AudioCacheSaver with only that name in the
     * intent. Example: while "a" is saving, a second startSave("a") is skipped, but startSave("b")
     * starts and replaces savingFileName, so the later SAVED result for "a" is ignored.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0 && cacheMap != null)
        {
            if (!fileName.equals(savingFileName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(fileName, cacheMap);

                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME", fileName);

                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes fileName the current file. If no map is registered for it, a new empty map becomes
     * current and the old map is dropped without being saved here. Otherwise this service's
     * listeners are attached to the registered map. If performMerge is set and the maps differ,
     * the old current map is merged into the registered one before it becomes current.
     */
    private void switchCurrentFile(String fileName, boolean performMerge)
    {
        AudioCacheMap fileCacheMap = getCacheMap(fileName);

        if (fileCacheMap == null)
        {
            // The empty map is registered before the loader starts, so a later lookup of this name
            // finds this same instance.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fileName, cacheMap);

            loadFile(fileName);
        }
        else
        {
            fileCacheMap.deleteListener = cacheDeleteListener;
            fileCacheMap.statusListener = cacheStatusListener;

            if (performMerge && cacheMap != null && fileCacheMap != cacheMap)
            {
                fileCacheMap.mergeFrom(cacheMap);
            }

            cacheMap = fileCacheMap;
        }

        currentFileName = fileName;
    }

    /**
     * Folds a separately loaded cache file into the current one and removes that file. It acts
     * only on a name other than currentFileName that has a registered map; otherwise it returns
     * false and changes nothing. The current map is merged into the loaded map, which then becomes
     * current. The file is deleted in the background, flagged as not found and dropped from the
     * registry.
     */
    private boolean mergeAndDelete(String cacheFileName)
    {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFileName))
        {
            AudioCacheMap fileCacheMap = getCacheMap(cacheFileName);
            if (fileCacheMap != null)
            {
                if (fileCacheMap != null)
                {
                    fileCacheMap.deleteListener = cacheDeleteListener;

                    fileCacheMap.statusListener = cacheStatusListener;

                    if (fileCacheMap != cacheMap && cacheMap != null)
                    {
                        fileCacheMap.mergeFrom(cacheMap);
                    }

                    cacheMap = fileCacheMap;

                    // Registering under currentFileName keeps the registry pointing at the map now
                    // in use for the current file.
                    putCacheMap(currentFileName, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete callback ignores its result, so a failed delete leaves the file on
                // disk.
                File cacheFile = getFileStreamPath(cacheFileName);
                String path = cacheFile.getAbsolutePath();
                if (cacheFile.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public void onResult(boolean success)
                        {
                            // the result of removing the merged file is ignored
                        }
                    }).execute(path);
                }

                // The flag is set whether or not the file was on disk, so mergeCache skips this
                // name from then on.
                markNotFound(this, cacheFileName);

                if (cacheFileName != null && cacheFileName.length() > 0)
                {
                    if (cacheMaps != null)
                    {
                        cacheMaps.remove(cacheFileName);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Saves the current map only when a status change or load happened after the start of the last
     * completed save.
     */
    private void saveCurrentIfChanged()
    {
        if (isChangedSinceSave())
        {
            startSave(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI", from);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a save started at 1000 completes and sets lastSaveTime to 1000. A status change at
     * 1500 gives 1500 > 1000, so this returns true until a later save completes.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the shared builder once. Later callers change only its text and progress, so every
     * download notification uses the audio_cache channel, the system download icon, and stays
     * ongoing, alerting only once.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Drops the set once it is empty, keeping pendingDownloads null rather than empty.
     */
    private void removePendingDownload(String key)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Sets up the broadcast manager, the notification channel, the status listener of the current
     * map and the four receivers. The null checks keep each receiver from being registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. Low importance with lights and
        // vibration off keeps download notifications quiet, and secret visibility hides them on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The map built in the constructor is kept. A new map is made only when the field is null
        // or holds the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }

        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result broadcast reaches a service being torn down.
     * A last save is then started if needed, and the map is detached from this service's listeners
     * and released. The saver's result for that final save is never received, because its receiver
     * is already gone.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // cacheMap is still set here, so the save has to come before the map is cleared below.
        saveCurrentIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches start actions: START and SET_ITEM only bring the service up. START_NOT_STICKY
     * tells the system not to recreate the service after killing it unless new start commands are
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSave ignores the request.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only when isChangedSinceSave is true.
            // Without it, the save starts subject only to startSave's duplicate check.
            if (!intent.getBooleanExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
            {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            loadFile(fileName);
        }
        else if (action.equals("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.action.DOWNLOAD"))
        {
            startDownload(
                    intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI"),
                    intent.getBooleanExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns the part after the last '/', or after the last '\' when the path has no '/'. For
     * example, /sd/cache/a.mp3 gives a.mp3, C:\x\b.mp3 gives b.mp3, c.mp3 gives c.mp3, and null
     * gives an empty string.
     */
    private static String fileNameOf(String path)
    {
        if (path == null)
        {
            return "";
        }

        int i = path.lastIndexOf('/');
        if (i < 0)
        {
            i = path.lastIndexOf('\\');
        }

        return i >= 0 ? path.substring(i + 1) : path;
    }

    private void saveFile(String cacheFileName)
    {
        startSave(cacheFileName, cacheMap);
    }

    /**
     * ArraySet ignores duplicates. A key added by both startDownload and a DOWNLOADING broadcast
     * is held once and removed once.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Counts one download down; at zero it saves the current map if it changed and removes the
     * foreground notification. Example: with two downloads running the count is 2. The first
     * finish leaves 1 and the notification stays; the second reaches 0 and the notification goes.
     * Extra finishes keep the count at 0.
     */
    private void onDownloadFinished()
    {
        downloadCount--;

        if (downloadCount <= 0)
        {
            downloadCount = 0;

            saveCurrentIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name, unless that name is already loading; the
     * loader receiver clears loadingFileName afterwards. A matching pendingFileName is cleared
     * because its load is now under way.
     */
    void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (!fileName.equals(loadingFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME", fileName);

                loadingFileName = fileName;

                startService(intent);

                if (fileName.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * These setters only forward to the current map, so calls made after onDestroy are dropped.
     */
    @Override
    public void setProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setProgress(String key, int progress, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress, status);
        }
    }

    @Override
    public void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    void broadcastDownloaded(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI", from);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void setAvailable(String key, boolean isAvailable)
    {
        if (cacheMap != null)
        {
            cacheMap.setAvailable(key, isAvailable);
        }
    }

    /**
     * Returns true when the key is already pending, is already on disk, or has been handed to
     * FileDownloader. Returns false when there is no map, the key is empty, or NetworkChecker
     * reports offline. Every path past the pending check shows the notification and counts one
     * download. The paths that do not start FileDownloader count it off again at once.
     */
    @Override
    public boolean startDownload(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A pending key returns before showForeground, so a repeated request is not counted twice.
        if (isPending(key))
        {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        showForeground(notification);

        if (cacheMap != null && key != null && key.length() > 0)
        {
            // Without force, a cached key whose file still exists is only set to READY and
            // announced as already in cache. A cached key whose file is missing falls through to a
            // fresh download.
            if (!force && cacheMap.isCached(key))
            {
                String path = cacheMap.getPath(key);
                if (new File(path).exists())
                {
                    cacheMap.setStatus(key, CacheItem.Status.READY);

                    broadcastAlreadyInCache(key, path);
                    onDownloadFinished();

                    return true;
                }
            }

            if (NetworkChecker.isOnline())
            {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // The cache directory is created before a path is generated inside it. The boolean
                // from mkdirs is not checked.
                new File(cacheMap.getCacheDirectory()).mkdirs();

                String filePath = cacheMap.generatePath(key);

                cacheMap.setPath(key, filePath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI", key);

                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TO_PATH", cacheMap.getPath(key));

                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUTOPLAY", autoplay);

                // Tagging the download with the current file name lets FileDownloaderReceiver tell
                // later whether the result belongs to the file that is current at that time.
                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // OVERWRITE is sent as false whatever force was. Here, force only skips the
                // already-cached check above.
                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // Added to the pending set after the service is started. The receivers count the
                // download off when its DOWNLOADED, CANCELLED or ERROR result arrives.
                addPendingDownload(key);

                return true;
            }
        }

        // No map, an empty key or no network: the count raised by showForeground is taken back at
        // once.
        onDownloadFinished();
        return false;
    }

    @Override
    public String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    void broadcastDeleted(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI", from);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. The loader and saver failures use it,
     * as do download errors that arrive without a message.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a loader run with MERGE_AND_DELETE for another cache file; its LOADED result is
     * folded into the current map by mergeAndDelete. The run is skipped for an empty name, for the
     * current file, and for a file flagged by markNotFound. The name must not be null.
     */
    @Override
    public void mergeCache(String cacheFileName)
    {
        if (cacheFileName.length() > 0)
        {
            boolean notFound = false;
            if (cacheFileName.length() > 0)
            {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (pref != null)
                {
                    notFound = pref.getBoolean("notfound_" + cacheFileName, false);
                }
            }

            if (!notFound && !cacheFileName.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME", cacheFileName);
                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Switches the current cache file. With no current file yet, entries collected so far are
     * merged into the new file's registered map if it has one; otherwise a fresh map is made and
     * loaded. With a current file, its map is registered and saved under its own name first, and
     * nothing is merged. The name must not be null. An empty name does nothing, and so does the
     * current name while a map is set.
     */
    @Override
    public void setCurrentFile(String cacheFileName)
    {
        if (cacheFileName.length() > 0)
        {
            if (cacheMap != null)
            {
                if (cacheFileName.equals(currentFileName))
                {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchCurrentFile(cacheFileName, true);
                }
                else
                {
                    // The map is registered here too, because startSave skips registration when a
                    // save of this name is already running. A later switch back to this file then
                    // finds this map.
                    putCacheMap(currentFileName, cacheMap);

                    saveFile(currentFileName);

                    switchCurrentFile(cacheFileName, false);
                }
            }
            else
            {
                switchCurrentFile(cacheFileName, false);
            }
        }
    }

    boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain download: no force, no autoplay and no autoplay intent.
     */
    @Override
    public boolean download(String key)
    {
        return startDownload(key, false, false, null);
    }

    /**
     * Sends CANCEL to FileDownloader only for a key whose status is QUEUED or DOWNLOADING. For any
     * other status nothing is sent.
     */
    @Override
    public void cancelDownload(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0)
        {
            CacheItem.Status status = cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI", key);
                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Deletes the downloaded file of a cached key, and only while NetworkChecker reports online.
     * It returns true as soon as the key is cached, before the background delete finishes, and the
     * outcome comes as a DELETED or ERROR broadcast. If the file is already gone, the item is
     * marked unavailable and READY at once without a broadcast. A cached key with an empty path
     * returns true with no change.
     */
    @Override
    public boolean deleteCachedFile(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0)
        {
            if (NetworkChecker.isOnline())
            {
                if (cacheMap.isCached(key))
                {
                    String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0)
                    {
                        if (new File(path).exists())
                        {
                            // The map of now, as the field is null once this service is destroyed
                            final AudioCacheMap map = cacheMap;
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                            {
                                @Override
                                public void onResult(boolean success)
                                {
                                    if (success)
                                    {
                                        map.setAvailable(key, false);
                                        map.setStatus(key, CacheItem.Status.READY);

                                        broadcastDeleted(key, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else
                        {
                            cacheMap.setAvailable(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public CacheItem getItem(String key)
    {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean contains(String key)
    {
        return cacheMap != null && cacheMap.contains(key);
    }

    @Override
    public boolean isCached(String key)
    {
        return cacheMap != null && cacheMap.isCached(key);
    }

    @Override
    public String getPath(String key)
    {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    @Override
    public String getTempPath(String key)
    {
        return cacheMap != null ? cacheMap.getTempPath(key) : "";
    }

    void broadcastLoaded(String cacheFileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME", cacheFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String cacheFileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME", cacheFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the five FileDownloader broadcasts. An event is applied when its download was tagged
     * with the current file name or when the current map holds its key. Example: a download starts
     * while "a" is current and finishes after a switch to "b". If b's map holds the URI, the entry
     * is marked there too, and the updater records the download in "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches, so such events are applied only when the current map
            // contains the key.
            boolean isCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    // cacheMap is used without a null check. The receivers are unregistered in
                    // onDestroy before the map is cleared.
                    if (isCurrentFile || cacheMap.contains(from))
                    {
                        String to = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TO_PATH");

                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);

                        addPendingDownload(from);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TO_PATH", to);

                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                boolean markSuccessful = false;

                String from = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (isCurrentFile || cacheMap.contains(from))
                    {
                        String to = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TO_PATH");

                        cacheMap.setAvailable(from, true);

                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    // If the PendingIntent has been cancelled, the exception is
                                    // swallowed and nothing else happens.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // Only a download of the current file, or one still pending, counts off
                        // the foreground total. The check is made before the key is removed from
                        // the pending set.
                        markSuccessful = isCurrentFile || isPending(from);

                        removePendingDownload(from);

                        broadcastDownloaded(from, to);

                        if (markSuccessful)
                        {
                            onDownloadFinished();
                        }
                    }

                    // a download for another cache file is recorded in that file by the updater
                    if (!isCurrentFile)
                    {
                        String path = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TO_PATH");

                        startUpdater(cacheFileName, from, path, intent);
                    }
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (isCurrentFile || cacheMap.contains(from))
                    {
                        // Missing byte counts default to 0, and both are narrowed to int for the
                        // progress bar. The notification reuses the foreground ID, so it replaces
                        // the one shown by startDownload. Example: 512000 of 1024000 bytes shows a
                        // half-full bar labelled with the file name.
                        long done = intent.getLongExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.TO_PATH");

                        String shortName = path != null ? fileNameOf(path) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(shortName)
                                .setProgress((int)total, (int)done, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (isCurrentFile || cacheMap.contains(from))
                    {
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);

                        // The status changes for any matching key. As with DOWNLOADED, the
                        // foreground count drops only for a current-file or pending download.
                        if (isCurrentFile || isPending(from))
                        {
                            removePendingDownload(from);

                            onDownloadFinished();
                        }
                    }
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (isCurrentFile || cacheMap.contains(from))
                    {
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);

                        // A message from the downloader is passed on together with the key;
                        // without one, a generic error is sent.
                        String errorMessage = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILE", from);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if (isCurrentFile || isPending(from))
                        {
                            removePendingDownload(from);

                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Runs with MERGE_AND_DELETE come from mergeCache and are either
     * folded in or flagged as not found. Plain loads count only when they match the current file
     * or the name being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeAndDelete(cacheFileName))
                        {
                            // The change stamp makes the merged entries count as unsaved, so the
                            // next save writes them under the current file.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(cacheFileName);
                        }
                    }
                    else
                    {
                        // A LOADED result for a file that is no longer current is ignored, and
                        // loadingFileName is left as it was.
                        if (cacheFileName.equals(currentFileName))
                        {
                            // Picks up the registered map for the file and merges the in-memory
                            // map into it when they differ, so entries set while the load ran are
                            // carried over.
                            switchCurrentFile(cacheFileName, true);

                            if (cacheFileName.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(cacheFileName);

                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME");
                // Only the load this service is waiting for is reported as cancelled; any other
                // name is ignored.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName))
                {
                    broadcastCancelled(cacheFileName);

                    loadingFileName = "";
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME");

                // A missing file in a merge run is flagged, so mergeCache will not try it again. A
                // missing file in a plain load is reported as an error.
                if (intent.getBooleanExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, cacheFileName);
                }
                else
                {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName))
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME");

                // Errors from merge runs are not reported to clients.
                if (!intent.getBooleanExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.MERGE_AND_DELETE", false))
                {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName))
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's result for a download that belonged to another cache file. Each of the
     * three results counts the download off only if it is still pending. A download already
     * counted off by FileDownloaderReceiver is therefore not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.PATH");

                    // These extras come from the updater's broadcast. startUpdater had put all of
                    // the download's extras into the updater's request.
                    if (intent.getBooleanExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    if (isPending(key))
                    {
                        removePendingDownload(key);

                        broadcastDownloaded(key, path);

                        onDownloadFinished();
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        removePendingDownload(key);

                        onDownloadFinished();
                    }
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        removePendingDownload(key);

                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's result, but only for savingFileName. Each outcome clears savingFileName
     * so the next save of that name can start, then loads pendingFileName if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME");
                // Only the result for the file currently being saved counts. lastSaveTime is when
                // that save started, so changes made while it ran still count as unsaved.
                if (cacheFileName != null && cacheFileName.equals(savingFileName))
                {
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME", cacheFileName);

                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);

                        // Cleared here as well, because loadFile leaves pendingFileName set when
                        // it skips a name that is already loading.
                        pendingFileName = "";
                    }
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName))
                {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(cacheFileName);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }

            if ("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName))
                {
                    // An error also leaves lastSaveTime unchanged, so a later saveCurrentIfChanged
                    // tries again.
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
