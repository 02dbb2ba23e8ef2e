package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

  final class Audioplayer_1610339436_772101e6e8$16 implements AudioRequest.AudioResultListener {

    Audioplayer_1610339436_772101e6e8$16(final Audioplayer_1610339436_772101e6e8 audioplayer_1610339436_772101e6e8 , final AudioItem
        item) {
      outer = audioplayer_1610339436_772101e6e8;
      this.item = item;
    }

    @Override
    public final void onResult(final AudioResult result) {
      // Passes along the item captured at construction, not an item read from the result.
      Audioplayer_1610339436_772101e6e8.access$3300(outer, item, result);
    }

    @Override
    public final void onFocusChange(final String item, final int focus) {
      // Only a duckable transient loss or a full loss records the item. AUDIOFOCUS_LOSS_TRANSIENT
      // and focus gains leave lostFocusItem unchanged.
      if ((focus == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) ||
          (focus == android.media.AudioManager.AUDIOFOCUS_LOSS)) {
        outer.lostFocusItem = item;
      }
    }

    final Audioplayer_1610339436_772101e6e8 outer;
    private final AudioItem item;
  }
