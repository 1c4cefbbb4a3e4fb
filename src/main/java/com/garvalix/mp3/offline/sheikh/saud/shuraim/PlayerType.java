/*
 * A single-value enum whose only constant is STREAM.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

/** The kind of player the audio screens use; AudioService plays every kind the same way. */
public enum PlayerType {
    STREAM
}
