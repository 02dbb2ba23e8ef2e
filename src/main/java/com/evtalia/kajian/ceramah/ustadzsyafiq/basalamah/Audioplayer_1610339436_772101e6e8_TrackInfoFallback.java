/*
 * Fallback step for a track with no metadata source. Dialog 3 and the request are dropped, the
 * item's title and description fill the fields with the others empty, and dialog 2 opens.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

  final class Audioplayer_1610339436_772101e6e8_TrackInfoFallback implements Runnable {

    Audioplayer_1610339436_772101e6e8_TrackInfoFallback(final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen , final AudioItem
        item) {
      outer = playerScreen;
      this.item = item;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      outer.stopTrackInfoRequest();
      // Here refreshUi runs before the info fields are filled, unlike in
      // Audioplayer_1610339436_772101e6e8_TrackInfoHandler.
      outer.refreshUi();

      // No track info available: show the item with empty details.
      outer.trackTitle = item.title;
      // Empty strings rather than null, matching the null-info path in
      // Audioplayer_1610339436_772101e6e8_TrackInfoHandler.
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
      outer.trackDetails = "";
      outer.trackDescription = item.description;
      // This must run before showDialog(2), because a dialog 2 built earlier is reused and gets
      // new text only through this call.
      outer.prepareTrackInfoDialog();

      // After this, the next track info request skips the read until play selects another item.
      outer.trackInfoLoaded = true;

      outer.showDialog(2);
    }

    final Audioplayer_1578967333_4f0e503fce_ac83f502af outer;
    final AudioItem item;
  }
