package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_Activity_TrackAudioListener implements AudioResultTask.AudioResultListener {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0;
	final AudioItem val$item;

	Audioplayer_Activity_TrackAudioListener(final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(final AudioResult playResult) {
		// The result is forwarded together with the item this listener was created for.
		this$0.handleAudioResult(val$item, playResult);
	}

	@Override
		public final void onError(final String s, final int n) {
		// Only the messages reported with codes -1 and -3 are kept
		if (n == -1 || n == -3) {
			// A later message with either code overwrites an earlier one.
			this$0.errorMessage = s;
		}
	}
}
