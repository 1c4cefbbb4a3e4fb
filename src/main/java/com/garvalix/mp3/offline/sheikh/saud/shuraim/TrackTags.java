/*
 * Holds the three tags that both metadata loaders read. read fills them from a retriever whose
 * source is already set. release frees the retriever without letting its checked exception escape
 * the loaders' finally blocks.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Artist, album and year read from a track's tags.
 */
public class TrackTags {

    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever whose data source is set; null when it holds none of them. */
    static TrackTags read(MediaMetadataRetriever retriever) {
        TrackTags tags = new TrackTags();
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough: a track with only an artist gives a TrackTags whose album and year
        // are null.
        return (tags.artist == null && tags.album == null && tags.year == null) ? null : tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // A failed release is only printed, so TrackInfoFileLoader's finally block still goes
            // on to close the descriptor.
            e.printStackTrace();
        }
    }
}
