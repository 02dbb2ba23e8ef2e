/*
 * Runs the same steps as the track info handler does with a null info, with one difference. Here
 * refreshUi runs right after the request is stopped, before any field is set or trackInfoLoaded is
 * true.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fallback that opens the details dialog with only title and description, leaving every other
 * field blank.
 */
final class Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackInfoFallback implements Runnable {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;
	final AudioItem item;

	Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackInfoFallback(
			Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, AudioItem item) {
		this.playerScreen = playerScreen;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3: load progress
		playerScreen.removeDialog(3);
		playerScreen.stopTrackInfoRequest();
		playerScreen.refreshUi();
		playerScreen.trackTitle = item.title;
		playerScreen.trackArtist = ""; playerScreen.trackAlbum = ""; playerScreen.trackGenre = ""; playerScreen.trackDetails = "";
		playerScreen.trackDescription = item.description;
		playerScreen.prepareTrackInfoDialog();
		// Set after prepareTrackInfoDialog, so that call runs with whatever value the flag had
		// before.
		playerScreen.trackInfoLoaded = true;
		// Dialog 2: song details
		playerScreen.showDialog(2);
	}
	
}
