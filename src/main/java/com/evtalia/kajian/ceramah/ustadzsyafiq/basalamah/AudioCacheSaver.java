/*
 * Runs as a foreground IntentService: each start posts a notification, then the worker thread
 * writes the registered map for the requested file name and broadcasts the outcome. A name with no
 * registered map reports ERROR without touching the file. AudioCacheUpdater reuses the
 * constructor, the foreground start and the broadcast, and replaces only onHandleIntent.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME (AudioCacheService.getCacheMap) to that cache file.
 * Answers SAVED or ERROR, echoing the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME";
    private static final String BROADCAST = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass name its worker thread.
     */
    AudioCacheSaver(String name)
    {
        super(name);
    }

    /**
     * Started with startForegroundService, so each start puts the service in the foreground at
     * once; the notification goes when the service stops. The "audio_cache" channel is
     * AudioCacheService's, which starts this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each start, before the intent is queued, so every start is
        // promptly followed by startForeground. Reusing one id keeps a single notification.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        try
        {
            if (cacheMap != null)
            {
                // writeTo holds the map's lock for the whole write, so main-thread changes wait
                // until the file is complete.
                cacheMap.writeTo(this, fileName);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        broadcast(intent, BROADCAST + result);
    }

    void broadcast(Intent request, String action)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(request));
    }
}
