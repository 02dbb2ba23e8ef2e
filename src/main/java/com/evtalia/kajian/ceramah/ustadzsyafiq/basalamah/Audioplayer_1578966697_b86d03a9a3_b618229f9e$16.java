package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Keeps the activity and item so each callback can be tied back to the item it was made for.
 */
final class Audioplayer_1578966697_b86d03a9a3_b618229f9e$16

implements AudioCallbacks.AudioCallback

{
   final Audioplayer_1578966697_b86d03a9a3_b618229f9e activity;
   final AudioItem item;

    Audioplayer_1578966697_b86d03a9a3_b618229f9e$16(Audioplayer_1578966697_b86d03a9a3_b618229f9e activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult audioResult) {
      Audioplayer_1578966697_b86d03a9a3_b618229f9e.access$3300(activity, item, audioResult);
   }

   @Override
   public final void onMessage(String callbackMessage, int audiofocusChange) {
      // Only these two values record the message. Any other value leaves lastErrorMessage
      // unchanged.
      if (audiofocusChange == -3 || audiofocusChange == -1) {
         activity.lastErrorMessage = callbackMessage;
      }
   }
}
