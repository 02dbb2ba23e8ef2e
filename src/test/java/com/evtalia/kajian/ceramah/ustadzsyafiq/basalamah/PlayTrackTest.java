/*
 * Checks what a tap on a track row of the player leads to, each test starting from TestHost.reset
 * and a player set up through TestHost.startPlayer. With media info known for its URL, the tap
 * activates the row and ends in an AudioService whose MediaPlayer is started on that URL. Offline
 * and not downloaded, the tap shows a toast naming the track and starts no service. A
 * TrackAudioListener keeps and shows only some error codes.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayTrackTest {

    private static final String TRACK_URL = "http://audio.example.com/kajian/kajian-02.mp3";

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestHost.reset();
    }

    @Test
    public void aTappedTrackPlaysFromItsUrl() {
        // ShadowMediaPlayer fails to prepare a data source it has no media info for; this one is
        // 60000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audioplayer_1578967333_4f0e503fce_ac83f502af player = TestHost.startPlayer().get();

        TestHost.track(player, 1).performClick();
        // Given no classes, runServices runs nothing and returns every service started by the tap;
        // runAudioService then runs the last, which must be the AudioService start.
        AudioService service = TestHost.runAudioService(TestHost.runServices());

        assertTrue(TestHost.track(player, 1).isActivated());
        assertEquals(DataSource.toDataSource(TRACK_URL), shadowOf(service.mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());
    }

    @Test
    public void anOfflineTrackThatIsNotDownloadedShowsWhyItDoesNotPlay() {
        Audioplayer_1578967333_4f0e503fce_ac83f502af player = TestHost.startPlayer().get();
        TestHost.goOffline();

        TestHost.track(player, 1).performClick();
        TestHost.idle();

        assertEquals("Kajian 2 is not downloaded and the device is offline", ShadowToast.getTextOfLatestToast());
        // An empty list means the tap started no service of any kind, not only no AudioService.
        assertTrue(TestHost.runServices().isEmpty());
    }

    @Test
    public void onlyErrorsMinusOneAndMinusThreeAreKeptAndShown() {
        Audioplayer_1578967333_4f0e503fce_ac83f502af player = TestHost.startPlayer().get();
        AudioItem item = new AudioItem("Kajian", "", "");
        TrackAudioListener listener = new TrackAudioListener(player, item);

        // Code -2 and a null result are both dropped: no error message is kept and no toast
        // appears.
        listener.onError("dropped", -2);
        listener.onResult(null);
        assertNull(player.errorMessage);
        assertEquals(0, ShadowToast.shownToastCount());

        // The task's result for an item with nothing to play does reach the toast, named by the
        // item's title.
        new AudioResultTask(player, null, listener).execute(item);
        TestHost.idle();
        assertEquals("Kajian has nothing to play", ShadowToast.getTextOfLatestToast());
    }
}
