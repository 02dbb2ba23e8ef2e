package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fills the details dialog from fetched track info. A null info blanks artist, album and year
 * rather than keeping earlier values.
 */
final class Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackInfoHandler implements TrackInfoCallback {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0;
	final AudioItem item;

	Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackInfoHandler(Audioplayer_1578967333_4f0e503fce_ac83f502af this$0, 
			AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3: load progress
		this$0.removeDialog(3);
		this$0.stopTrackInfoRequest();
		this$0.trackTitle = item.title;
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackGenre = info.genre;
		} else {
			this$0.trackArtist = ""; this$0.trackAlbum = ""; this$0.trackGenre = "";
		}
		this$0.trackDetails = ""; this$0.trackDescription = item.description;
		
		// Detail fields are assigned first so that updateDetailsDialog shows them.
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoLoaded = true;
		this$0.refreshUi();
		// Dialog 2: song details
		this$0.showDialog(2);
	}
	
}
