package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_Activity_TrackInfoFallback implements Runnable {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0;
	final AudioItem val$item;

	Audioplayer_Activity_TrackInfoFallback(final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// Fallback that opens dialog 2 with only the item's title and path, leaving the other
		// fields empty.
		this$0.removeDialog(3);
		this$0.stopTrackInfoRequest();
		this$0.refreshUi();
		this$0.trackTitle = this.val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackDetails = "";
		this$0.trackDescription = this.val$item.description;
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
