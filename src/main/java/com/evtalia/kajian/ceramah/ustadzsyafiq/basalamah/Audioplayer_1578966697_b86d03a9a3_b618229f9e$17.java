package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_1578966697_b86d03a9a3_b618229f9e$17

implements TrackInfoCallback

{
   final Audioplayer_1578966697_b86d03a9a3_b618229f9e activity;
   final AudioItem item;

    Audioplayer_1578966697_b86d03a9a3_b618229f9e$17(Audioplayer_1578966697_b86d03a9a3_b618229f9e activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      activity.removeDialog(3);
      Audioplayer_1578966697_b86d03a9a3_b618229f9e.access$5300(activity);
      activity.infoTitle = item.title;
      // With no track info, artist, album and year become empty strings rather than null.
      if (trackInfo != null) {
         activity.infoArtist = trackInfo.artist;
         activity.infoAlbum = trackInfo.album;
         activity.infoYear = trackInfo.year;
      } else  {
         activity.infoArtist = "";
         activity.infoAlbum = "";
         activity.infoYear = "";
      }
      activity.infoComment = ("");
      activity.infoUrl = item.url;
      Audioplayer_1578966697_b86d03a9a3_b618229f9e.access$5100(activity);
      // Set only after every info field is filled, and before access$5500 and showing dialog 2.
      activity.infoReady = true;
      Audioplayer_1578966697_b86d03a9a3_b618229f9e.access$5500(activity);
      activity.showDialog(2);
   }
}
