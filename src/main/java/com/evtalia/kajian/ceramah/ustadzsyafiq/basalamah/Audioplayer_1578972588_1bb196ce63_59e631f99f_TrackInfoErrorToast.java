/*
 * Runnable for a failed metadata read. Removing dialog 3 lets the next showDialog(3) build a new
 * progress dialog, and the long toast stands in for dialog 2, whose fields and trackInfoLoaded
 * stay untouched.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and reports that track info could not be obtained.
 */
final class Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackInfoErrorToast
    implements Runnable
{
    final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;

    @Override
    public final void run()
    {
        playerScreen.removeDialog(3);
        Toast.makeText(playerScreen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackInfoErrorToast(Audioplayer_1578967333_4f0e503fce_ac83f502af screen)
    {
        playerScreen = screen;
    }
}
