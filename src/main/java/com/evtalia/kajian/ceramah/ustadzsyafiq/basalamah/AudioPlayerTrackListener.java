package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Forwards a track result for item to the activity. An error only stores its message.
 */
final class AudioPlayerTrackListener implements AudioRequest.AudioCallback {
	final Audioplayer_1578973414_ae360a25da_d94fa1dfab outer;
	final AudioItem item;

	AudioPlayerTrackListener(Audioplayer_1578973414_ae360a25da_d94fa1dfab activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResultReceived(AudioResult result) {
		outer.onTrackResult(item, result);
	}

	@Override
	public final void onResultError(String message, int param) {
		// Only these error codes keep their message
		if (param == -3 || param == -1) {
			// Any other code is dropped, and the previous lastErrorMessage stays in place.
			outer.lastErrorMessage = message;
		}
	}

}
