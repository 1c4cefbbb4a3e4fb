/*
 * Launches one screen of the app inside an AudioScreenHarness that serves no media, then reports
 * what the screen shows. Every setting comes from a system property with a default. The harness is
 * closed in a finally block, so the screen and AudioService are ended even when a later step
 * throws.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * "Starts the app" under Robolectric: resolves the launcher activity from the manifest (or takes
 * -Dapp.activity=class), takes it through create/start/resume, runs the services it starts as the
 * system does (an audio screen's playlist manager reaches the media server at localhost:8090 when
 * it runs: stubs/media_server.py), prints its view tree and, when
 * Robolectric runs with native graphics (-Drobolectric.graphicsMode=NATIVE), writes a PNG of its
 * window to -Dapp.screenshot (default target/screenshots/launch.png).
 * -Dapp.qualifiers=w411dp-h731dp-xhdpi (say) sets the device configuration first.
 * Not a test: surefire's default includes skip the name. Run it with `mvn -q -Prun test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        String qualifiers = System.getProperty("app.qualifiers", "");
        // An empty property leaves Robolectric's default device configuration.
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A manifest without a launcher activity stops the run here, even when app.activity names
        // another class.
        if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        String name = System.getProperty("app.activity", "");
        if (name.isEmpty()) name = launch.getComponent().getClassName();
        // The launcher intent keeps its action and categories but points at the chosen class. An
        // unknown name fails at Class.forName, and a class that is not an Activity fails at
        // asSubclass.
        launch.setClassName(app, name);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        System.out.println("[app] starting " + launch.getComponent().flattenToShortString());
        // the audio screens bind AudioService: they get the real one
        AudioScreenHarness host = new AudioScreenHarness(cls, false);
        try {
            Activity activity = host.start(null);
            View root = activity.getWindow().getDecorView();
            // The decor view's size after resume is also the bitmap size below. A zero width or
            // height would make createBitmap throw.
            System.out.println("[app] " + activity.getTitle() + ", window " + root.getWidth() + "x" + root.getHeight());
            dump(root, "  ");
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
                System.out.println("[app] no screenshot: graphics mode is not NATIVE");
                return;
            }
            File png = new File(System.getProperty("app.screenshot", "target/screenshots/launch.png"));
            // The absolute form has a parent even for a bare name such as launch.png, whose
            // relative File has none.
            png.getAbsoluteFile().getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[app] screenshot " + png.getAbsolutePath() + " (" + png.length() + " bytes)");
        } finally {
            host.close();
        }
    }

    private static void dump(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Ids made at run time have no resource entry, so the lookup throws and the view
                // prints without a name.
                id = " @" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
                // id without a name
            }
        }
        // Hidden views are not printed, but the recursion still goes below them. A visible child
        // of a GONE group therefore still appears, indented one level deeper than its unprinted
        // parent.
        if (v.getVisibility() == View.VISIBLE) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text
                    + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
