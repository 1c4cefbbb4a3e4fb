/*
 * Runs one audio screen under Robolectric with a single real AudioService and replays the services
 * it starts, synchronously and in order. The constructor creates the service and registers its
 * binder, so the screen's bindService gets that instance. start builds the activity and calls run.
 * run idles the main looper and the IntentServices' loopers and delivers queued start intents
 * until both are exhausted. click, tap, menu and contextItem each end with run, so a test sees the
 * state after all follow-up work. close must be called before the next harness is made.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * An audio screen started as the app starts it, bound to a real AudioService; the services the
 * screen starts are run as the system would run them. Tracks last 1:05 (MediaPlayer's media info).
 * The media server that the screens' arrays name (localhost:8090) is served in-test: each screen's
 * podcast feed with `episodes` episodes, and the stream's status page STATUS.
 */
final class AudioScreenHarness {

    /**
     * The MediaInfoProvider gives every source this duration with a preparation delay of 0.
     */
    static final int DURATION = 65000;
    /**
     * TrackInfoLoader parses this as 2 current listeners, status 1, peak 3, max 32, 2 unique,
     * bitrate 128 and the description "Song On Air".
     */
    static final String STATUS = "2,1,3,32,2,128,Song On Air";

    final HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread may change it
     * between requests.
     */
    volatile int episodes = 2;
    /** The playlist managers (IntentServices) started so far: their worker threads are waited for. */
    final List<IntentService> workers = new ArrayList<>();

    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends Activity> screen;
    final ServiceController<AudioService> serviceController;
    final AudioService service;
    ActivityController<? extends Activity> controller;
    /** Every service intent run so far. */
    final List<Intent> started = new ArrayList<>();

    AudioScreenHarness(Class<? extends Activity> screen) {
        this(screen, true);
    }

    /** serveMedia false: the app's start, which reaches the stand-in media server if it runs. */
    AudioScreenHarness(Class<? extends Activity> screen, boolean serveMedia) {
        this.screen = screen;
        try {
            // The port is fixed because the screens' arrays name it. A harness that is still open,
            // or a running media server, makes create fail with the AssertionError below.
            server = serveMedia ? HttpServer.create(new InetSocketAddress("localhost", 8090), 0) : null;
        } catch (IOException e) {
            throw new AssertionError("port 8090 is taken (is the media server running?)", e);
        }
        if (server != null) {
            server.createContext("/", this::serve);
            server.start();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source gets the same info whatever its path, so each prepared player reports 65000
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        Intent bind = new Intent(app, AudioService.class);
        // Only created, never started. run hands AudioService's start commands to this same
        // instance.
        serviceController = Robolectric.buildService(AudioService.class, bind).create();
        service = serviceController.get();
        // From here on, bindService for AudioService connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
    }

    /** Starts the screen with the given intent extras (null: none), as the launcher does. */
    @SuppressWarnings("unchecked")
    <A extends Activity> A start(Intent extras) {
        Intent intent = new Intent(app, screen);
        if (extras != null) intent.putExtras(extras);
        // setup drives create, start, postCreate, resume and visible, and run then settles the
        // work these started.
        controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return (A) activity();
    }

    /**
     * Ends the screen and the service: LocalBroadcastManager is a static of the app's classes,
     * so receivers left registered would hear the next test's broadcasts.
     */
    void close() {
        if (controller != null) controller.close();
        serviceController.destroy();
        if (server != null) server.stop(0);
    }

    /** A screen's feed (/Audio.../podcast.xml) or the stream's status page (/7.html). */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/7.html")) {
            body = "<html><body>" + STATUS + "</body></html>";
        } else if (path.endsWith("/podcast.xml")) {
            String folder = path.substring(1, path.lastIndexOf('/') + 1);
            StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel>");
            for (int n = 1; n <= episodes; n++) feed.append(episode(folder, n));
            body = feed + "</channel></rss>";
        }
        // Unknown paths get 404 with length -1, meaning no body, and writing the empty array then
        // adds nothing.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String episode(String folder, int n) {
        return "<item><title>Episode " + n + "</title><description>Episode " + n + " of the feed</description>"
                + "<enclosure url=\"http://localhost:8090/" + folder + "episode" + n + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    Activity activity() {
        return controller.get();
    }

    /** Runs posted work, the managers' work and every started service's intent until none is left. */
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (IntentService worker : workers) {
                // IntentService keeps its looper in the mServiceLooper field, which is read by
                // reflection. Idling it lets queued intents be handled in this pass.
                shadowOf(ReflectionHelpers.<Looper>getField(worker, "mServiceLooper")).idle();
            }
            // Work those loopers posted back to the main looper forces another pass before any new
            // service is started.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) continue;
            // The loop ends only when the main looper is idle and no started service is left.
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            started.add(intent);
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // AudioService intents go to the one bound instance, so the screen's binder and
                // its start commands share state.
                service.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Every other service is a new instance for each intent, created and given
                    // start id 1.
                    Service instance = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
                    // IntentServices are kept so that later passes idle their loopers too.
                    if (instance instanceof IntentService) workers.add((IntentService) instance);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Waits up to 5 s for work of other threads (AsyncTask, executors), running the main looper. */
    void await(BooleanSupplier done) throws InterruptedException {
        // 500 turns of 10 ms make the 5 s limit. Each turn calls run, so started services are
        // replayed while waiting.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    <T extends View> T view(int id) {
        return activity().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        run();
    }

    String[] array(String kind) {
        // The resource is named after the screen class: screen Foo and kind titles give
        // Foo_track_titles. A missing name yields id 0, and getStringArray throws.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen.getSimpleName() + "_track_" + kind, "array", app.getPackageName()));
    }

    /** The list, laid out at full length so that every row has its view. */
    RecyclerView list() {
        RecyclerView list = view(R.id.recycler);
        // An exact width and an unspecified height let the RecyclerView measure as tall as all its
        // rows, so layout binds a holder for every position.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + list.getMeasuredHeight());
        return list;
    }

    View row(int position) {
        // The position must lie within the adapter, or no holder exists and itemView fails on
        // null.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int position) {
        row(position).performClick();
        run();
    }

    /** The options menu as the action bar gets it, prepared (check marks set). */
    Menu menu() {
        // onCreateOptionsMenu and then onPrepareOptionsMenu run in the framework's order, so items
        // hidden or checked in the prepare step show that state.
        Menu menu = new MenuBuilder(activity());
        activity().onCreateOptionsMenu(menu);
        activity().onPrepareOptionsMenu(menu);
        return menu;
    }

    void menu(int id) {
        // findItem gives null for an id that is not in the menu.
        activity().onOptionsItemSelected(menu().findItem(id));
        run();
    }

    /** Long-presses a row: the context menu dialog the window shows, or null. */
    AlertDialog contextMenu(int position) {
        // Comparing with the dialog shown before the press tells a new context menu apart from an
        // earlier dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        row(position).performLongClick();
        run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before && dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** Picks the context menu entry of a row with that title. */
    void contextItem(int position, int titleResId) {
        ListView items = contextMenu(position).getListView();
        String title = app.getString(titleResId);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The dialog's adapter holds MenuItems, whose titles are compared as strings with the
            // resource text in the current configuration.
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                run();
                return;
            }
        }
        // Reached when the menu has no entry with that title. A row that shows no menu fails
        // earlier, because contextMenu returns null.
        throw new AssertionError("no context menu item " + title);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
