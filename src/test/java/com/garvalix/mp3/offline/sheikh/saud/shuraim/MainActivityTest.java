/*
 * Checks, under Robolectric, that the launcher screen lists six titled rows and that tapping row i
 * starts the class at index i of R.array.activity_000_classes with no extras. It also checks that
 * AndromoActivity.ParentChecker returns true for each of the six screen classes and false for a
 * screen whose class is not in that array. The second test builds its activities without driving
 * them through their lifecycle.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected row titles, in the same order as the class array, because the loop below pairs
     * index i of both.
     */
    private static final String[] TITLES = {
        "Audio Set One", "Audio Set Two", "Audio Set Three", "Audio Set Four", "About Page", "Help Page"
    };

    @Test
    public void launcherListsTheSixScreensAndStartsTheTappedOne() {
        // setup() takes the activity through create, start and resume so the list and its adapter
        // exist, and the try block closes the controller once the loop ends.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            ListView list = activity.findViewById(android.R.id.list);
            String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
            // The count is fixed at six, so an array longer than TITLES also fails, with an index
            // error in the loop.
            assertEquals(6, list.getAdapter().getCount());
            for (int i = 0; i < classes.length; i++) {
                assertEquals(TITLES[i], list.getAdapter().getItem(i));
                TextView row = (TextView) list.getAdapter().getView(i, null, list);
                assertEquals(TITLES[i], row.getText().toString());
                // Each click queues one started intent, and getNextStartedActivity takes it off
                // that queue, so iteration i sees only the intent for row i.
                list.performItemClick(row, i, i);
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(classes[i], started.getComponent().getClassName());
                // A null bundle and an empty bundle both count as starting the screen with no
                // arguments.
                assertTrue(started.getExtras() == null || started.getExtras().isEmpty());
            }
        }
    }

    /** A screen that is not in R.array.activity_000_classes. */
    public static class Unlisted extends AndromoActivity {
        /**
         * Left empty, so building the activity needs no layout.
         */
        @Override protected void setContentView() { }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return false; }
        /**
         * Reports every listed class as a parent, yet the test below expects check to return false
         * for this class.
         */
        @Override public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return ""; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
    }

    @Test
    public void parentCheckerAcceptsOnlyListedClasses() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // get() without setup() only creates the instance, so no onCreate runs before check is
        // called.
        assertFalse(checker.check(Robolectric.buildActivity(Unlisted.class).get(), "material"));
        Class<?>[] screens = {Audio450647.class, Audio452962.class, Audio453979.class, Audio454339.class,
            Html112698.class, Html112715.class};
        for (Class<?> screen : screens) {
            AndromoActivity activity = (AndromoActivity) Robolectric.buildActivity(screen.asSubclass(AndromoActivity.class)).get();
            // The class name is the failure message, so a rejected screen is named in the report.
            assertTrue(screen.getName(), checker.check(activity, "material"));
        }
    }
}
