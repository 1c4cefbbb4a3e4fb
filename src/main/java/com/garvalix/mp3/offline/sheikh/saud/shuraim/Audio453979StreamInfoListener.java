/*
 * Track info callback for one item of Audio453979. A result goes to the owner's showTrackInfo with
 * the bound item. An error stores the response string as lastFailedUrl, and only for the two
 * listed codes.
 */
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
        // Any other code returns without touching the owner.
        if (code != TrackInfoLoader.UNREADABLE && code != TrackInfoLoader.NO_STATUS_PAGE) {
            return;
        }

        owner.lastFailedUrl = response;
    }
}
