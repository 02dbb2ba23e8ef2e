/*
 * Callback for a track info request: it closes dialog 3, stops the request, fills the player
 * screen's info fields from the item and the TrackInfo, then prepares and shows dialog 2.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_Activity_TrackInfoHandler implements TrackInfoCallback {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;
	final AudioItem item;

	Audioplayer_Activity_TrackInfoHandler(final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, final AudioItem item) {
		this.playerScreen = playerScreen;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		playerScreen.removeDialog(3);
		playerScreen.stopTrackInfoRequest();
		playerScreen.trackTitle = this.item.title;
		// A null trackInfo still opens dialog 2, with artist, album and genre left empty.
		if (trackInfo != null) {
			playerScreen.trackArtist = trackInfo.artist;
			playerScreen.trackAlbum = trackInfo.album;
			playerScreen.trackGenre = trackInfo.genre;
		}
		else {
			playerScreen.trackArtist = "";
			playerScreen.trackAlbum = "";
			playerScreen.trackGenre = "";
		}
		// Details are always cleared, and the description always comes from the item, whatever the
		// TrackInfo holds.
		playerScreen.trackDetails = "";
		playerScreen.trackDescription = this.item.description;
		playerScreen.prepareTrackInfoDialog();
		// The flag is raised only after every info field has been filled.
		playerScreen.trackInfoLoaded = true;
		// Called after the flag is set, so refreshUi already sees trackInfoLoaded as true.
		playerScreen.refreshUi();
		playerScreen.showDialog(2);
	}
}
