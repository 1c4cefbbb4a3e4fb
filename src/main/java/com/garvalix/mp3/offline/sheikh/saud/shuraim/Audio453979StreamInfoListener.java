package com.garvalix.mp3.offline.sheikh.saud.shuraim;

final class Audio453979StreamInfoListener implements TrackInfoLoader.Listener {
    final Audio453979 owner;
    final AudioItem item;

    Audio453979StreamInfoListener(Audio453979 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 record the response. Every other error code is ignored.
        if (code != -3 && code != -1) {
            return;
        }

        owner.lastBadHtml = response;
    }
}
