/*
 * Step for a track whose metadata cannot be read. It drops the progress dialog and the finished
 * request, fills the track fields from the item alone and shows dialog 2 with them.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Shows dialog 2 with only the title and path. The other fields are cleared so values from an
 * earlier track are not shown.
 */
final class Audioplayer_1578967023_a4579f01c5_4d75bdc883_TrackInfoFallback implements Runnable {
    final Audioplayer_1578967333_4f0e503fce_ac83f502af owner;
    final AudioItem item;

    Audioplayer_1578967023_a4579f01c5_4d75bdc883_TrackInfoFallback(Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, AudioItem audioItem) {
        this.owner = playerScreen;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoRequest();
        this.owner.refreshUi();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackDetails = "";
        this.owner.trackDescription = this.item.description;
        // This must run before showDialog(2), because a dialog 2 built earlier is reused and gets
        // the new title and message only through this call.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoLoaded = true;
        this.owner.showDialog(2);
    }

}
