/*
 * Shows the track info dialog without fetched data. It closes dialog 3 and stops the request, then
 * takes the title and description from the captured item and leaves artist, album, genre and
 * details empty. Finally it prepares the dialog, marks info loaded and shows dialog 2.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fallback when no track info is available. Every field except title and url is blank.
 */
final class Audioplayer_1578966697_b86d03a9a3_b618229f9e_TrackInfoFallback

implements Runnable

{
   final Audioplayer_1578967333_4f0e503fce_ac83f502af activity;
   final AudioItem item;

    Audioplayer_1578966697_b86d03a9a3_b618229f9e_TrackInfoFallback(Audioplayer_1578967333_4f0e503fce_ac83f502af activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.stopTrackInfoRequest();
      // Unlike the track-info callback, this runs before the fields are filled and before
      // trackInfoLoaded is set.
      activity.refreshUi();
      activity.trackTitle = item.title;
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
      activity.trackDetails = "";
      activity.trackDescription = item.description;
      activity.prepareTrackInfoDialog();
      // Set after prepareTrackInfoDialog, so that call runs with the flag's earlier value.
      activity.trackInfoLoaded = true;
      activity.showDialog(2);
   }
}
