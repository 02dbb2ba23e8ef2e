package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Shows dialog 2 with only the title and path. The other fields are cleared so values from an
 * earlier track are not shown.
 */
final class Audioplayer_1578967023_a4579f01c5_4d75bdc883$18 implements Runnable {
    final /* synthetic */ Audioplayer_1578967023_a4579f01c5_4d75bdc883 owner;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1578967023_a4579f01c5_4d75bdc883$18(Audioplayer_1578967023_a4579f01c5_4d75bdc883 audioplayer_1578967023_a4579f01c5_4d75bdc, AudioItem audioItem) {
        this.owner = audioplayer_1578967023_a4579f01c5_4d75bdc;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1578967023_a4579f01c5_4d75bdc883.access$5300(this.owner);
        Audioplayer_1578967023_a4579f01c5_4d75bdc883.access$5500(this.owner);
        this.owner.infoTitle = this.val$item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoExtra = "";
        this.owner.infoPath = this.val$item.path;
        Audioplayer_1578967023_a4579f01c5_4d75bdc883.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

}
