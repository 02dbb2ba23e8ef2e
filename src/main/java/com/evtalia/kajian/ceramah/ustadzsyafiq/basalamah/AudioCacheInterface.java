/*
 * Declares what a client can do with the audio cache: set a key's progress, status and
 * availability, start, cancel or delete downloads, switch or merge cache files, and look up items
 * and their file and temp paths.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.app.PendingIntent;

/**
 * The audio cache as its bound client sees it. Keys are track URLs.
 */
public interface AudioCacheInterface
{
    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setAvailable(String key, boolean isAvailable);

    boolean startDownload(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void mergeCache(String cacheFileName);

    void setCurrentFile(String cacheFileName);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean isCached(String key);

    String getPath(String key);

    String getTempPath(String key);
}
