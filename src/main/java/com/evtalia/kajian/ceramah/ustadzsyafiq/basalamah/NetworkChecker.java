/*
 * Static connectivity check through ConnectivityManager.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. The application sets its context once, when
 * it starts.
 */
public class NetworkChecker
{
    /**
     * Set in KajianApplication.onCreate; isOnline needs it set.
     */
    static Context context;

    public static boolean isOnline()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // No connectivity service or no active network reads as offline, and so does a network
        // that is still connecting.
        return network != null && network.isConnected();
    }
}
