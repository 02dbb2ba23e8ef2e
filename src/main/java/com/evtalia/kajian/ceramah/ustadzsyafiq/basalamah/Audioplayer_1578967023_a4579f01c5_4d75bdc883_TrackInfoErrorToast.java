/*
 * Failure step for a track info read. Removing progress dialog 3 lets the next showDialog(3) build
 * a fresh one, and the toast stands in for dialog 2, whose fields stay as they were.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class Audioplayer_1578967023_a4579f01c5_4d75bdc883_TrackInfoErrorToast implements Runnable {
    final Audioplayer_1578967333_4f0e503fce_ac83f502af owner;

    Audioplayer_1578967023_a4579f01c5_4d75bdc883_TrackInfoErrorToast(Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen) {
        this.owner = playerScreen;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
