package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0;

	Audioplayer_Activity_TrackInfoErrorToast(final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a message instead of the info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
