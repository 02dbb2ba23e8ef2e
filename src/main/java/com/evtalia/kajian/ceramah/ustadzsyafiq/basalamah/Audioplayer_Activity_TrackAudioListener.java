/*
 * Listener for one play attempt that reports back to the player screen. Results reach
 * handleAudioResult, and ERROR_NO_SOURCE and ERROR_OFFLINE leave their message in errorMessage.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_Activity_TrackAudioListener implements AudioResultTask.AudioResultListener {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;
	final AudioItem item;

	Audioplayer_Activity_TrackAudioListener(final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, final AudioItem item) {
		this.playerScreen = playerScreen;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult playResult) {
		// The result is forwarded together with the item this listener was created for.
		playerScreen.handleAudioResult(item, playResult);
	}

	/**
	 * handleAudioResult toasts errorMessage only for a null result, so a message kept here is seen
	 * only when the attempt yields nothing to play.
	 */
	@Override
		public final void onError(final String message, final int code) {
		// Only the messages reported with codes -1 and -3 are kept
		if (code == AudioResultTask.ERROR_NO_SOURCE || code == AudioResultTask.ERROR_OFFLINE) {
			// A later message with either code overwrites an earlier one.
			playerScreen.errorMessage = message;
		}
	}
}
