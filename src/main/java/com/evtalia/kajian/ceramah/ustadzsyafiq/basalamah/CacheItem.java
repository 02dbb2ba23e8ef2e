/*
 * Mutable record whose defaults (READY, progress 0, empty path, not available) are also what empty
 * returns for a key the cache does not hold.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * What the audio cache knows of one key (a track URL): its download status and progress, the
 * path of its file, and whether that file is there to play.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.READY;
    public int progress;
    public String path = "";
    public boolean available;

    /**
     * The item of a key that the cache does not hold.
     */
    public static CacheItem empty()
    {
        // A new object each call, so a caller may change it without affecting any other item.
        return new CacheItem();
    }

    /**
     * Copies every field, so changing the copy leaves this item as it was.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.path = path;
        item.available = available;
        return item;
    }
}
