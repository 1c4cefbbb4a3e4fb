/*
 * STAND-IN: the ad settings of the app's ad loader (outside code that can't be had here); only
 * the placement the web screens name.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

public final class AdConfig {

    private AdConfig() {
    }

    public enum Placement { CONTENT }
}
