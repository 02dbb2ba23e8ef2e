/*
 * Application.onCreate runs before any activity or service is created, so both static fields are
 * set before the network check or the cache reads them.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.app.Application;

import java.io.File;

/**
 * Sets, once when the app starts, what the audio cache needs from a context.
 */
public class KajianApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.context = this;
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio").getPath();
    }
}
