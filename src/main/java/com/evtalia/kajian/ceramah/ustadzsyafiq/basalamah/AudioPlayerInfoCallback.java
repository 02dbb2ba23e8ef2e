package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fills the activity's info fields from the loaded metadata, then replaces dialog 3 with dialog 2.
 */
final class AudioPlayerInfoCallback implements TrackInfoCallback {
	final Audioplayer_1578973414_ae360a25da_d94fa1dfab outer;
	final AudioItem item;
	
	AudioPlayerInfoCallback(Audioplayer_1578973414_ae360a25da_d94fa1dfab a, AudioItem audioItem) {
		outer = a;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		outer.dismissTrackInfoProgress();
		outer.infoTitle = item.title;
		// Cleared first, so a null info leaves these empty instead of showing the previous track's
		// values.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";

		if (info != null) {
            outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
        }

		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfo();
		// Set before refreshOptionsMenu so the menu reflects it.
		outer.trackInfoAvailable = true;
		outer.refreshOptionsMenu();
		outer.showDialog(2);
	}	

}
