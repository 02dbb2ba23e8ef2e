/*
 * Runnable that clears the player screen's track info request and opens dialog 2 from the item
 * alone: title and description come from the item, while artist, album, genre and details are set
 * empty.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_Activity_TrackInfoFallback implements Runnable {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;
	final AudioItem item;

	Audioplayer_Activity_TrackInfoFallback(final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, final AudioItem item) {
		this.playerScreen = playerScreen;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that opens dialog 2 with only the item's title and path, leaving the other
		// fields empty.
		playerScreen.removeDialog(3);
		playerScreen.stopTrackInfoRequest();
		// Here refreshUi runs before the fields and trackInfoLoaded are set, whereas
		// Audioplayer_Activity_TrackInfoHandler calls it after them.
		playerScreen.refreshUi();
		playerScreen.trackTitle = this.item.title;
		playerScreen.trackArtist = "";
		playerScreen.trackAlbum = "";
		playerScreen.trackGenre = "";
		playerScreen.trackDetails = "";
		playerScreen.trackDescription = this.item.description;
		playerScreen.prepareTrackInfoDialog();
		playerScreen.trackInfoLoaded = true;
		playerScreen.showDialog(2);
	}
}
