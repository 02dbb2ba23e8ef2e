package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Shows dialog 2 using only the item's title and description. Artist, album, genre and comment are
 * always empty.
 */
final class AudioPlayerShowTrackRunnable implements Runnable {
	final Audioplayer_1578973414_ae360a25da_d94fa1dfab outer;
	final AudioItem item;
	
	AudioPlayerShowTrackRunnable(Audioplayer_1578973414_ae360a25da_d94fa1dfab a, AudioItem i) {
        outer = a;
        item = i;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
    	outer.dismissTrackInfoProgress();
    	outer.refreshOptionsMenu();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfo();
		outer.trackInfoAvailable = true;
		
		outer.showDialog(2);
	}

}
