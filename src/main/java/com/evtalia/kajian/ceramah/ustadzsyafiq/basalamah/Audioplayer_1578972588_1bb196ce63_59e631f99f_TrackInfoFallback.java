/*
 * Runnable for a track with nothing to read metadata from. It clears the progress dialog and the
 * request, sets the title and description from the item and shows dialog 2.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Fallback that shows dialog 2 for the item with only its title and location filled in.
 */
final class Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackInfoFallback
    implements Runnable
{
    final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;
    final AudioItem item;

    @Override
    public final void run()
    {
        playerScreen.removeDialog(3);
        playerScreen.stopTrackInfoRequest();
        playerScreen.refreshUi();
        playerScreen.trackTitle = item.title;
        // Artist, album, genre and comment are blanked so values from a previous item do not carry
        // over.
        playerScreen.trackArtist = "";
        playerScreen.trackAlbum = "";
        playerScreen.trackGenre = "";
        playerScreen.trackDetails = "";
        playerScreen.trackDescription = item.description;
        // Pushes the new texts into a dialog 2 that was already built, which showDialog would
        // otherwise show with the old ones.
        playerScreen.prepareTrackInfoDialog();
        // Once this is set, the next track info request reuses dialog 2 until play selects another
        // item.
        playerScreen.trackInfoLoaded = true;
        playerScreen.showDialog(2);
    }

    Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackInfoFallback(Audioplayer_1578967333_4f0e503fce_ac83f502af screen, AudioItem audioItem)
    {
        playerScreen = screen;
        item = audioItem;
    }
}
