/*
 * Reads artist, album and year from a track at a URL. The retriever opens the URL with an empty
 * header map, and TrackTags.read pulls the tags. The listener gets null when the URL cannot be
 * opened or carries none of the three tags.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year from a track on the web.
 */
public class TrackInfoStreamLoader extends MetadataTask<String, TrackTags> {

    private final TrackTagsListener listener;

    public TrackInfoStreamLoader(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released even when setDataSource throws.
            TrackTags.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTagsRead(tags);
    }
}
