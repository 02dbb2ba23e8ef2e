/*
 * Shows the track dialog from the item alone: closes dialog 3, stops the info request, blanks the
 * fetched fields and shows dialog 2.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class AudioPlayerShowTrackRunnable implements Runnable {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af outer;
	final AudioItem item;
	
	AudioPlayerShowTrackRunnable(Audioplayer_1578967333_4f0e503fce_ac83f502af activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
    	outer.stopTrackInfoRequest();
    	// Runs before trackInfoLoaded is set below, so this refresh sees its earlier value.
    	outer.refreshUi();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackDetails = "";
		outer.trackDescription = item.description;
		outer.prepareTrackInfoDialog();
		outer.trackInfoLoaded = true;
		
		outer.showDialog(2);
	}

}
