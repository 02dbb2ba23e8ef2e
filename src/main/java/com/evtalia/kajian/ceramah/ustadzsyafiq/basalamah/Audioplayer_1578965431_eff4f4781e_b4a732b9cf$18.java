package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fallback that opens the details dialog with only title and description, leaving every other
 * field blank.
 */
final class Audioplayer_1578965431_eff4f4781e_b4a732b9cf$18 implements Runnable {
	final Audioplayer_1578965431_eff4f4781e_b4a732b9cf this$0;
	final AudioItem item;

	Audioplayer_1578965431_eff4f4781e_b4a732b9cf$18(
			Audioplayer_1578965431_eff4f4781e_b4a732b9cf this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3: load progress
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.refreshControls();
		this$0.detailTitle = item.title;
		this$0.detailArtist = ""; this$0.detailAlbum = ""; this$0.detailYear = ""; this$0.detailComment = "";
		this$0.detailDescription = item.description;
		this$0.updateDetailsDialog();
		this$0.detailsRequested = true;
		// Dialog 2: song details
		this$0.showDialog(2);
	}
	
}
