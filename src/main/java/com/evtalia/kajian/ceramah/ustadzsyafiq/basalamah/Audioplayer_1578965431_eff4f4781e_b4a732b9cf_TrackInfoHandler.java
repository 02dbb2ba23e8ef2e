/*
 * Runs as the TrackInfoCallback for one captured item: it closes dialog 3, stops the pending
 * request, then fills the activity's track fields. Title and description come from the item,
 * artist, album and genre from the info, and details is always blank.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fills the details dialog from fetched track info. A null info blanks artist, album and year
 * rather than keeping earlier values.
 */
final class Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackInfoHandler implements TrackInfoCallback {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;
	final AudioItem item;

	Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackInfoHandler(Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, 
			AudioItem item) {
		this.playerScreen = playerScreen;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3: load progress
		playerScreen.removeDialog(3);
		playerScreen.stopTrackInfoRequest();
		playerScreen.trackTitle = item.title;
		if (info != null) {
			playerScreen.trackArtist = info.artist;
			playerScreen.trackAlbum = info.album;
			playerScreen.trackGenre = info.genre;
		} else {
			playerScreen.trackArtist = ""; playerScreen.trackAlbum = ""; playerScreen.trackGenre = "";
		}
		playerScreen.trackDetails = ""; playerScreen.trackDescription = item.description;
		
		// Detail fields are assigned first so that prepareTrackInfoDialog shows them.
		playerScreen.prepareTrackInfoDialog();
		// The flag is set and the UI refreshed only after the fields are filled, so refreshUi sees
		// the new values and the flag together.
		playerScreen.trackInfoLoaded = true;
		playerScreen.refreshUi();
		// Dialog 2: song details
		playerScreen.showDialog(2);
	}
	
}
