/*
 * Runnable that shows Audio453979's track info dialog for one item straight from the item's title
 * and description. The owner's pending info task and item are cleared first.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

final class Audio453979ShowItemInfo implements Runnable {
    final Audio453979 owner;
    final AudioItem item;

    Audio453979ShowItemInfo(Audio453979 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same sequence as the tags listener, but every tag field is blank. Only the title and
        // description come from the item.
        owner.removeDialog(3);
        // Both are set to null before any field is filled, matching the tags listener.
        owner.infoLoadTask = null; owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each opening starts at scroll offset 0.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
