/*
 * Three string fields that start as empty strings rather than null.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * The metadata read from a track's file. A value the file does not hold is empty.
 */
public class TrackInfo {

    public String artist = "";

    public String album = "";

    public String genre = "";
}
