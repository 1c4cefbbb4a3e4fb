/*
 * STAND-IN: the app's ad loader is outside code that can't be had here. This plain stand-in
 * keeps the callers' calls and does nothing; the ad layouts stay empty.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
    }

    public static void refreshAd() {
    }
}
