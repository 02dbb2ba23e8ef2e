/*
 * Immutable holder for the one playable path that AudioResultTask hands to its listener.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Where a track plays from: its downloaded file, or else its URL.
 */
public class AudioResult {

    public final String path;

    public AudioResult(String path) {
        this.path = path;
    }
}
