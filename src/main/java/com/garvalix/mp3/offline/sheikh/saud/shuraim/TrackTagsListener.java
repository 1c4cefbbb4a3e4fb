package com.garvalix.mp3.offline.sheikh.saud.shuraim;

/**
 * Receives the tags read by TrackInfoFileLoader or TrackInfoStreamLoader, on the main thread.
 */
public interface TrackTagsListener {

    /** tags is null when nothing could be read. */
    void onTagsRead(TrackTags tags);
}
