/*
 * Applies fetched track info to the outer activity: closes dialog 3, stops the info request, fills
 * the track fields from the item and info, then refreshes the UI and shows dialog 2.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class AudioPlayerInfoCallback implements TrackInfoCallback {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af outer;
	final AudioItem item;
	
	AudioPlayerInfoCallback(Audioplayer_1578967333_4f0e503fce_ac83f502af activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.stopTrackInfoRequest();
		outer.trackTitle = item.title;
		// Cleared first so a null info leaves these empty instead of keeping the previous track's
		// values.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";

		if (info != null) {
            outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
        }

		outer.trackDetails = "";
		outer.trackDescription = item.description;
		outer.prepareTrackInfoDialog();
		// Set before refreshUi so the menu reflects it.
		outer.trackInfoLoaded = true;
		outer.refreshUi();
		outer.showDialog(2);
	}	

}
