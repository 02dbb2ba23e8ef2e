/*
 * onError runs before onResult when the task finds nothing to play. So by the time
 * handleAudioResult gets a null result, errorMessage already holds that failure's message.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Passes resolver results for one captured item back to the player.
 */
final class Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackAudioListener implements AudioResultTask.AudioResultListener {
	final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;
	final AudioItem item;
	
	Audioplayer_1578965431_eff4f4781e_b4a732b9cf_TrackAudioListener(
			Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen, AudioItem item) {
		this.playerScreen = playerScreen;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result) {
		// The item passed on is the one captured at construction, not one derived from the result.
		playerScreen.handleAudioResult(item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only status codes -3 and -1 keep the reported message
		if (code == AudioResultTask.ERROR_OFFLINE || 
				code == AudioResultTask.ERROR_NO_SOURCE)
		{
			playerScreen.errorMessage = message;
		}
	}
	
}
