/*
 * Carries the outcome of one play attempt back to the player screen. handleAudioResult gets each
 * result, and two error codes store their message in errorMessage for handleAudioResult to use.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

  final class Audioplayer_1610339436_772101e6e8_TrackAudioListener implements AudioResultTask.AudioResultListener {

    Audioplayer_1610339436_772101e6e8_TrackAudioListener(final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen , final AudioItem
        item) {
      outer = playerScreen;
      this.item = item;
    }

    @Override
    public final void onResult(final AudioResult result) {
      // Passes along the item captured at construction, not an item read from the result.
      outer.handleAudioResult(item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
      // Only codes -3 and -1 record the message. Any other code leaves errorMessage unchanged.
      if ((code == AudioResultTask.ERROR_OFFLINE) ||
          (code == AudioResultTask.ERROR_NO_SOURCE)) {
        // handleAudioResult toasts this only when the result it gets is null. play clears it
        // before each attempt.
        outer.errorMessage = message;
      }
    }

    final Audioplayer_1578967333_4f0e503fce_ac83f502af outer;
    private final AudioItem item;
  }
