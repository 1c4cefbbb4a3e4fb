/*
 * Plain public counters that stay zero until set, plus a description that starts empty.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

/**
 * A stream server's status: listener counts, bitrate and the song now playing.
 */
public class TrackInfo {

    /**
     * A single instance shared by every caller of empty(), so identity comparison finds it.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Non-zero when the server's source is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /**
     * Package-private, so only classes in this package can set it; it starts as the empty string.
     */
    String description = "";

    /** The song now playing; never null. */
    public String getDescription() {
        return description;
    }

    /** The shared "nothing known" instance; callers compare it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
