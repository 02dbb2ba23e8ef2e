package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fallback that shows dialog 2 for the item with only its title and location filled in.
 */
final class Audioplayer_1578972588_1bb196ce63_59e631f99f$18
    implements Runnable
{
    final Audioplayer_1578972588_1bb196ce63_59e631f99f this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1578972588_1bb196ce63_59e631f99f.access$5300(this$0);
        Audioplayer_1578972588_1bb196ce63_59e631f99f.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        // Artist, album, genre and comment are blanked so values from a previous item do not carry
        // over.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$item.location;
        Audioplayer_1578972588_1bb196ce63_59e631f99f.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1578972588_1bb196ce63_59e631f99f$18(Audioplayer_1578972588_1bb196ce63_59e631f99f audioplayer_1578972588_1bb196ce63_59e631f99f, AudioItem audioitem)
    {
        this$0 = audioplayer_1578972588_1bb196ce63_59e631f99f;
        val$item = audioitem;
    }
}
