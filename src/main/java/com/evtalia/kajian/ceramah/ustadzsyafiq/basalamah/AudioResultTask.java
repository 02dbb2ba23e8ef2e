/*
 * Resolves one item in a fixed order: first the cached file, then the item's path, then
 * connectivity. When it finds nothing, it records a code and a message in fields. doInBackground
 * writes those fields and onPostExecute reads them on the main thread; AsyncTask runs the two in
 * that order, so no lock is used.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Works out, off the main thread, where an item plays from: its downloaded file when the cache
 * holds it, else its path. The listener gets onError first when there is nothing to play, then
 * onResult, with null in that case.
 */
final class AudioResultTask extends AsyncTask<AudioItem, Void, AudioResult> {

    /**
     * The item has no path and no downloaded file.
     */
    static final int ERROR_NO_SOURCE = -1;
    /**
     * The item is not downloaded and the device is offline.
     */
    static final int ERROR_OFFLINE = -3;

    interface AudioResultListener {
        void onResult(AudioResult audioResult);

        void onError(String error, int statusCode);
    }

    private final Context context;
    private final AudioCacheInterface cache;
    private final AudioResultListener listener;
    private String error;
    private int statusCode;

    /**
     * @param cache The audio cache, or null while it is not bound.
     */
    AudioResultTask(Context context, AudioCacheInterface cache, AudioResultListener listener) {
        // Uses the application context, so the task keeps no reference to an activity; it is only
        // needed for strings.
        this.context = context.getApplicationContext();
        this.cache = cache;
        this.listener = listener;
    }

    /**
     * The item's downloaded file, when the cache holds it and it is there; else null.
     */
    static String downloadedFile(AudioCacheInterface cache, AudioItem item) {
        // Both checks matter. If the cache lists a file that is no longer on disk, the item falls
        // through to its path.
        if ((cache != null) && cache.isCached(item.path)) {
            String file = cache.getPath(item.path);
            if (new File(file).exists()) {
                return file;
            }
        }
        return null;
    }

    @Override
    protected AudioResult doInBackground(AudioItem... items) {
        // Precondition: execute is given at least one item. Only the first item is resolved.
        AudioItem item = items[0];
        String file = downloadedFile(cache, item);
        if (file != null) {
            return new AudioResult(file);
        }
        if ((item.path == null) || item.path.isEmpty()) {
            statusCode = ERROR_NO_SOURCE;
            error = context.getString(R.string.nothing_to_play, item.title);
            return null;
        }
        // Connectivity is checked only after no downloaded file was found, so downloaded items
        // still play offline.
        if (!NetworkChecker.isOnline()) {
            statusCode = ERROR_OFFLINE;
            error = context.getString(R.string.offline_not_downloaded, item.title);
            return null;
        }
        return new AudioResult(item.path);
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (result == null) {
            listener.onError(error, statusCode);
        }
        listener.onResult(result);
    }
}
