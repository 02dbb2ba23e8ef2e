package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Forwards a track result for item to the activity. An error only stores its message.
 */
final class AudioPlayerTrackListener implements AudioResultTask.AudioResultListener {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af outer;
	final AudioItem item;

	AudioPlayerTrackListener(Audioplayer_1578967333_4f0e503fce_ac83f502af activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		outer.handleAudioResult(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep their message
		if (code == AudioResultTask.ERROR_OFFLINE || code == AudioResultTask.ERROR_NO_SOURCE) {
			// Any other code is dropped, and the previous errorMessage stays in place.
			outer.errorMessage = message;
		}
	}

}
