/*
 * Audioplayer_Activity_TrackInfoHandler implements it and accepts a null info.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Receives the metadata of a track once it has been read.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
