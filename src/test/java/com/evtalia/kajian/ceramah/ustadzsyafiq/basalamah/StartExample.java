/*
 * Starts the player twice, clearing the current playlist before each start. Each time it prints
 * the saved playlist status, the player's title and the titles of the laid-out track rows. Only
 * the playlist service is run, so the first start shows the expand-and-save path and the second
 * shows loading from the saved file.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app twice with Robolectric as the host, and prints what the player screen shows:
 * the first start expands and saves the playlist, the second loads it from the saved file.
 * Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void startTwice() throws ReflectiveOperationException {
        TestHost.reset();
        for (String start : new String[]{"First start", "Second start"}) {
            // A new process begins with no current playlist
            Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
            ActivityController<Audioplayer_1578967333_4f0e503fce_ac83f502af> player =
                    Robolectric.buildActivity(Audioplayer_1578967333_4f0e503fce_ac83f502af.class).setup();
            // Other started services, such as the cache loader, are taken off the queue unrun.
            TestHost.runServices(Audioplayer_Service_PlaylistManager.class);

            System.out.println(start + " (" + Audioplayer_Service_PlaylistManager.readStatus(TestHost.app()) + "): "
                    + player.get().getTitle());
            for (String track : PlayerStartTest.shownTracks(player.get())) {
                System.out.println("  " + track);
            }
            // Destroying the player lets the next pass build a new activity against the saved
            // state alone.
            player.pause().stop().destroy();
        }
    }
}
