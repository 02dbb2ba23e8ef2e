/*
 * Reuses the saver's foreground start and broadcast, and handles one request at a time on its
 * worker thread. The order is fixed: fill a fresh map, set the key's path, availability and
 * status, write the file, and only then register the map. That way the registered map matches what
 * was written.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is no longer the current one. The record goes into a copy of that
 * file's map, the registered one if there is one, else the one in the file; the copy is saved and
 * registered in place of the old one, so no map in use is changed off the main thread. Answers
 * SAVED or ERROR, echoing the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    private static final String PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.";
    private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try
        {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            AudioCacheMap registered = AudioCacheService.getCacheMap(fileName);
            try
            {
                // mergeFrom copies each record, so the new map shares none with the map it came
                // from.
                cacheMap.mergeFrom(registered != null ? registered : AudioCacheMap.readFrom(this, fileName));
            }
            catch (FileNotFoundException e)
            {
                // the download is the file's first item
            }
            // These setters add the key's record when the merged map had none.
            cacheMap.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            cacheMap.setAvailable(key, true);
            // No status listener fires here, since the fresh map has none set.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.writeTo(this, fileName);
            // Skipped when writing fails: the old registration stays and ERROR is sent.
            AudioCacheService.putCacheMap(fileName, cacheMap);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(intent, BROADCAST + result);
    }
}
