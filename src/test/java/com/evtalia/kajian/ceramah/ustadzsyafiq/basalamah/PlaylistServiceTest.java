/*
 * Drives Audioplayer_Service_PlaylistManager directly with load, expand, save and cancel intents.
 * For each, it checks the local broadcast sent last, the status kept in shared preferences and the
 * playlist held as current. setUp records the five result actions before any intent runs, so run
 * can return the latest one. Intents are built by hand from the action prefix and the extra prefix
 * in EXTRA, which must match the names the service reads. Playlists start from unexpanded, a
 * titled builder with no tracks, which expand fills from the four playlist resource arrays.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistServiceTest {

    /**
     * Joined to names such as FILENAME or MAX_AGE_MILLISECS to form the extra keys.
     */
    private static final String EXTRA = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.PlaylistManager.extra.";

    /**
     * Filled by the receiver from TestHost.record, only when the main looper is run.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestHost.reset();
        broadcasts = TestHost.record(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
                Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
                Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_SAVED,
                Audioplayer_Service_PlaylistManager.ACTION_ERROR);
    }

    /**
     * Builds an explicit intent to the service whose action is the prefix, then "action.", then
     * the name such as "EXPAND"; it carries no data Uri.
     */
    private static Intent intent(String action) {
        return new Intent(Audioplayer_Service_PlaylistManager.getActionPrefix() + "action." + action, null,
                TestHost.app(), Audioplayer_Service_PlaylistManager.class);
    }

    /**
     * The four arrays give one entry per track. The loaded playlist later shows track 1 with the
     * title, description and path taken from the same index of each.
     */
    private static Intent expandIntent() {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Runs the intent and returns the last broadcast it led to.
     */
    private Intent run(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread. The broadcasts are only posted, so
        // idle must run before the list is read, or it would still hold the previous intent's
        // broadcast. If no broadcast was ever recorded, get throws.
        Robolectric.buildIntentService(Audioplayer_Service_PlaylistManager.class, intent).create().handleIntent();
        TestHost.idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Playlist unexpanded() {
        // NOT_FOUND here is the playlist's existence status, not the manager's status; a saved and
        // reloaded playlist keeps it.
        Playlist.Builder builder = new Playlist.Builder("kajian", PlaylistStatus.NOT_FOUND);
        builder.title = "Kajian Sunnah";
        return builder.build();
    }

    /**
     * The saved status is always compared. The EXTRA_STATUS extra is compared only when the
     * broadcast carries it, so broadcasts without it are checked by action and saved status alone.
     */
    private static void assertBroadcast(String action, PlaylistStatus status, Intent broadcast) {
        assertEquals(action, broadcast.getAction());
        assertEquals(status, Audioplayer_Service_PlaylistManager.readStatus(TestHost.app()));
        if (broadcast.hasExtra(Audioplayer_Service_PlaylistManager.EXTRA_STATUS)) {
            assertEquals(status.name(), broadcast.getStringExtra(Audioplayer_Service_PlaylistManager.EXTRA_STATUS));
        }
    }

    @Test
    public void loadReportsAMissingAnUnreadableAndAnUnnamedFile() throws IOException {
        // The three cases end differently: a missing file gives NOT_LOADED with NOT_FOUND, a file
        // of other bytes gives NOT_LOADED with ERROR_LOADING, and an empty name gives ACTION_ERROR
        // with no current playlist.
        assertBroadcast(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND,
                run(Audioplayer_Service_PlaylistManager.buildLoadIntent(TestHost.app(), "missing")));

        try (FileOutputStream out = TestHost.app().openFileOutput("unreadable", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertBroadcast(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING,
                run(Audioplayer_Service_PlaylistManager.buildLoadIntent(TestHost.app(), "unreadable")));

        assertBroadcast(Audioplayer_Service_PlaylistManager.ACTION_ERROR, PlaylistStatus.ERROR_LOADING,
                run(Audioplayer_Service_PlaylistManager.buildLoadIntent(TestHost.app(), "")));
        assertNull(Audioplayer_Service_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aSavedPlaylistLoadsFreshUnlessOlderThanTheMaximumAge() throws InterruptedException {
        // Expand works on the current playlist, so one must be set before it.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(unexpanded());
        run(expandIntent());
        assertBroadcast(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_SAVED, PlaylistStatus.SAVED,
                run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved")));
        // Sleeping 5 ms makes the saved file certainly older than the 1 ms maximum age used next;
        // without it, a fast run could see it as still fresh.
        Thread.sleep(5);

        assertBroadcast(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE,
                run(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));

        // Without a current playlist the load has to read the file. The loaded playlist is also
        // the very object handed to AudioService.playlist.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_LOADED, PlaylistStatus.FRESH,
                run(Audioplayer_Service_PlaylistManager.buildLoadIntent(TestHost.app(), "saved")));
        Playlist loaded = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Kajian Sunnah", loaded.title);
        assertEquals(PlaylistStatus.NOT_FOUND, loaded.existenceStatus);
        assertEquals("Kajian 2", loaded.tracks.get(1).title);
        assertEquals("The second lecture", loaded.tracks.get(1).description);
        assertEquals("http://audio.example.com/kajian/kajian-02.mp3", loaded.tracks.get(1).path);
    }

    @Test
    public void expandNeedsACurrentPlaylistAndSavesOnlyWhenAsked() {
        // With no current playlist, expand fails with ERROR_EXPANDING.
        assertBroadcast(Audioplayer_Service_PlaylistManager.ACTION_ERROR, PlaylistStatus.ERROR_EXPANDING,
                run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded")));

        Playlist unexpanded = unexpanded();
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(unexpanded);
        assertBroadcast(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_EXPANDED, PlaylistStatus.EXPANDED,
                run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded")));
        assertEquals(3, Audioplayer_Service_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertSame(Audioplayer_Service_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        // A FILENAME extra alone does not make expand write the file.
        assertFalse(TestHost.app().getFileStreamPath("expanded").exists());
    }

    @Test
    public void saveNeedsAPlaylistAndAFilename() {
        // Save fails with ERROR_SAVING both with no playlist and with a playlist but no FILENAME,
        // and neither case writes a file.
        assertBroadcast(Audioplayer_Service_PlaylistManager.ACTION_ERROR, PlaylistStatus.ERROR_SAVING,
                run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved")));
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(unexpanded());
        assertBroadcast(Audioplayer_Service_PlaylistManager.ACTION_ERROR, PlaylistStatus.ERROR_SAVING,
                run(intent("SAVE")));
        assertFalse(TestHost.app().getFileStreamPath("saved").exists());
    }

    @Test
    public void aCancelBeforeExpandingIsReported() {
        Playlist unexpanded = unexpanded();
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(unexpanded);
        // The service is built plainly, not through buildIntentService, so the test can call
        // onStartCommand and onHandleIntent itself. This way the cancel reaches the service before
        // the expand intent is handled.
        Audioplayer_Service_PlaylistManager service =
                Robolectric.buildService(Audioplayer_Service_PlaylistManager.class).create().get();
        service.onStartCommand(Audioplayer_Service_PlaylistManager.buildCancelIntent(TestHost.app()), 0, 1);
        service.onHandleIntent(expandIntent());
        TestHost.idle();

        // A single broadcast comes out, the cancellation with CANCELLED_EXPANDING. The current
        // playlist is still the same unexpanded object.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
                broadcasts.get(0).getStringExtra(Audioplayer_Service_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_Service_PlaylistManager.readStatus(TestHost.app()));
        assertSame(unexpanded, Audioplayer_Service_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelledBuilderAddsNoMoreTracks() {
        Playlist.Builder builder = new Playlist.Builder("kajian", PlaylistStatus.NOT_FOUND);
        // A new builder is pending. Once cancelled, it is neither pending nor running, and
        // addTracks still returns the builder but adds nothing, so build gives no tracks.
        assertTrue(builder.isPending());
        builder.cancel();
        assertFalse(builder.isPending() || builder.isRunning());
        assertTrue(builder.addTracks(new String[]{"a"}, new String[]{"A"}, new String[]{"a"}, new String[]{"audio"})
                .build().tracks.isEmpty());
    }

    @Test
    public void statusReadersReadTheSavedStatus() {
        // With no status saved yet, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_Service_PlaylistManager.readStatus(TestHost.app()));
        // Row i belongs to statuses[i]: EXPANDING counts for all three readers, LOADING only for
        // the loading reader, SAVING only for the saving reader, and SAVED for none.
        boolean[][] expected = {
                // isExpanding, isLoadingOrExpanding, isSavingOrExpanding
                {false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        PlaylistStatus[] statuses = {
                PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED};
        for (int i = 0; i < statuses.length; i++) {
            // The preferences file is named after the action prefix less its trailing dot, and the
            // key is "STATUS". commit writes at once, before the readers run.
            TestHost.app().getSharedPreferences(Audioplayer_Service_PlaylistManager.getActionPrefix()
                            .replaceAll("\\.$", ""), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", statuses[i].name()).commit();
            assertEquals(statuses[i].name(), expected[i][0], Audioplayer_Service_PlaylistManager.isExpanding(TestHost.app()));
            assertEquals(statuses[i].name(), expected[i][1], Audioplayer_Service_PlaylistManager.isLoadingOrExpanding(TestHost.app()));
            assertEquals(statuses[i].name(), expected[i][2], Audioplayer_Service_PlaylistManager.isSavingOrExpanding(TestHost.app()));
        }
    }

    @Test
    public void thePlayerClosedWhileLoadingCancelsTheService() {
        ActivityController<Audioplayer_1578967333_4f0e503fce_ac83f502af> player =
                Robolectric.buildActivity(Audioplayer_1578967333_4f0e503fce_ac83f502af.class).setup();
        TestHost.app().getSharedPreferences(Audioplayer_Service_PlaylistManager.getActionPrefix()
                .replaceAll("\\.$", ""), Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // Services started by setup and stop are cleared before destroy, so the next one is what
        // destroy started; with status LOADING, that must be the cancel intent.
        player.pause().stop();
        shadowOf(TestHost.app()).clearStartedServices();
        player.destroy();

        assertEquals(Audioplayer_Service_PlaylistManager.buildCancelIntent(TestHost.app()).getAction(),
                shadowOf(TestHost.app()).getNextStartedService().getAction());
    }
}
