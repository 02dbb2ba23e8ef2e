/*
 * Immutable value holding a track's display title, its description and the path that keys it in
 * the cache.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * One track of a playlist.
 */
public class AudioItem {

    public final String title;

    public final String description;

    /**
     * The track's file or URL. It is also the track's key in the audio cache.
     */
    public final String path;

    public AudioItem(String title, String description, String path) {
        this.title = title;
        this.description = description;
        this.path = path;
    }
}
