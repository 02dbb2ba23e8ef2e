/*
 * Keeps per-key download records (status, progress, file path, availability) in an access-ordered
 * LinkedHashMap and saves them to, or loads them from, an app-private file. Setters create a blank
 * record on first use through item, so setting any field of an unknown key adds it and can evict
 * the oldest entry. Getters hand out copies and add no entry. statusListener is called after the
 * lock is released. deleteListener is called from inside the put that caused the eviction, while
 * the lock is held.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by key (a track URL), at most size of them. Past that the least
 * recently used item is dropped, and its file deleted. The service changes a map on the main thread
 * while the loader, saver and updater read or build maps on their own threads, so every access is
 * synchronized.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onDeleted(String from, String to, boolean success);
    }

    /**
     * The shared empty map. It holds no item: whatever is put in it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * A download is written to its path with this suffix until it is complete.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Where downloaded files go; the application sets it when it starts.
     */
    static String cacheDirectory = "";

    public volatile CacheStatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, CacheDeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
        // Access order makes get and put move a key to the end, so the eldest entry is the least
        // recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Called after every insertion. For example, with size 2, putting a third key
                // makes size() 3, so the eldest entry is dropped.
                if (size() <= AudioCacheMap.this.size)
                {
                    return false;
                }
                String path = eldest.getValue().path;
                // An empty path means no file was assigned. The entry is still dropped, but
                // nothing is deleted and the listener is not told.
                if (path.length() > 0 && new File(path).exists())
                {
                    boolean success = new File(path).delete();
                    CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                    {
                        listener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Returns the live record, inserting a blank one for an unknown key, and callers must hold the
     * lock. With size 0 that insert evicts the new record at once, so writes to the returned
     * record are lost.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.Status status)
    {
        CacheStatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // Returns a copy, so callers can't change a record outside the lock, and an unknown key is
        // not added. The get still counts as an access and moves a known key to most recent.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /**
     * True when the key's file has been downloaded and not deleted since.
     */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.available && item.path.length() > 0;
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        synchronized (this)
        {
            item(key).status = status;
        }
        statusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.Status status)
    {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setAvailable(String key, boolean isAvailable)
    {
        item(key).available = isAvailable;
    }

    public synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    public synchronized String getPath(String key)
    {
        return getItem(key).path;
    }

    /**
     * For example, /c/ab-x.mp3 gives /c/ab-x.mp3.part. With no path the result is empty rather
     * than just the suffix.
     */
    public synchronized String getTempPath(String key)
    {
        String path = getPath(key);
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    public String getCacheDirectory()
    {
        return cacheDirectory;
    }

    /**
     * A new file path in the cache directory for the key, named after the last part of its URL.
     */
    public String generatePath(String key)
    {
        // For example, a key ending in /talk(1).mp3 gives a file named with the hex of
        // key.hashCode(), a dash and talk_1_.mp3. A URL with no path segment is named audio.
        String name = Uri.parse(key).getLastPathSegment();
        name = (name != null ? name : "audio").replaceAll("[^\\w.-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getPath();
    }

    /**
     * Adds the other map's items; where both hold a key, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Copies under the other map's lock, then inserts under this one, so the two locks are
        // never held together. Inserting can evict this map's oldest entries once it passes size.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this)
        {
            items.putAll(copies);
        }
    }

    /**
     * Writes the items to the named file in the app's private files.
     */
    synchronized void writeTo(Context context, String fileName) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE))))
        {
            // Layout: the count, then for each entry its key, status name, progress, path and
            // available flag, from least to most recently used. readFrom must read exactly this
            // layout.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeUTF(item.path);
                out.writeBoolean(item.available);
            }
        }
    }

    /**
     * Reads a map from the named file in the app's private files.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException
    {
        // The loaded map takes the service's default size, not the saved one. If the file holds
        // more entries than that, the earliest ones read are evicted and their files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
        {
            for (int count = in.readInt(); count > 0; count--)
            {
                // The record is inserted blank and filled afterwards, so an eviction during this
                // put only ever meets earlier, fully read entries.
                CacheItem item = map.item(in.readUTF());
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.path = in.readUTF();
                item.available = in.readBoolean();
            }
        }
        catch (IllegalArgumentException e)
        {
            // An unknown status name makes valueOf throw, and wrapping it keeps that failure on
            // the IOException path. A missing file still arrives as FileNotFoundException.
            throw new IOException(e);
        }
        return map;
    }
}
