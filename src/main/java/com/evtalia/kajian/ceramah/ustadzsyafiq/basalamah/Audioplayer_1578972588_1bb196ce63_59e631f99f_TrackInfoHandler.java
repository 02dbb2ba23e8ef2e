/*
 * Success callback for a metadata read. Artist, album and genre come from the TrackInfo and
 * everything else from the item; the result is formatted into dialog 2 before the dialog is shown.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Callback that fills the info fields for one item and then shows dialog 2.
 */
final class Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackInfoHandler implements TrackInfoCallback
{
    final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        playerScreen.removeDialog(3);
        // The request has completed, so this only drops its reference; cancelling a finished
        // AsyncTask has no effect.
        playerScreen.stopTrackInfoRequest();
        playerScreen.trackTitle = item.title;
        // With no track info, artist, album and genre are blanked so values from a previous item
        // do not carry over.
        if(trackInfo != null)
        {
            playerScreen.trackArtist = trackInfo.artist;
            playerScreen.trackAlbum = trackInfo.album;
            playerScreen.trackGenre = trackInfo.genre;
        } else
        {
            playerScreen.trackArtist = "";
            playerScreen.trackAlbum = "";
            playerScreen.trackGenre = "";
        }
        // The comment is always cleared. Title and location always come from the item, not the
        // track info.
        playerScreen.trackDetails = "";
        playerScreen.trackDescription = item.description;
        // This must come before showDialog(2), because a dialog built earlier is shown again as it
        // is and gets new text only here.
        playerScreen.prepareTrackInfoDialog();
        // Set before showDialog so dialog 2 finds the data ready.
        playerScreen.trackInfoLoaded = true;
        // Invalidating the options menu checks the enabled items again against selectedItem.
        playerScreen.refreshUi();
        playerScreen.showDialog(2);
    }

    Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackInfoHandler(Audioplayer_1578967333_4f0e503fce_ac83f502af screen, AudioItem audioItem)
    {
        playerScreen = screen;
        item = audioItem;
    }
}
