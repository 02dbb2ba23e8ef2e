package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fallback when no track info is available. Every field except title and url is blank.
 */
final class Audioplayer_1578966697_b86d03a9a3_b618229f9e$18

implements Runnable

{
   final Audioplayer_1578966697_b86d03a9a3_b618229f9e activity;
   final AudioItem item;

    Audioplayer_1578966697_b86d03a9a3_b618229f9e$18(Audioplayer_1578966697_b86d03a9a3_b618229f9e activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Audioplayer_1578966697_b86d03a9a3_b618229f9e.access$5300(activity);
      // Unlike the track-info callback, this runs before the fields are filled and before
      // infoReady is set.
      Audioplayer_1578966697_b86d03a9a3_b618229f9e.access$5500(activity);
      activity.infoTitle = item.title;
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
      activity.infoComment = ("");
      activity.infoUrl = item.url;
      Audioplayer_1578966697_b86d03a9a3_b618229f9e.access$5100(activity);
      activity.infoReady = true;
      activity.showDialog(2);
   }
}
