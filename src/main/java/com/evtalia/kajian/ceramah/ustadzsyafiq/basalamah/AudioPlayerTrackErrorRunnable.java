/*
 * Error path for track info: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message on the outer activity.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.widget.Toast;

final class AudioPlayerTrackErrorRunnable implements Runnable {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af outer;
	
	AudioPlayerTrackErrorRunnable(Audioplayer_1578967333_4f0e503fce_ac83f502af activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
