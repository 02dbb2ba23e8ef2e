/*
 * Applies the result of a track info lookup for one item to the player and then shows dialog 2.
 * Title and description come from the item itself, while artist, album and genre come from the
 * returned info, or are blank when the info is null.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audioplayer_1578967333_4f0e503fce_ac83f502af player;

    private final AudioItem item;

    TrackInfoHandler(Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, AudioItem item) {
        this.player = playerScreen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closing dialog 3 and stopping the request come first, the same opening steps as
        // TrackInfoFallback.
        this.player.removeDialog(3);
        this.player.stopTrackInfoRequest();
        this.player.trackTitle = this.item.title;
        if (info != null) {
            this.player.trackArtist = info.artist;
            this.player.trackAlbum = info.album;
            this.player.trackGenre = info.genre;
        } else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackGenre = "";
        }
        // Details stay blank on this path too, whatever the info holds.
        this.player.trackDetails = "";
        this.player.trackDescription = this.item.description;
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoLoaded = true;
        // Unlike TrackInfoFallback, refreshUi() runs after the fields are filled and the dialog is
        // prepared.
        this.player.refreshUi();
        this.player.showDialog(2);
    }
}
