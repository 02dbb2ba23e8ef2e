/*
 * One callback per change, given the item's key in from and its new status.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Hears each status change of an item in an AudioCacheMap.
 */
public interface CacheStatusListener
{
    void onStatusChanged(String from, CacheItem.Status status);
}
