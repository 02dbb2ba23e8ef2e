package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fills the owner's track info fields for this item, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1578967023_a4579f01c5_4d75bdc883$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1578967023_a4579f01c5_4d75bdc883 owner;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1578967023_a4579f01c5_4d75bdc883$17(Audioplayer_1578967023_a4579f01c5_4d75bdc883 audioplayer_1578967023_a4579f01c5_4d75bdc, AudioItem audioItem) {
        this.owner = audioplayer_1578967023_a4579f01c5_4d75bdc;
        this.val$item = audioItem;

    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audioplayer_1578967023_a4579f01c5_4d75bdc883.access$5300(this.owner);
        this.owner.infoTitle = this.val$item.title;
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoGenre = info.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoExtra = "";
        this.owner.infoPath = this.val$item.path;
        Audioplayer_1578967023_a4579f01c5_4d75bdc883.access$5100(this.owner);
        // The flag is set before the dialog is shown.
        this.owner.showingTrackInfo = true;
        Audioplayer_1578967023_a4579f01c5_4d75bdc883.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
