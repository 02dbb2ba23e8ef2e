package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fills the details dialog from fetched track info. A null info blanks artist, album and year
 * rather than keeping earlier values.
 */
final class Audioplayer_1578965431_eff4f4781e_b4a732b9cf$17 implements TrackInfoCallback {
	final Audioplayer_1578965431_eff4f4781e_b4a732b9cf this$0;
	final AudioItem item;

	Audioplayer_1578965431_eff4f4781e_b4a732b9cf$17(Audioplayer_1578965431_eff4f4781e_b4a732b9cf this$0, 
			AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3: load progress
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.detailTitle = item.title;
		if (info != null) {
			this$0.detailArtist = info.artist;
			this$0.detailAlbum = info.album;
			this$0.detailYear = info.year;
		} else {
			this$0.detailArtist = ""; this$0.detailAlbum = ""; this$0.detailYear = "";
		}
		this$0.detailComment = ""; this$0.detailDescription = item.description;
		
		// Detail fields are assigned first so that updateDetailsDialog shows them.
		this$0.updateDetailsDialog();
		this$0.detailsRequested = true;
		this$0.refreshControls();
		// Dialog 2: song details
		this$0.showDialog(2);
	}
	
}
