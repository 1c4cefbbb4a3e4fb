package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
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

/**
 * An audio screen started as the app starts it, bound to a real AudioService; the services the
 * screen starts are run as the system would run them. Tracks last 1:05 (MediaPlayer's media info).
 */
final class AudioScreenHarness {

    static final int DURATION = 65000;

    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends AndromoActivity> screen;
    final ServiceController<AudioService> serviceController;
    final AudioService service;
    ActivityController<? extends AndromoActivity> controller;
    /** Every service intent run so far. */
    final List<Intent> started = new ArrayList<>();

    AudioScreenHarness(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        Intent bind = new Intent(app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, bind).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
    }

    /** Starts the screen with the given intent extras (null: none), as the launcher does. */
    AndromoActivity start(Intent extras) {
        Intent intent = new Intent(app, screen);
        if (extras != null) intent.putExtras(extras);
        controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return activity();
    }

    /**
     * Ends the screen and the service: LocalBroadcastManager is a static of the app's classes,
     * so receivers left registered would hear the next test's broadcasts.
     */
    void close() {
        if (controller != null) controller.close();
        serviceController.destroy();
    }

    AndromoActivity activity() {
        return controller.get();
    }

    /** Runs posted work and every started service's intent until none is left. */
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            started.add(intent);
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Waits up to 5 s for work of other threads (AsyncTask, executors), running the main looper. */
    void await(BooleanSupplier done) throws InterruptedException {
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
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen.getSimpleName() + "_track_" + kind, "array", app.getPackageName()));
    }

    RecyclerView list() {
        RecyclerView list = view(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int position) {
        row(position).performClick();
        run();
    }

    /** The options menu as the action bar gets it, prepared (check marks set). */
    Menu menu() {
        Menu menu = new MenuBuilder(activity());
        activity().onCreateOptionsMenu(menu);
        activity().onPrepareOptionsMenu(menu);
        return menu;
    }

    void menu(int id) {
        activity().onOptionsItemSelected(menu().findItem(id));
        run();
    }

    /** Long-presses a row: the context menu dialog the window shows, or null. */
    AlertDialog contextMenu(int position) {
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
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
