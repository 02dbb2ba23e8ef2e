package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_Activity$16 implements AudioResultLoader.AudioResultListener {
	final Audioplayer_Activity this$0;
	final AudioItem val$item;

	Audioplayer_Activity$16(final Audioplayer_Activity this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(final AudioResult playResult) {
		// The result is forwarded together with the item this listener was created for.
		Audioplayer_Activity.access$3300(this$0, val$item, playResult);
	}

	@Override
		public final void onMessage(final String s, final int n) {
		// Only the messages reported with codes -1 and -3 are kept
		if (n == -1 || n == -3) {
			// A later message with either code overwrites an earlier one.
			this$0.errorMessage = s;
		}
	}
}
