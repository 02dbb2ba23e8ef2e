/*
 * A started, unbound service that owns at most one MediaPlayer. Each start releases the current
 * player; if the intent carries a data URI, it prepares a new player asynchronously and starts it
 * when ready. Completion, a player error, or an IOException from setDataSource releases the player
 * and stops the service. The static playlist is shared state written by the playlist service's
 * callbacks.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the track that the player hands it, from its downloaded file or its URL, and is handed
 * each playlist that the playlist service loads or expands.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The playlist the tracks come from. The playlist service sets it from its worker thread.
     */
    static volatile Playlist playlist;

    MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * Creates an intent that plays the given file path or URL, stopping whatever plays now.
     */
    static Intent buildPlayIntent(Context context, String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(path), context, AudioService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Released first, so any new start, even one without data, ends what is playing now.
        release();
        if ((intent != null) && (intent.getDataString() != null)) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            try {
                mediaPlayer.setDataSource(intent.getDataString());
                // prepareAsync returns at once; playback begins in onPrepared.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start intents.
        return null;
    }

    private void stop() {
        release();
        stopSelf();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
