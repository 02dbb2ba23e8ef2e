/*
 * Receives fetched track info for one captured item and shows it. It removes dialog 3, stops the
 * request, and copies the item's title and description and the info's artist, album and genre into
 * the activity's fields. It then prepares the dialog, marks info loaded, refreshes the UI and
 * shows dialog 2.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_1578964820_1cb5106979_4c0726f859_TrackInfoHandler implements TrackInfoCallback {
    final Audioplayer_1578967333_4f0e503fce_ac83f502af activity;
    final AudioItem item;

    Audioplayer_1578964820_1cb5106979_4c0726f859_TrackInfoHandler(Audioplayer_1578967333_4f0e503fce_ac83f502af activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackDetails = "";
        this.activity.trackDescription = this.item.description;
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoLoaded = true;
        this.activity.refreshUi();
        this.activity.showDialog(2);
    }
}
