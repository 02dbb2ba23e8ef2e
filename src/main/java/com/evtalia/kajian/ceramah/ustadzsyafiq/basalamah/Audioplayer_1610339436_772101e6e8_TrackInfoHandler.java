/*
 * Success step for a metadata read. It fills the player screen's track fields, from the TrackInfo
 * when one is given and from the item otherwise, formats them into dialog 2 and shows it in place
 * of progress dialog 3.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

  final class Audioplayer_1610339436_772101e6e8_TrackInfoHandler implements TrackInfoCallback {

    Audioplayer_1610339436_772101e6e8_TrackInfoHandler(final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen , final AudioItem
        item) {
      outer = playerScreen;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
      outer.removeDialog(3);
      // Only clears the reference to the finished request; cancelling a completed AsyncTask does
      // nothing.
      outer.stopTrackInfoRequest();
      outer.trackTitle = item.title;
      // When info is null, the fields get empty strings instead of null, so later readers never
      // meet null here.
      if (info != null) {
        outer.trackArtist = info.artist;
        outer.trackAlbum = info.album;
        outer.trackGenre = info.genre;
      }
      else {
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
      }
      // The comment is always cleared, because TrackInfo supplies no comment.
      outer.trackDetails = "";
      outer.trackDescription = item.description;
      outer.prepareTrackInfoDialog();
      // trackInfoLoaded is set after every info field is filled and before dialog 2 is shown.
      outer.trackInfoLoaded = true;
      // Runs onPrepareOptionsMenu again so that the menu items follow selectedItem.
      outer.refreshUi();
      outer.showDialog(2);
    }

    final Audioplayer_1578967333_4f0e503fce_ac83f502af outer;
    final AudioItem item;
  }
