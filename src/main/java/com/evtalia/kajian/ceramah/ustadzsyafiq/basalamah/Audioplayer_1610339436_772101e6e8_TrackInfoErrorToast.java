/*
 * Failure step for track info. It closes progress dialog 3, so the next read shows a freshly built
 * one, and tells the user with a long toast that no track info could be read.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.widget.Toast;

  final class Audioplayer_1610339436_772101e6e8_TrackInfoErrorToast implements Runnable {

    Audioplayer_1610339436_772101e6e8_TrackInfoErrorToast(final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen) {
      outer = playerScreen;
    }

    @Override
    public final void run() {
      // Only removes dialog 3. The info fields and trackInfoLoaded keep their previous values.
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1578967333_4f0e503fce_ac83f502af outer;
  }
