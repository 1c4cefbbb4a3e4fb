/*
 * Base activity for the app's screens, which drives the whole setup from onCreate. The subclass's
 * setContentView() hook runs first, and only then is the action bar fetched. The bar is hidden
 * when isToolbarEnabled() is false, and the Up arrow follows isParentReachable(). The other
 * abstract methods are queries each screen answers for itself; the non-abstract hooks are empty or
 * constant defaults that screens override when they need them.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * The base of the six screens: lays out the screen through the setContentView() hook and sets
 * up the theme's action bar (title, and Up to the parent that the manifest names).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity is one of the screens that its parent lists. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean check(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            // True only when the activity's own class name appears in the array its
            // getParentClassNamesArray() returns; a null array gives false.
            return names != null && Arrays.asList(names).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout step runs before getSupportActionBar(), so whatever the subclass sets up
        // there is in place when the bar is looked up.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Applied even right after hide(), so the Up setting is already right if the bar is
            // shown again.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * setTitle from a string resource; AppCompat shows the activity title in its action bar.
     */
    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** Colours of the action bar's swatch, -1 for none; the screens that tint by it override this. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The default inflates nothing and reports the menu as handled.
        return true;
    }
}
