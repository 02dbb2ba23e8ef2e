/*
 * Shows the track info dialog for an item using only the item's own title and description, with
 * artist, album, genre and details left blank. It ends the pending request and refreshes the
 * player first, then fills the fields, prepares the dialog, marks the info as loaded and shows
 * dialog 2.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class TrackInfoFallback implements Runnable {
    final Audioplayer_1578967333_4f0e503fce_ac83f502af player;

    private final AudioItem item;

    TrackInfoFallback(Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, AudioItem item) {
        this.player = playerScreen;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.stopTrackInfoRequest();
        this.player.refreshUi();
        // Empty strings rather than null are stored for the fields the item cannot supply.
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackGenre = "";
        this.player.trackDetails = "";
        this.player.trackDescription = this.item.description;
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoLoaded = true;
        this.player.showDialog(2);
    }
}
