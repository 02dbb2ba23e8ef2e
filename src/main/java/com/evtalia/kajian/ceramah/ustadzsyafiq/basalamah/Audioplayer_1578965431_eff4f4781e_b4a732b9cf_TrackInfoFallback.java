package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fallback that opens the details dialog with only title and description, leaving every other
 * field blank.
 */
final class Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackInfoFallback implements Runnable {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0;
	final AudioItem item;

	Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackInfoFallback(
			Audioplayer_1578967333_4f0e503fce_ac83f502af this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3: load progress
		this$0.removeDialog(3);
		this$0.stopTrackInfoRequest();
		this$0.refreshUi();
		this$0.trackTitle = item.title;
		this$0.trackArtist = ""; this$0.trackAlbum = ""; this$0.trackGenre = ""; this$0.trackDetails = "";
		this$0.trackDescription = item.description;
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoLoaded = true;
		// Dialog 2: song details
		this$0.showDialog(2);
	}
	
}
