/*
 * Robolectric tests of the audio cache: downloads through FileDownloader from a local HttpServer,
 * status broadcasts, the cache file on disk, restarts, cancels, deletions, switching and merging
 * cache files, and the size limit of AudioCacheMap. Started services don't run on their own under
 * Robolectric, so runCacheServices drives the cache services through TestHost.runServices and
 * returns the intents that were started, which tests inspect or deliver by hand. The server
 * answers by URL with full audio, slow audio that waits for a cancel, an HTML page, or a 404.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The playlist's URLs reach a loopback HTTP server through the JVM's HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String PREFIX = "com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.";
    private static final String MISSING_URL = "http://audio.example.com/kajian/kajian-01.mp3";
    private static final String TRACK_URL = "http://audio.example.com/kajian/kajian-02.mp3";
    private static final String HTML_URL = "http://audio.example.com/kajian/kajian-03.mp3";
    private static final String SLOW_URL = "http://audio.example.com/kajian/slow.mp3";
    private static final String NEXT_URL = "http://audio.example.com/kajian/next.mp3";
    /**
     * Filled in setUp with (byte) i, a repeating pattern, so a byte out of place fails
     * assertArrayEquals; for example AUDIO[300] is (byte) 300, which is 44.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    /**
     * Counted down once the server has flushed the first half of an audio body; the cancel test
     * waits on it.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * Released by the cancel test once its cancel is in place; only the SLOW_URL response waits on
     * it, for at most 10 seconds.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws ReflectiveOperationException, IOException {
        TestHost.reset();
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 takes any free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool, so a SLOW_URL response that is held back does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        // With http.proxyHost set, HttpURLConnection sends every http request to this server and
        // puts the full URL in the request line, which is why serve can compare getRequestURI with
        // the URLs above.
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        List<String> actions = new ArrayList<>();
        for (String action : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "ERROR"}) {
            actions.add(PREFIX + "AudioCache.broadcast." + action);
        }
        broadcasts = TestHost.record(actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        // Cleared so that later tests do not send requests to a server that has been stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        try (OutputStream out = exchange.getResponseBody()) {
            // The three audio URLs send 20000 bytes in two halves of 10000 with a flush between
            // them, so a download can be caught part-way.
            if (TRACK_URL.equals(url) || SLOW_URL.equals(url) || NEXT_URL.equals(url)) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                firstHalfSent.countDown();
                if (SLOW_URL.equals(url)) {
                    cancelSent.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } else if (HTML_URL.equals(url)) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // The Content-Type has a charset parameter; FileDownloader compares only the part
                // before the semicolon.
                exchange.sendResponseHeaders(200, 4);
                out.write("<p/>".getBytes());
            } else {
                // -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the services the cache starts and returns the intents that were started.
     */
    private static List<Intent> runCacheServices() {
        return TestHost.runServices(FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class,
                AudioCacheUpdater.class);
    }

    /**
     * Collects, in arrival order, the one extra that each recorded broadcast of this action
     * carries: STATUS for STATUS_CHANGE, FILENAME for LOADED, ERROR_MESSAGE for ERROR, and
     * FROM_URI otherwise.
     */
    private List<String> broadcast(String action) {
        List<String> extras = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                extras.add(intent.getStringExtra(PREFIX + (action.equals("STATUS_CHANGE") ? "extra.STATUS"
                        : action.equals("LOADED") ? "extra.FILENAME" : action.equals("ERROR") ? "extra.ERROR_MESSAGE" : "extra.FROM_URI")));
            }
        }
        return extras;
    }

    /**
     * True when any of the intents targets the given service class.
     */
    private static boolean started(List<Intent> intents, Class<?> service) {
        for (Intent intent : intents) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cache service with a current file whose load found nothing.
     */
    private static AudioCacheService cacheService(String currentFile) {
        // runCacheServices lets the load of currentFile finish before the test goes on.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile(currentFile);
        runCacheServices();
        return cache;
    }

    private static String status(Audioplayer_1578967333_4f0e503fce_ac83f502af player, int position) {
        // The text of the track_status view in the row at position.
        return ((TextView) TestHost.track(player, position).findViewById(R.id.track_status)).getText().toString();
    }

    /**
     * Stops the player, hands what it sent to the cache service, and starts the app again as a new
     * process would, with a new cache service, until its cache file is loaded.
     */
    private static Audioplayer_1578967333_4f0e503fce_ac83f502af restart(ActivityController<Audioplayer_1578967333_4f0e503fce_ac83f502af> player, AudioCacheService cache)
            throws ReflectiveOperationException {
        player.pause().stop();
        // Intents aimed at the old cache service are delivered to it by hand, and a second run
        // handles the services those start.
        for (Intent intent : runCacheServices()) {
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            }
        }
        runCacheServices();
        player.destroy();
        TestHost.reset();
        TestHost.bindCache();
        return TestHost.startPlayer().get();
    }

    @Test
    public void aDownloadedTrackIsSavedInTheCacheFileAndPlaysFromItsFile() throws IOException {
        AudioCacheService cache = TestHost.bindCache();
        Audioplayer_1578967333_4f0e503fce_ac83f502af player = TestHost.startPlayer().get();
        // Track 1 is the row for TRACK_URL, as the status check below shows; the download menu
        // item then acts on it.
        TestHost.track(player, 1).performClick();

        shadowOf(player).clickMenuItem(R.id.download);
        runCacheServices();

        // A successful download reports these statuses in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcast("STATUS_CHANGE"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(TRACK_URL).status);
        String path = cache.getPath(TRACK_URL);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The temp file was renamed to the final path, so none is left.
        assertFalse(new File(cache.getTempPath(TRACK_URL)).exists());
        assertTrue(AudioCacheMap.readFrom(TestHost.app(), Audioplayer_1578967333_4f0e503fce_ac83f502af.CACHE_FILE)
                .isCached(TRACK_URL));
        assertEquals("Downloaded", status(player, 1));

        // ShadowMediaPlayer needs media info for a data source before it can prepare it: here
        // 60000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        TestHost.track(player, 1).performClick();
        AudioService service = TestHost.runAudioService(TestHost.runServices());
        // The player was given the local file path, not the URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(service.mediaPlayer).getDataSource());
    }

    @Test
    public void aCachedTrackIsNotDownloadedAgainAndOfflineNothingIsDownloaded() throws IOException {
        AudioCacheService cache = TestHost.bindCache();
        Audioplayer_1578967333_4f0e503fce_ac83f502af player = TestHost.startPlayer().get();
        cache.download(TRACK_URL);
        runCacheServices();
        // goOffline returns the network it replaced, which setNetwork restores below.
        NetworkInfo online = TestHost.goOffline();

        // Offline, a URL that is already cached is still accepted.
        assertTrue(cache.download(TRACK_URL));
        TestHost.track(player, 0).performClick();
        TestHost.idle();
        // Track 0 is not cached, so offline its download is refused with a toast and starts no
        // FileDownloader, item or notification.
        shadowOf(player).clickMenuItem(R.id.download);

        assertFalse(started(runCacheServices(), FileDownloader.class));
        // Only the offline call for the cached TRACK_URL reported ALREADY_IN_CACHE.
        assertEquals(List.of(TRACK_URL), broadcast("ALREADY_IN_CACHE"));
        assertEquals(player.getString(R.string.download_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(cache.contains(MISSING_URL));
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Back online, a new download goes through and is written to the cache file.
        TestHost.setNetwork(online);
        cache.download(NEXT_URL);
        runCacheServices();
        assertTrue(AudioCacheMap.readFrom(TestHost.app(), Audioplayer_1578967333_4f0e503fce_ac83f502af.CACHE_FILE).isCached(NEXT_URL));
    }

    @Test
    public void afterARestartTheDownloadedTracksReadDownloaded() throws ReflectiveOperationException {
        AudioCacheService cache = TestHost.bindCache();
        ActivityController<Audioplayer_1578967333_4f0e503fce_ac83f502af> player = TestHost.startPlayer();
        cache.download(TRACK_URL);
        runCacheServices();

        assertEquals("Downloaded", status(restart(player, cache), 1));
    }

    @Test
    public void theMessageOfAFailedDownloadIsShown() {
        TestHost.bindCache();
        Audioplayer_1578967333_4f0e503fce_ac83f502af player = TestHost.startPlayer().get();
        TestHost.track(player, 0).performClick();
        shadowOf(player).clickMenuItem(R.id.download);
        runCacheServices();

        // The toast shows FileDownloader's error message, which holds the 404 status of
        // MISSING_URL.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    public void aDeletionDuringASaveIsKeptWhenThePlayerStops() throws ReflectiveOperationException, InterruptedException {
        AudioCacheService cache = TestHost.bindCache();
        ActivityController<Audioplayer_1578967333_4f0e503fce_ac83f502af> player = TestHost.startPlayer();
        cache.download(TRACK_URL);
        // The first intent started while FileDownloader ran goes to an AudioCacheSaver that is
        // created now but handles it only below.
        IntentServiceController<AudioCacheSaver> save = Robolectric.buildIntentService(AudioCacheSaver.class,
                TestHost.runServices(FileDownloader.class).get(0)).create();
        Thread.sleep(5);
        TestHost.track(player.get(), 1).performClick();
        shadowOf(player.get()).clickMenuItem(R.id.delete_download);
        // The save writes the map before the deletion is recorded, and reports after it
        save.handleIntent().destroy();

        // An empty status after the restart shows that the deletion outlived the save.
        assertEquals("", status(restart(player, cache), 1));
    }

    @Test
    public void aMissingFileAndAnUnacceptableTypeEndInError() {
        AudioCacheService cache = cacheService("current");
        cache.download(MISSING_URL);
        cache.download(HTML_URL);
        runCacheServices();

        assertEquals(CacheItem.Status.ERROR, cache.getItem(MISSING_URL).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(HTML_URL).status);
        // The rejected body was never renamed into place.
        assertFalse(cache.isCached(HTML_URL));
        assertFalse(new File(cache.getPath(HTML_URL)).exists());
        // Index 0 is the error from the cache file load in cacheService, which found no file; 1
        // and 2 follow the two downloads in order.
        assertTrue(broadcast("ERROR").get(1).contains("404"));
        assertTrue(broadcast("ERROR").get(2).contains("text/html"));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws InterruptedException {
        AudioCacheService cache = cacheService("current");
        cache.download(SLOW_URL);
        // FileDownloader is driven by hand here so its onStartCommand can take the CANCEL intent
        // while the download runs on its worker thread.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(TestHost.app()).getNextStartedService(), 0, 1);
        // Waits until the server has sent the first 10000 bytes, so the download is inside its
        // read loop.
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));

        cache.cancelDownload(SLOW_URL);
        // This puts SLOW_URL into cancelled at once; only then is the server allowed to send the
        // rest.
        downloader.onStartCommand(shadowOf(TestHost.app()).getNextStartedService(), 0, 2);
        cancelSent.countDown();
        // Polls for up to 10 seconds, idling the main looper so the CANCELLED broadcast reaches
        // the cache service.
        for (long end = System.currentTimeMillis() + 10000;
             cache.getItem(SLOW_URL).status != CacheItem.Status.CANCELLED && System.currentTimeMillis() < end; ) {
            TestHost.idle();
            Thread.sleep(10);
        }

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(SLOW_URL).status);
        // Neither the final file nor the temp file remains after a cancel.
        assertFalse(new File(cache.getPath(SLOW_URL)).exists());
        assertFalse(new File(cache.getTempPath(SLOW_URL)).exists());
    }

    @Test
    public void aDeletedDownloadIsNoLongerCached() {
        AudioCacheService cache = cacheService("current");
        cache.download(TRACK_URL);
        runCacheServices();
        String path = cache.getPath(TRACK_URL);

        assertTrue(cache.deleteCachedFile(TRACK_URL));
        // Lets the deletion finish and its DELETED broadcast arrive before the checks.
        TestHost.idle();

        assertEquals(List.of(TRACK_URL), broadcast("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TRACK_URL));
        // A deleted key reads READY again.
        assertEquals(CacheItem.Status.READY, cache.getItem(TRACK_URL).status);
    }

    @Test
    public void switchingTheCurrentFileSavesTheOldOneAndLoadsTheNewOne() throws IOException {
        AudioCacheService cache = cacheService("current");
        cache.download(TRACK_URL);
        runCacheServices();
        broadcasts.clear();

        // Switching saves the old file and loads the new one; other does not exist, so its load
        // reports one ERROR with no message.
        cache.setCurrentFile("other");
        runCacheServices();
        assertTrue(AudioCacheMap.readFrom(TestHost.app(), "current").isCached(TRACK_URL));
        assertEquals(Collections.singletonList(null), broadcast("ERROR"));
        assertFalse(cache.contains(TRACK_URL));

        // Switching back loads current from disk, which holds TRACK_URL.
        cache.setCurrentFile("current");
        runCacheServices();
        assertTrue(cache.isCached(TRACK_URL));
    }

    @Test
    public void aMergedCacheFileIsTakenInAndDeleted() throws IOException {
        // A map written straight to the file other, holding one available entry for TRACK_URL.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setPath(TRACK_URL, new File(AudioCacheMap.cacheDirectory, "kajian-02.mp3").getPath());
        other.setAvailable(TRACK_URL, true);
        other.writeTo(TestHost.app(), "other");
        AudioCacheService cache = cacheService("current");

        cache.mergeCache("other");
        runCacheServices();

        assertTrue(cache.isCached(TRACK_URL));
        // Merging reads other into the current map, then deletes the file and drops its map.
        assertEquals(List.of("other"), broadcast("LOADED"));
        assertFalse(TestHost.app().getFileStreamPath("other").exists());
        assertNull(AudioCacheService.getCacheMap("other"));
        cache.mergeCache("other");
        // A second merge of the same name starts no service.
        assertTrue(runCacheServices().isEmpty());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInThatFile() throws IOException {
        AudioCacheService cache = cacheService("current");
        cache.download(TRACK_URL);
        // The switch happens before the queued download runs.
        cache.setCurrentFile("other");
        runCacheServices();

        // The finished download is recorded in current, the file it was started under, and not in
        // the map now in use.
        assertFalse(cache.contains(TRACK_URL));
        assertEquals(List.of(TRACK_URL), broadcast("DOWNLOADED"));
        AudioCacheMap current = AudioCacheMap.readFrom(TestHost.app(), "current");
        assertTrue(current.isCached(TRACK_URL));
        assertEquals(CacheItem.Status.DOWNLOADED, current.getStatus(TRACK_URL));
    }

    @Test
    public void theServiceIntentsStartTheirWork() {
        AudioCacheService cache = cacheService("current");
        // Each action intent makes the cache start one service, in the order sent: the downloader,
        // a saver for the current file, and a loader for other.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", TRACK_URL), 0, 1);
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "other"), 0, 3);

        List<Intent> intents = TestHost.runServices();
        assertEquals(TRACK_URL, intents.get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals("current", intents.get(1).getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(AudioCacheSaver.class.getName(), intents.get(1).getComponent().getClassName());
        assertEquals("other", intents.get(2).getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(AudioCacheLoader.class.getName(), intents.get(2).getComponent().getClassName());

        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 4);
        assertTrue(TestHost.runServices().isEmpty());
    }

    @Test
    public void theLeastRecentlyUsedItemPastTheSizeIsDroppedWithItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Room for 2 items; the listener records each dropped key and whether its file was
        // deleted.
        AudioCacheMap cacheMap = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("track", ".mp3");
            cacheMap.setPath("key" + i, files[i].getPath());
            // Using key0 after each add keeps it recent: when key2 arrives the order from least
            // recent is key1, key0, key2, so key1 is dropped and its file deleted.
            cacheMap.isCached("key0");
        }

        // The listener saw only key1, with true because its file was deleted.
        assertEquals(List.of("key1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertFalse(cacheMap.contains("key1"));
    }
}
