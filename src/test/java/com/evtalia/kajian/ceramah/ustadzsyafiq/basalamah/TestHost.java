/*
 * Gives the tests one way to set up and drive the app under Robolectric. reset clears static
 * state, record collects local broadcasts and runServices works off the started-service queue.
 * startPlayer joins activity setup to running the playlist and cache loader services, the network
 * helpers switch the shadowed connectivity and runAudioService runs the latest AudioService start.
 * Order matters: reset must come before record. reset drops the LocalBroadcastManager instance, so
 * receivers registered earlier stay on the old instance and miss later broadcasts.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does the host's part in the tests: runs the started intent services the way the system would, and
 * delivers what the main looper holds. Tasks run at once on the calling thread.
 */
final class TestHost {

    private TestHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Resets what the app and the support library keep in static fields between tests (each test
     * has an application of its own), and runs tasks in line.
     */
    static void reset() throws ReflectiveOperationException {
        // The support library keeps one LocalBroadcastManager in a static field. Clearing it by
        // reflection makes getInstance build a new one for this test's application. This throws if
        // the field is renamed.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        // Every AsyncTask's background work runs on the thread that executes it, so no worker
        // threads are left to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        // Clears the static cache map kept for each file name the tests use.
        for (String cacheFile : new String[]{Audioplayer_1578967333_4f0e503fce_ac83f502af.CACHE_FILE, "current", "other"}) {
            AudioCacheService.putCacheMap(cacheFile, null);
        }
    }

    /**
     * Records the local broadcasts of the given actions from now on.
     */
    static List<Intent> record(String... actions) {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter holds all its categories, so
        // CATEGORY_DEFAULT is added in case broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This is the same list the caller holds, growing as the looper delivers
                // broadcasts.
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * Runs what the main looper holds, the next frame's layout included.
     */
    static void idle() {
        // Tasks posted with a delay beyond 20 ms of looper time stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Runs, in the order they were started, the started services of the given classes, and those
     * that they start in turn, until none is left. Returns the intents of the services left alone.
     */
    @SafeVarargs
    static List<Intent> runServices(Class<? extends IntentService>... classes) {
        List<Intent> others = new ArrayList<>();
        // Idling first queues the services that pending main-thread work would start.
        idle();
        // getNextStartedService removes each intent from the queue. The idle after each one lets
        // its broadcasts and receivers start further services before the next read. A service that
        // keeps starting more would keep this loop running.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            Class<? extends IntentService> service = find(intent, Arrays.asList(classes));
            if (service != null) {
                // destroy follows handleIntent, as when the system ends an intent service with no
                // work left.
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } else {
                others.add(intent);
            }
        }
        return others;
    }

    private static Class<? extends IntentService> find(Intent intent, List<Class<? extends IntentService>> classes) {
        for (Class<? extends IntentService> service : classes) {
            // Matches by exact class name of the intent's component, so a subclass does not match.
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return service;
            }
        }
        return null;
    }

    /**
     * Starts the player and runs the playlist service until the playlist shows, and the loader of
     * the cache file.
     */
    static ActivityController<Audioplayer_1578967333_4f0e503fce_ac83f502af> startPlayer() {
        ActivityController<Audioplayer_1578967333_4f0e503fce_ac83f502af> player =
                Robolectric.buildActivity(Audioplayer_1578967333_4f0e503fce_ac83f502af.class).setup();
        // Services of other classes started during setup are taken off the queue and dropped, so a
        // later runServices sees only what is started afterwards.
        runServices(Audioplayer_Service_PlaylistManager.class, AudioCacheLoader.class);
        return player;
    }

    /**
     * Creates the audio cache service, which the player then binds to.
     */
    static AudioCacheService bindCache() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // After this, a bindService call for AudioCacheService is handed cache's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    static View track(Audioplayer_1578967333_4f0e503fce_ac83f502af player, int position) {
        return ((RecyclerView) player.findViewById(R.id.tracks)).getChildAt(position);
    }

    /**
     * Returns the network the device was on, for setNetwork to bring back.
     */
    static NetworkInfo goOffline() {
        // The network is read before it is cleared; a null active network is what offline means
        // here.
        NetworkInfo online = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        return online;
    }

    static void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /**
     * Runs the intent of the last AudioService start and returns the service.
     */
    static AudioService runAudioService(List<Intent> started) {
        // Only the last start is run, and it must target AudioService. startCommand(0, 1) delivers
        // it through onStartCommand with no flags and start id 1.
        Intent intent = started.get(started.size() - 1);
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }
}
