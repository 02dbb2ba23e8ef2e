package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

/**
 * Listener that keeps the item it was created for and forwards each result together with that
 * item.
 */
final class Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackAudioListener implements AudioResultTask.AudioResultListener
{
    final Audioplayer_1578967333_4f0e503fce_ac83f502af this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(AudioResult adioresult)
    {
        this$0.handleAudioResult(val$item, adioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // A status message is kept only for codes -3 and -1; all other codes are ignored.
        if(i == -3 || i == -1)
        {
            this$0.errorMessage = s;
            return;
        } else
        {
            return;
        }
    }

    Audioplayer_1578972588_1bb196ce63_59e631f99f_TrackAudioListener(Audioplayer_1578967333_4f0e503fce_ac83f502af audioplayer_1578972588_1bb196ce63_59e631f99f, AudioItem audioitem)
    {
        this$0 = audioplayer_1578972588_1bb196ce63_59e631f99f;
        val$item = audioitem;
    }
}
