/*
 * Links an asynchronous audio lookup back to the player screen. onResult hands the result and the
 * captured item to handleAudioResult. onError may leave a message in errorMessage, which
 * handleAudioResult toasts when the result is null.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Listener that keeps the item it was created for and forwards each result together with that
 * item.
 */
final class Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackAudioListener implements AudioResultTask.AudioResultListener
{
    final Audioplayer_1578967333_4f0e503fce_ac83f502af playerScreen;
    final AudioItem item;

    @Override
    public final void onResult(AudioResult result)
    {
        playerScreen.handleAudioResult(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // A status message is kept only for codes -3 and -1; all other codes are ignored.
        if(code == AudioResultTask.ERROR_OFFLINE || code == AudioResultTask.ERROR_NO_SOURCE)
        {
            // Overwrites any message kept from an earlier error. play resets errorMessage to null
            // before each attempt.
            playerScreen.errorMessage = message;
            return;
        } else
        {
            return;
        }
    }

    Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackAudioListener(Audioplayer_1578967333_4f0e503fce_ac83f502af screen, AudioItem audioItem)
    {
        playerScreen = screen;
        item = audioItem;
    }
}
