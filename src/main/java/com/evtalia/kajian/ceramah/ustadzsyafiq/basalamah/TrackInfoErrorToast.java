/*
 * Closes dialog 3 on the player screen and shows a long toast saying track information could not
 * be fetched.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audioplayer_1578967333_4f0e503fce_ac83f502af player;

    TrackInfoErrorToast(Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen) {
        this.player = playerScreen;
    }

    @Override
    public final void run() {
        // Dialog 3 is the same id that TrackInfoFallback and TrackInfoHandler remove before
        // showing dialog 2.
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
