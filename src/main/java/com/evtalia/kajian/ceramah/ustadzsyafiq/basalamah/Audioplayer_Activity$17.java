package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_Activity$17 implements TrackInfoCallback {
	final Audioplayer_Activity this$0;
	final AudioItem val$item;

	Audioplayer_Activity$17(final Audioplayer_Activity this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_Activity.access$5300(this$0);
		this$0.infoTitle = this.val$item.title;
		// A null trackInfo still opens dialog 2, with artist, album and genre left empty.
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		}
		else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = this.val$item.path;
		Audioplayer_Activity.access$5100(this$0);
		// The flag is raised only after every info field has been filled.
		this$0.trackInfoReady = true;
		Audioplayer_Activity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
