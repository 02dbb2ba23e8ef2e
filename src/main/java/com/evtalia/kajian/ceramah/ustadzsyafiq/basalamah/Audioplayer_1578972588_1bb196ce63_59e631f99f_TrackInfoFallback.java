package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fallback that shows dialog 2 for the item with only its title and location filled in.
 */
final class Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackInfoFallback
    implements Runnable
{
    final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        this$0.refreshUi();
        this$0.trackTitle = val$item.title;
        // Artist, album, genre and comment are blanked so values from a previous item do not carry
        // over.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackDetails = "";
        this$0.trackDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }

    Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackInfoFallback(Audioplayer_1578967333_4f0e503fce_ac83f502af audioplayer_1578972588_1bb196ce63_59e631f99f, AudioItem audioitem)
    {
        this$0 = audioplayer_1578972588_1bb196ce63_59e631f99f;
        val$item = audioitem;
    }
}
