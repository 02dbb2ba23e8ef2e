/*
 * Checks that the first start of the player expands the playlist from the resources, shows its
 * three tracks under the title "Kajian Sunnah" and saves it to PLAYLIST_FILE with status SAVED. It
 * also checks that a later start with no playlist in memory loads that file instead, with status
 * FRESH.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestHost.reset();
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, so a track scrolled off
     * screen would be missing from the list.
     */
    static List<String> shownTracks(Audioplayer_1578967333_4f0e503fce_ac83f502af player) {
        RecyclerView tracks = player.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndALaterStartLoadsIt() {
        ActivityController<Audioplayer_1578967333_4f0e503fce_ac83f502af> first = TestHost.startPlayer();

        assertEquals("Kajian Sunnah", first.get().getTitle().toString());
        assertEquals(List.of("Kajian 1", "Kajian 2", "Kajian 3"), shownTracks(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_Service_PlaylistManager.readStatus(TestHost.app()));
        assertTrue(TestHost.app().getFileStreamPath(Audioplayer_1578967333_4f0e503fce_ac83f502af.PLAYLIST_FILE).exists());
        // The first activity is destroyed before the second is built, so both never run at once.
        first.pause().stop().destroy();

        // Clearing the in-memory playlist makes the second start read the saved file; otherwise it
        // would reuse the first start's playlist and never report FRESH.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audioplayer_1578967333_4f0e503fce_ac83f502af> second = TestHost.startPlayer();

        assertEquals(PlaylistStatus.FRESH, Audioplayer_Service_PlaylistManager.readStatus(TestHost.app()));
        assertEquals("Kajian Sunnah", second.get().getTitle().toString());
        assertEquals(List.of("Kajian 1", "Kajian 2", "Kajian 3"), shownTracks(second.get()));
    }
}
