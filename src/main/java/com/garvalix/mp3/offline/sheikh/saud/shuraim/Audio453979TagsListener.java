/*
 * Callback for a finished tag read of one item in Audio453979. It clears the pending task and
 * item, sets the owner's track info fields from the item and the tags and opens dialog 2.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

final class Audio453979TagsListener implements TrackTagsListener {
    final Audio453979 owner;
    final AudioItem item;

    Audio453979TagsListener(Audio453979 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTagsRead(TrackTags tags) {
        // Dialog 3 is removed before track info dialog 2 is shown.
        owner.removeDialog(3);
        owner.infoLoadTask = null; owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Null tags give empty artist, album and year, so no value from an earlier track is left
        // behind.
        if (tags != null) {
            owner.trackInfoArtist = tags.artist;
            owner.trackInfoAlbum = tags.album;
            owner.trackInfoYear = tags.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always cleared for a local item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Offset 0 makes every opening start at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
