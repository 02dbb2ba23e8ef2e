/*
 * A Runnable for a failed track info fetch. It shows the unable_to_get_track_info string as a long
 * toast over the activity and, unlike the fallback, does not stop the track info request.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.widget.Toast;

final class Audioplayer_1578966697_b86d03a9a3_b618229f9e_TrackInfoErrorToast

implements Runnable

{
   final Audioplayer_1578967333_4f0e503fce_ac83f502af activity;

    Audioplayer_1578966697_b86d03a9a3_b618229f9e_TrackInfoErrorToast(Audioplayer_1578967333_4f0e503fce_ac83f502af activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Drops dialog 3 and leaves every info field unchanged. Only the toast tells the user.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
