/*
 * Success step for a metadata read. Artist, album and genre come from the TrackInfo when one is
 * given, and the title and description come from the item. The fields are then formatted into
 * dialog 2 before it is shown.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fills the owner's track info fields for this item, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1578967023_a4579f01c5_4d75bdc883_TrackInfoHandler implements TrackInfoCallback {
    final Audioplayer_1578967333_4f0e503fce_ac83f502af owner;
    final AudioItem item;

    Audioplayer_1578967023_a4579f01c5_4d75bdc883_TrackInfoHandler(Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, AudioItem audioItem) {
        this.owner = playerScreen;
        this.item = audioItem;

    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        // The request has already finished, so this only drops its reference; a later
        // showTrackInfo starts a new one.
        this.owner.stopTrackInfoRequest();
        this.owner.trackTitle = this.item.title;
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackGenre = info.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackDetails = "";
        this.owner.trackDescription = this.item.description;
        this.owner.prepareTrackInfoDialog();
        // The flag is set before the dialog is shown.
        this.owner.trackInfoLoaded = true;
        // Invalidates the options menu so that its items are checked again against the current
        // selection.
        this.owner.refreshUi();
        this.owner.showDialog(2);
    }
}
