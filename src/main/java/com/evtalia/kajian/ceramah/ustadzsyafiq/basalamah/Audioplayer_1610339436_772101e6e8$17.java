package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

  final class Audioplayer_1610339436_772101e6e8$17 implements TrackInfoCallback {

    Audioplayer_1610339436_772101e6e8$17(final Audioplayer_1610339436_772101e6e8 audioplayer_1610339436_772101e6e8 , final AudioItem
        item) {
      outer = audioplayer_1610339436_772101e6e8;
      this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
      outer.removeDialog(3);
      Audioplayer_1610339436_772101e6e8.access$5300(outer);
      outer.infoTitle = item.title;
      // When info is null, the fields get empty strings instead of null, so later readers never
      // meet null here.
      if (info != null) {
        outer.infoArtist = info.artist;
        outer.infoAlbum = info.album;
        outer.infoGenre = info.genre;
      }
      else {
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
      }
      // The comment is always cleared, because TrackInfo supplies no comment.
      outer.infoComment = "";
      outer.infoUrl = item.url;
      Audioplayer_1610339436_772101e6e8.access$5100(outer);
      // infoAvailable is set after every info field is filled and before dialog 2 is shown.
      outer.infoAvailable = true;
      Audioplayer_1610339436_772101e6e8.access$5500(outer);
      outer.showDialog(2);
    }

    final Audioplayer_1610339436_772101e6e8 outer;
    final AudioItem item;
  }
