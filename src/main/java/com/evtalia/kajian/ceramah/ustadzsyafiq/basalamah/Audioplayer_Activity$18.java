package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_Activity$18 implements Runnable {
	final Audioplayer_Activity this$0;
	final AudioItem val$item;

	Audioplayer_Activity$18(final Audioplayer_Activity this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// Fallback that opens dialog 2 with only the item's title and path, leaving the other
		// fields empty.
		this$0.removeDialog(3);
		Audioplayer_Activity.access$5300(this$0);
		Audioplayer_Activity.access$5500(this$0);
		this$0.infoTitle = this.val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = this.val$item.path;
		Audioplayer_Activity.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
