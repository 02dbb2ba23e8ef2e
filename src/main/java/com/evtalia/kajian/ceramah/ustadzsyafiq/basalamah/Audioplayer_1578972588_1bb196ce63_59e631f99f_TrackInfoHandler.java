package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Callback that fills the info fields for one item and then shows dialog 2.
 */
final class Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackInfoHandler implements TrackInfoCallback
{
    final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        this$0.trackTitle = val$item.title;
        // With no track info, artist, album and genre are blanked so values from a previous item
        // do not carry over.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        // The comment is always cleared. Title and location always come from the item, not the
        // track info.
        this$0.trackDetails = "";
        this$0.trackDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        // Set before showDialog so dialog 2 finds the data ready.
        this$0.trackInfoLoaded = true;
        this$0.refreshUi();
        this$0.showDialog(2);
    }

    Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackInfoHandler(Audioplayer_1578967333_4f0e503fce_ac83f502af audioplayer_1578972588_1bb196ce63_59e631f99f, AudioItem audioitem)
    {
        this$0 = audioplayer_1578972588_1bb196ce63_59e631f99f;
        val$item = audioitem;
    }
}
