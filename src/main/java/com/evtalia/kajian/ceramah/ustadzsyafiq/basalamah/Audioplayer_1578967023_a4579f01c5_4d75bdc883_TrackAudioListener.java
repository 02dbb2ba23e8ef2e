/*
 * Connects one asynchronous audio lookup back to the player screen and the item it was started
 * for. A result goes to handleAudioResult together with that item, and certain errors leave their
 * message in errorMessage for handleAudioResult to show.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Handles one audio request's result, passing it to the owner together with the item that was
 * requested.
 */
final class Audioplayer_1578967023_a4579f01c5_4d75bdc883_TrackAudioListener implements AudioResultTask.AudioResultListener {
    final Audioplayer_1578967333_4f0e503fce_ac83f502af owner;
    final AudioItem item;

    Audioplayer_1578967023_a4579f01c5_4d75bdc883_TrackAudioListener(Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, AudioItem audioItem) {
        this.owner = playerScreen;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result) {
        // A non-null result starts playback of its path. A null one toasts errorMessage, if a
        // message is set.
        this.owner.handleAudioResult(this.item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 store the message on the owner. Any other code is ignored.
        if (errorCode == AudioResultTask.ERROR_OFFLINE || errorCode == AudioResultTask.ERROR_NO_SOURCE) {
            this.owner.errorMessage = message;
        }
    }
}
