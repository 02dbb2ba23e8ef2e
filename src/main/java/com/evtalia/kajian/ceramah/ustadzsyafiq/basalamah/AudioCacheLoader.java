/*
 * On its worker thread, one request at a time, reads the cache file named by the FILENAME extra
 * and registers the resulting map with the cache service under that name. It then broadcasts the
 * action prefix plus the result.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file and registers its map with AudioCacheService.putCacheMap. Answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try
        {
            // A missing file comes out of readFrom as FileNotFoundException, which is caught first
            // because it is a subclass of IOException. Unreadable or truncated content ends in the
            // IOException branch instead.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(this, fileName));
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).putExtras(intent));
    }
}
