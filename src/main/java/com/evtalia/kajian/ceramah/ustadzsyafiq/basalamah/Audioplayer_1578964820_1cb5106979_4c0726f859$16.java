package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

final class Audioplayer_1578964820_1cb5106979_4c0726f859$16 implements AudioRequest.AudioResultListener {
    final Audioplayer_1578964820_1cb5106979_4c0726f859 activity;
    final AudioItem item;

    Audioplayer_1578964820_1cb5106979_4c0726f859$16(Audioplayer_1578964820_1cb5106979_4c0726f859 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        Audioplayer_1578964820_1cb5106979_4c0726f859.access$3300(this.activity, this.item, audioResult);
    }

    @Override
    public final void onStatus(String msg, int focus_change) {
        // Only the codes -3 and -1 keep the message; the activity ignores every other code.
        if (focus_change == -3 || focus_change == -1) {
            this.activity.lastMessage = msg;
        }
    }
}
