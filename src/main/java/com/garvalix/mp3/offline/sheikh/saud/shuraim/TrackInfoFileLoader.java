/*
 * Reads artist, album and year from a packaged asset and hands them, or null, to a
 * TrackTagsListener. doInBackground points a MediaMetadataRetriever at the descriptor's byte range
 * and lets TrackTags.read pull the tags. Both the retriever and the descriptor are let go before
 * onPostExecute passes the result on.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from an asset, then closes its file descriptor.
 */
public class TrackInfoFileLoader extends MetadataTask<AssetFileDescriptor, TrackTags> {

    private final TrackTagsListener listener;

    public TrackInfoFileLoader(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, and the finally block below closes it, so the caller
        // must not reuse it.
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes, because an asset
            // descriptor can share one file with other entries.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open ends as null, the same result as a track without
            // any of the three tags.
            e.printStackTrace();
            return null;
        } finally {
            // This runs on success and on failure alike, so neither the retriever nor the
            // descriptor outlives the call.
            TrackTags.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTagsRead(tags);
    }
}
