/*
 * Unlike the fallback, this neither stops the track info request nor touches the activity's track
 * fields or trackInfoLoaded. Only the dialog and the toast change.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;

	Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackInfoErrorToast(
			Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen) {
		this.playerScreen = playerScreen;
	}

	@Override
	public final void run() {
		// Dialog 3: load progress
		playerScreen.removeDialog(3);
		Toast.makeText(playerScreen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
