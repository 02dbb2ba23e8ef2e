/*
 * Adapts AudioResultTask's callbacks to the player activity for one captured item. Results go to
 * handleAudioResult with that item, and error messages are stored in the activity's errorMessage
 * field.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_1578964820_1cb5106979_4c0726f859_TrackAudioListener implements AudioResultTask.AudioResultListener {
    final Audioplayer_1578967333_4f0e503fce_ac83f502af activity;
    final AudioItem item;

    Audioplayer_1578964820_1cb5106979_4c0726f859_TrackAudioListener(Audioplayer_1578967333_4f0e503fce_ac83f502af activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        // Called for every result, including null after an error, so handleAudioResult finds
        // errorMessage already set by onError.
        this.activity.handleAudioResult(this.item, audioResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the codes -3 and -1 keep the message; the activity ignores every other code.
        if (code == AudioResultTask.ERROR_OFFLINE || code == AudioResultTask.ERROR_NO_SOURCE) {
            this.activity.errorMessage = message;
        }
    }
}
