/*
 * A Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as
 * a long toast. It does not stop the track info request or change any track field.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.widget.Toast;

final class Audioplayer_1578964820_1cb5106979_4c0726f859_TrackInfoErrorToast implements Runnable {
    final Audioplayer_1578967333_4f0e503fce_ac83f502af activity;

    Audioplayer_1578964820_1cb5106979_4c0726f859_TrackInfoErrorToast(Audioplayer_1578967333_4f0e503fce_ac83f502af activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
