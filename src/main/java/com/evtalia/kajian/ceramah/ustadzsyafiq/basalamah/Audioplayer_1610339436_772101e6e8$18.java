package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

  final class Audioplayer_1610339436_772101e6e8$18 implements Runnable {

    Audioplayer_1610339436_772101e6e8$18(final Audioplayer_1610339436_772101e6e8 audioplayer_1610339436_772101e6e8 , final AudioItem
        item) {
      outer = audioplayer_1610339436_772101e6e8;
      this.item = item;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      Audioplayer_1610339436_772101e6e8.access$5300(outer);
      // Here access$5500 runs before the info fields are filled, unlike in
      // Audioplayer_1610339436_772101e6e8$17.
      Audioplayer_1610339436_772101e6e8.access$5500(outer);

      // No track info available: show the item with empty details.
      outer.infoTitle = item.title;
      // Empty strings rather than null, matching the null-info path in
      // Audioplayer_1610339436_772101e6e8$17.
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoUrl = item.url;
      Audioplayer_1610339436_772101e6e8.access$5100(outer);

      outer.infoAvailable = true;

      outer.showDialog(2);
    }

    final Audioplayer_1610339436_772101e6e8 outer;
    final AudioItem item;
  }
