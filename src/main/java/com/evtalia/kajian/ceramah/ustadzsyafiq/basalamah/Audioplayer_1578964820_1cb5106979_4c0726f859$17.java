package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_1578964820_1cb5106979_4c0726f859$17 implements TrackInfoCallback {
    final Audioplayer_1578964820_1cb5106979_4c0726f859 activity;
    final AudioItem item;

    Audioplayer_1578964820_1cb5106979_4c0726f859$17(Audioplayer_1578964820_1cb5106979_4c0726f859 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1578964820_1cb5106979_4c0726f859.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1578964820_1cb5106979_4c0726f859.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1578964820_1cb5106979_4c0726f859.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
