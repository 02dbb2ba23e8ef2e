/*
 * Receives the result of a track info request for one captured item and shows it in dialog 2,
 * after closing dialog 3 and stopping the request. Title and description come from the item and
 * artist, album and genre from the info; details is always blank.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_1578966697_b86d03a9a3_b618229f9e_TrackInfoHandler

implements TrackInfoCallback

{
   final Audioplayer_1578967333_4f0e503fce_ac83f502af activity;
   final AudioItem item;

    Audioplayer_1578966697_b86d03a9a3_b618229f9e_TrackInfoHandler(Audioplayer_1578967333_4f0e503fce_ac83f502af activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      activity.removeDialog(3);
      activity.stopTrackInfoRequest();
      activity.trackTitle = item.title;
      // With no track info, artist, album and year become empty strings rather than null.
      if (trackInfo != null) {
         activity.trackArtist = trackInfo.artist;
         activity.trackAlbum = trackInfo.album;
         activity.trackGenre = trackInfo.genre;
      } else  {
         activity.trackArtist = "";
         activity.trackAlbum = "";
         activity.trackGenre = "";
      }
      activity.trackDetails = "";
      activity.trackDescription = item.description;
      // Called after every field is set, so the dialog is prepared from this item's values.
      activity.prepareTrackInfoDialog();
      // Set only after every info field is filled, and before refreshUi and showing dialog 2.
      activity.trackInfoLoaded = true;
      activity.refreshUi();
      activity.showDialog(2);
   }
}
