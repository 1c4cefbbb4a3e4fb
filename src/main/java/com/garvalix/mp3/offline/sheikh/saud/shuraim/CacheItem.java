/*
 * A plain holder whose fields callers set directly; emptyItem returns a new instance each call,
 * unpinned, with an empty file name, state NONE and position 0.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

/**
 * One entry of the audio cache: the cached file's name, whether it is kept (pinned) and the
 * item's download or playback state.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    // Saved playback position
    public int position;

    public static CacheItem emptyItem()
    {
        return new CacheItem();
    }
}
