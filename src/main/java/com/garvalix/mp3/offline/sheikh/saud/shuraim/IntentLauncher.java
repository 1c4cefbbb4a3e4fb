/*
 * Turns the web screens' links into activity starts: in-app links go to listed screens, other URLs
 * and sms links to whatever app handles them.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/** Starts the activities that the web screens' links lead to. */
public final class IntentLauncher {

    /** Page of a web screen to show, relative to its asset folder, e.g. "/page2.html". */
    private static final String NAVIGATION_PAGE = "com.garvalix.mp3.offline.sheikh.saud.shuraim.NAVIGATION_PAGE";

    private IntentLauncher() {
    }

    /**
     * Opens andromo://Screen/page.html: the screen (a simple class name from
     * R.array.activity_000_classes) with the page, if any, as its NAVIGATION_PAGE.
     * False when the link names no such screen.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        String className = activity.getPackageName() + "." + uri.getHost();
        String[] screens = activity.getResources().getStringArray(R.array.activity_000_classes);
        // Only screens listed in the array open, so a link cannot start any other class; a missing
        // host returns false.
        if (uri.getHost() == null || !Arrays.asList(screens).contains(className)) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, className);
        String page = uri.getPath();
        // A path of "/" or an empty path adds no page, so the screen shows its default page.
        if (page != null && page.length() > 1) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** Shows the URL in another app; throws ActivityNotFoundException when none can. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** smsto: composes a message (ACTION_SENDTO), sms: is viewed (ACTION_VIEW). */
    public static Intent createIntent(Uri uri, String scheme) {
        // Every scheme but smsto, not only sms, gets ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
