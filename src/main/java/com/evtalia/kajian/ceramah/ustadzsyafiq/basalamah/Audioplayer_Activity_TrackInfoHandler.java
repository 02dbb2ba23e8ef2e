package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_Activity_TrackInfoHandler implements TrackInfoCallback {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0;
	final AudioItem val$item;

	Audioplayer_Activity_TrackInfoHandler(final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.stopTrackInfoRequest();
		this$0.trackTitle = this.val$item.title;
		// A null trackInfo still opens dialog 2, with artist, album and genre left empty.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackDetails = "";
		this$0.trackDescription = this.val$item.description;
		this$0.prepareTrackInfoDialog();
		// The flag is raised only after every info field has been filled.
		this$0.trackInfoLoaded = true;
		this$0.refreshUi();
		this$0.showDialog(2);
	}
}
