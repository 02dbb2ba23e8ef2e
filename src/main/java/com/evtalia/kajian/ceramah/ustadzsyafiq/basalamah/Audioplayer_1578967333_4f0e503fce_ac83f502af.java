/*
 * Drives the track grid through two services. onCreate registers local receivers, binds
 * AudioCacheService and asks the playlist service to load; the replies arrive through
 * playlistReceiver and cacheReceiver. A tap goes to play, which sets selectedItem and starts an
 * AudioResultTask that ends in handleAudioResult. The track info menu item starts TrackInfoRequest
 * behind progress dialog 3, and the Runnable it returns fills the track fields and shows dialog 2.
 * trackInfoLoaded lets a repeated request skip the read.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen, the app's launcher: shows the playlist's tracks in a grid, plays the tapped
 * track, shows its track info and keeps its downloaded file in the audio cache.
 */
public class Audioplayer_1578967333_4f0e503fce_ac83f502af extends AppCompatActivity {

    /**
     * The file the playlist service saves the playlist in.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * The audio cache file of the playlist's downloads.
     */
    static final String CACHE_FILE = "audio_cache";

    /**
     * The message of the last failure to play, kept by TrackAudioListener.
     */
    String errorMessage;
    /**
     * These are the texts of dialog 2, written by the track info runnables before
     * prepareTrackInfoDialog formats them. They start empty, and the shown writers use empty
     * strings rather than null for missing values.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackDetails = "";
    String trackDescription = "";
    /**
     * True once dialog 2 holds the selected track's info.
     */
    boolean trackInfoLoaded;
    /**
     * Formatted body of dialog 2, kept so that onCreateDialog can use it when the dialog is first
     * built.
     */
    private String trackInfoMessage = "";
    /**
     * Set only by onCreateDialog(2) and null until then. prepareTrackInfoDialog updates it in
     * place because showDialog reuses a dialog once it is built.
     */
    private AlertDialog trackInfoDialog;
    /**
     * Compared by identity in play and bind. It is null until the first tap, which keeps the track
     * menu items disabled.
     */
    private AudioItem selectedItem;
    /**
     * The metadata read in flight, at most one at a time. It is null when no read has been started
     * or the last one was stopped.
     */
    private TrackInfoRequest trackInfoRequest;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private AudioCacheService cache;
    private ColumnGridLayoutManager layoutManager;
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * NOT_LOADED builds and expands the built-in playlist. LOADED and EXPANDED both show whatever
     * playlist the service holds as current.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist(PlaylistStatus.valueOf(
                        intent.getStringExtra(Audioplayer_Service_PlaylistManager.EXTRA_STATUS)));
            } else {
                showPlaylist(Audioplayer_Service_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * Redraws the grid once the cache file is loaded, and shows the message of a failed download
     * or delete.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.ERROR_MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            // Every row is rebound so that its downloaded label follows the cache state.
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type is ignored, which leaves cache null and makes the download
            // menu items fall through to super.
            if (binder instanceof ServiceBinder) {
                cache = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
                // Each status the service reports to this listener redraws the grid, so the
                // downloaded labels stay current.
                cache.clientStatusListener = (from, status) -> adapter.notifyDataSetChanged();
                cache.setCurrentFile(CACHE_FILE);
                // Rows bound before the connection showed no label, because bind checks cache for
                // null; this call redraws them.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        RecyclerView tracks = findViewById(R.id.tracks);
        layoutManager = new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.track_columns));
        tracks.setLayoutManager(layoutManager);
        tracks.setAdapter(adapter);

        // The receivers are registered before the services below are started, so no reply to the
        // load can arrive unheard.
        IntentFilter filter = new IntentFilter(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        filter = new IntentFilter("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.LOADED");
        filter.addAction("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, filter);

        // Started as well as bound, so that downloads go on once this screen is closed
        startService(new Intent("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.action.START",
                null, this, AudioCacheService.class));
        // BIND_AUTO_CREATE creates the service if needed. cache is set only when
        // onServiceConnected runs, after onCreate returns.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_Service_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE));
    }

    /**
     * Back from the settings screen, the grid takes the adaptive columns setting as it is now.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        layoutManager.setSpanCount(layoutManager.calculateSpanCount(layoutManager.columns));
    }

    /**
     * The cache service runs on after this screen, so changes such as a deletion are saved now.
     */
    @Override
    protected void onStop() {
        startService(new Intent("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.AudioCache.action.SAVE_CACHE",
                null, this, AudioCacheService.class)
                .putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.FILENAME", CACHE_FILE)
                .putExtra("com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah.extra.ONLY_IF_CHANGED", true));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // After cancellation, onPostExecute never runs the pending Runnable, so no dialog is
        // touched on a destroyed screen.
        stopTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        // The service outlives this screen, so its listener must stop reaching this adapter.
        if (cache != null) {
            cache.clientStatusListener = null;
        }
        unbindService(cacheConnection);
        // A load or expansion still running when the screen goes is cancelled; otherwise nothing
        // is sent.
        if (Audioplayer_Service_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audioplayer_Service_PlaylistManager.buildCancelIntent(this));
        }
        super.onDestroy();
    }

    /**
     * No saved playlist was loaded: the playlist of the string resources becomes the current one,
     * and the service expands it with the tracks of the array resources and saves it.
     */
    private void expandPlaylist(PlaylistStatus status) {
        Playlist.Builder builder = new Playlist.Builder(getString(R.string.playlist_id), status);
        builder.title = getString(R.string.playlist_title);
        builder.author = getString(R.string.playlist_author);
        builder.description = getString(R.string.playlist_description);
        builder.artwork = getString(R.string.playlist_artwork);
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(builder.build());
        // Passes the array resources of files, titles, descriptions and track types, plus the file
        // to save to. playlistReceiver shows the current playlist when EXPANDED arrives.
        startService(Audioplayer_Service_PlaylistManager.buildExpandIntent(this, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, PLAYLIST_FILE));
    }

    private void showPlaylist(Playlist playlist) {
        setTitle(playlist.title);
        // The list is replaced whole and selectedItem is kept. Its row is highlighted again only
        // if the same object is in the new list.
        adapter.tracks = playlist.tracks;
        adapter.notifyDataSetChanged();
    }

    /**
     * Selects the item and plays it. A new selection clears what the previous track's info left.
     */
    void play(AudioItem item) {
        // This is an identity test: tapping the selected row again replays the track without
        // discarding its loaded track info.
        if (item != selectedItem) {
            stopTrackInfoRequest();
            // Makes the next track info request read the new track instead of showing the old
            // dialog 2.
            trackInfoLoaded = false;
            selectedItem = item;
            // Redraws the highlight. Through refreshUi, it also enables the track menu items on
            // the first selection.
            adapter.notifyDataSetChanged();
            refreshUi();
        }
        // Cleared before each attempt so that a message from an earlier failure is not shown for
        // this one.
        errorMessage = null;
        // A new task is started for each tap. cache may still be null here if the service has not
        // connected yet.
        new AudioResultTask(this, cache, new TrackAudioListener(this, item)).execute(item);
    }

    /**
     * Hands a playable result to AudioService; with nothing to play, shows the kept error message.
     */
    void handleAudioResult(AudioItem item, AudioResult result) {
        if (result != null) {
            startService(AudioService.buildPlayIntent(this, result.path));
        } else if (errorMessage != null) {
            // With neither a result nor a kept message, the failure passes silently.
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    void stopTrackInfoRequest() {
        if (trackInfoRequest != null) {
            // cancel(false) lets a running doInBackground finish but stops onPostExecute, so the
            // discarded request's Runnable never runs. On a task that has already finished, it
            // does nothing.
            trackInfoRequest.cancel(false);
            trackInfoRequest = null;
        }
    }

    void refreshUi() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Puts the track fields into dialog 2, or into the text it is created with.
     */
    void prepareTrackInfoDialog() {
        // The five fields fill the track_info format in this order: artist, album, genre, details,
        // description. The title goes to the dialog title instead.
        trackInfoMessage = getString(R.string.track_info,
                trackArtist, trackAlbum, trackGenre, trackDetails, trackDescription);
        // Before dialog 2 is first built, this only updates trackInfoMessage, which onCreateDialog
        // then reads.
        if (trackInfoDialog != null) {
            trackInfoDialog.setTitle(trackTitle);
            trackInfoDialog.setMessage(trackInfoMessage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // These four items act on the selected track and stay disabled until something is played.
        // The settings item is left as the menu defines it.
        for (int id : new int[]{R.id.track_info, R.id.download, R.id.cancel_download, R.id.delete_download}) {
            menu.findItem(id).setEnabled(selectedItem != null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The checks run in order. Settings needs nothing, track info needs a selection, and the
        // download items also need the cache service; an item whose need is not met falls through
        // to super.
        if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (selectedItem == null) {
            return super.onOptionsItemSelected(menuItem);
        } else if (id == R.id.track_info) {
            showTrackInfo(selectedItem);
        } else if (cache == null) {
            return super.onOptionsItemSelected(menuItem);
        } else if (id == R.id.download) {
            // A false return from download means the service refused the request, and the user is
            // told so.
            if (!cache.download(selectedItem.path)) {
                Toast.makeText(this, R.string.download_refused, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.cancel_download) {
            cache.cancelDownload(selectedItem.path);
        } else if (id == R.id.delete_download) {
            cache.deleteCachedFile(selectedItem.path);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    private void showTrackInfo(AudioItem item) {
        // The info was already read for this selection, so the existing dialog 2 is shown again
        // without a new read.
        if (trackInfoLoaded) {
            showDialog(2);
        } else {
            stopTrackInfoRequest();
            // The progress dialog goes up before the read starts, and each result Runnable removes
            // it.
            showDialog(3);
            trackInfoRequest = new TrackInfoRequest(this, item);
            trackInfoRequest.execute();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only the first time an id is shown, or after removeDialog. Dialog
        // 2 is never removed here, so it is reused and refreshed through prepareTrackInfoDialog,
        // while dialog 3 is removed after every read and built anew.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(trackInfoMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads a track's metadata off the main thread, from its downloaded file, else from its URL,
     * and then runs, on the main thread, TrackInfoHandler with what it read, TrackInfoFallback when
     * there is nothing to read from, or TrackInfoErrorToast when the read fails.
     */
    private static final class TrackInfoRequest extends AsyncTask<Void, Void, Runnable> {
        private final Audioplayer_1578967333_4f0e503fce_ac83f502af player;
        private final AudioItem item;
        private final AudioCacheInterface cache;

        TrackInfoRequest(Audioplayer_1578967333_4f0e503fce_ac83f502af player, AudioItem item) {
            this.player = player;
            this.item = item;
            // Read once, at construction. A null cache is passed on to downloadedFile as it is.
            this.cache = player.cache;
        }

        @Override
        protected Runnable doInBackground(Void... none) {
            String file = AudioResultTask.downloadedFile(cache, item);
            // Example: with no local file and no network, the retriever is never created and the
            // fallback shows only the item's title and description.
            if ((file == null) && !NetworkChecker.isOnline()) {
                return new TrackInfoFallback(player, item);
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (file != null) {
                    retriever.setDataSource(file);
                } else {
                    retriever.setDataSource(item.path, new HashMap<String, String>());
                }
                final TrackInfo info = new TrackInfo();
                info.artist = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                final TrackInfoCallback callback = new TrackInfoHandler(player, item);
                // The callback is wrapped so that it runs later on the main thread, in
                // onPostExecute, and not here.
                return () -> callback.onTrackInfo(info);
            } catch (RuntimeException e) {
                return new TrackInfoErrorToast(player);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private static String metadata(MediaMetadataRetriever retriever, int key) {
            // extractMetadata returns null for an absent key, which becomes an empty string. A
            // file without tags therefore yields three empty fields.
            String value = retriever.extractMetadata(key);
            return value != null ? value : "";
        }

        @Override
        protected void onPostExecute(Runnable next) {
            // Every path through doInBackground returns a Runnable, so next is not null. AsyncTask
            // skips this call for a cancelled task.
            next.run();
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView description;
        private final TextView status;
        /**
         * The row's current item. It is replaced on each rebind, so a recycled view plays what it
         * now shows.
         */
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            status = view.findViewById(R.id.track_status);
            view.setOnClickListener(this);
        }

        void bind(AudioItem item) {
            this.item = item;
            title.setText(item.title);
            description.setText(item.description);
            // The label stays empty while the cache service is unbound.
            status.setText((cache != null) && cache.isCached(item.path) ? getString(R.string.downloaded) : "");
            itemView.setActivated(item == selectedItem);
        }

        @Override
        public void onClick(View view) {
            play(item);
        }
    }
}
