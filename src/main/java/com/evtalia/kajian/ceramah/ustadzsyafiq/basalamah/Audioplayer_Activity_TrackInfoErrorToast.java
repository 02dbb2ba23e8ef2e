/*
 * Failure step for a metadata read. Because trackInfoLoaded stays as it was, the next track info
 * request reads again, and removing dialog 3 makes the next progress dialog a new one.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;

	Audioplayer_Activity_TrackInfoErrorToast(final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen) {
		this.playerScreen = playerScreen;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a message instead of the info dialog.
		playerScreen.removeDialog(3);
		Toast.makeText(playerScreen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
