/*
 * Robolectric tests for the player's track-info menu action, checking which dialogs and toasts
 * appear after a track is selected. Each test resets shared TestHost state, starts the player and
 * selects the track at position 1. It then calls showTrackInfo, which clicks the menu item and
 * returns the dialog shown right away, before pending work runs. Metadata is served by
 * ShadowMediaMetadataRetriever entries keyed by data source: either the cached file path or the
 * track URL.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The URL of the track at position 1. Its last path segment matches the cached file name used
     * in the first test, and it keys the injected read failures.
     */
    private static final String TRACK_URL = "http://audio.example.com/kajian/kajian-02.mp3";

    private Audioplayer_1578967333_4f0e503fce_ac83f502af player;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestHost.reset();
    }

    private void startPlayerAndSelectTrack(int position) {
        player = TestHost.startPlayer().get();
        // Idling after the click lets work queued by the selection finish before the menu is used.
        TestHost.track(player, position).performClick();
        TestHost.idle();
    }

    private Dialog showTrackInfo() {
        shadowOf(player).clickMenuItem(R.id.track_info);
        // The dialog is read before idling, so it is the one the click shows at once. That is a
        // ProgressDialog while loading, or the existing info dialog once it is loaded.
        Dialog shown = ShadowDialog.getLatestDialog();
        TestHost.idle();
        return shown;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void trackInfoIsReadFromTheDownloadedFile() throws IOException {
        TestHost.bindCache();
        startPlayerAndSelectTrack(1);
        File file = new File(AudioCacheMap.cacheDirectory, "kajian-02.mp3");
        file.getParentFile().mkdirs();
        // Three bytes are enough because the shadow retriever returns the metadata registered for
        // this path rather than parsing the file.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(Audioplayer_1578967333_4f0e503fce_ac83f502af.CACHE_FILE);
        // Marking the URL's path as available makes the player read metadata from the local file
        // instead of from TRACK_URL.
        cacheMap.setPath(TRACK_URL, file.getPath());
        cacheMap.setAvailable(TRACK_URL, true);
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Syafiq Basalamah");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kajian Sunnah");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");

        Dialog shown = showTrackInfo();

        assertTrue(shown instanceof ProgressDialog);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Kajian 2", shadowOf(info).getTitle());
        assertEquals("Artist: Syafiq Basalamah\nAlbum: Kajian Sunnah\nGenre: Speech\n\nThe second lecture", message(info));
    }

    @Test
    public void aTrackNotDownloadedWhileOfflineShowsItsTitleAndDescriptionOnly() {
        startPlayerAndSelectTrack(1);
        TestHost.goOffline();

        showTrackInfo();

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kajian 2", shadowOf(info).getTitle());
        // When nothing is read, each label is followed by an empty value, and the description
        // still follows the blank line.
        assertEquals("Artist: \nAlbum: \nGenre: \n\nThe second lecture", message(info));
    }

    @Test
    public void aFailedReadShowsAToast() {
        // The failure is keyed to the URL, so a read of the uncached track throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK_URL), new IllegalArgumentException());
        startPlayerAndSelectTrack(1);

        showTrackInfo();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadedInfoReopensWithoutANewRequestUntilAnotherTrackIsSelected() {
        startPlayerAndSelectTrack(1);
        showTrackInfo();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        info.dismiss();
        // A failure is injected after the first load, so any new read on reopening would show a
        // toast; zero toasts proves none happened.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK_URL), new IllegalArgumentException());

        assertSame(info, showTrackInfo());
        assertTrue(info.isShowing());
        assertEquals(0, ShadowToast.shownToastCount());

        // Selecting another track discards the loaded info, so the next request shows a progress
        // dialog again.
        TestHost.track(player, 0).performClick();
        TestHost.idle();
        assertTrue(showTrackInfo() instanceof ProgressDialog);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).endsWith("The first lecture"));
    }
}
