package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Callback that fills the info fields for one item and then shows dialog 2.
 */
final class Audioplayer_1578972588_1bb196ce63_59e631f99f$17 implements TrackInfoCallback
{
    final Audioplayer_1578972588_1bb196ce63_59e631f99f this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1578972588_1bb196ce63_59e631f99f.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // With no track info, artist, album and genre are blanked so values from a previous item
        // do not carry over.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always cleared. Title and location always come from the item, not the
        // track info.
        this$0.infoComment = "";
        this$0.infoLocation = val$item.location;
        Audioplayer_1578972588_1bb196ce63_59e631f99f.access$5100(this$0);
        // Set before showDialog so dialog 2 finds the data ready.
        this$0.trackInfoReady = true;
        Audioplayer_1578972588_1bb196ce63_59e631f99f.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1578972588_1bb196ce63_59e631f99f$17(Audioplayer_1578972588_1bb196ce63_59e631f99f audioplayer_1578972588_1bb196ce63_59e631f99f, AudioItem audioitem)
    {
        this$0 = audioplayer_1578972588_1bb196ce63_59e631f99f;
        val$item = audioitem;
    }
}
