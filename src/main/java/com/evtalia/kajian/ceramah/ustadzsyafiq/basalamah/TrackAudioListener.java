/*
 * Receives the outcome of an audio result request for one item and passes it to the player screen.
 * Each result goes to handleAudioResult() with the item, while errors only leave a message on the
 * player for the offline and no-source codes.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class TrackAudioListener implements AudioResultTask.AudioResultListener {

    final Audioplayer_1578967333_4f0e503fce_ac83f502af player;

    private final AudioItem item;

    TrackAudioListener(Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, AudioItem item) {
        this.player = playerScreen;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        player.handleAudioResult(this.item, audioResult);
    }

    @Override
    public final void onError(String error, int statusCode) {
        // Other status codes are ignored, so the player's errorMessage keeps its previous value.
        if (statusCode == AudioResultTask.ERROR_OFFLINE || statusCode == AudioResultTask.ERROR_NO_SOURCE) {
            this.player.errorMessage = error;
        }
    }
}
