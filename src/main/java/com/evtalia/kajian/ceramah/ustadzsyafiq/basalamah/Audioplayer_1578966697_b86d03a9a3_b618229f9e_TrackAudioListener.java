/*
 * Bridges AudioResultTask to the player activity: every result, null included, goes to
 * handleAudioResult along with the captured item.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Keeps the activity and item so each callback can be tied back to the item it was made for.
 */
final class Audioplayer_1578966697_b86d03a9a3_b618229f9e_TrackAudioListener

implements AudioResultTask.AudioResultListener

{
   final Audioplayer_1578967333_4f0e503fce_ac83f502af activity;
   final AudioItem item;

    Audioplayer_1578966697_b86d03a9a3_b618229f9e_TrackAudioListener(Audioplayer_1578967333_4f0e503fce_ac83f502af activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult audioResult) {
      // The task calls onError before onResult, so a null result arrives after errorMessage has
      // been set.
      activity.handleAudioResult(item, audioResult);
   }

   @Override
   public final void onError(String callbackMessage, int code) {
      // Only these two values record the message. Any other value leaves errorMessage
      // unchanged.
      if (code == AudioResultTask.ERROR_OFFLINE || code == AudioResultTask.ERROR_NO_SOURCE) {
         activity.errorMessage = callbackMessage;
      }
   }
}
