package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio453979's own track-info paths: its joined files $16 (status page), $17 (tags), $18 and $19. */
@RunWith(RobolectricTestRunner.class)
public class Audio453979TrackInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio453979> controller;
    private Audio453979 screen;

    @Before
    public void startScreen() {
        Intent bind = new Intent(app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
        // an asset's descriptor is known by its offset in the package, whoever opens it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        controller = Robolectric.buildActivity(Audio453979.class).setup();
        screen = controller.get();
        idle();
    }

    @After
    public void stopScreen() {
        // its receivers sit in the process-wide LocalBroadcastManager until onStop
        controller.pause().stop().destroy();
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioItem row(int position) {
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Long-presses the row and taps "Track info" in its context menu. */
    private void askTrackInfo(int position) {
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
        assertTrue(row.performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string.audio_context_menu_track_info), entries.getAdapter().getItem(0).toString());
        shadowOf(entries).performItemClick(0);
    }

    /** Waits for the running loader, then delivers its result. */
    private void finishLoad() throws Exception {
        ((AsyncTask<?, ?, ?>) screen.infoLoadTask).get(10, TimeUnit.SECONDS);
        idle();
    }

    private String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTitleArtistAlbumYearAndDescription() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("Audio453979/track2.mp3");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Set Three");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        askTrackInfo(1);
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        finishLoad();
        // removeDialog(3); Robolectric's stand-in for it forgets the dialog without dismissing it
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Set Three Track 2", text(R.id.title_text));
        assertEquals("Reciter", text(R.id.artist_text));
        assertEquals("Set Three", text(R.id.album_text));
        assertEquals("2019", text(R.id.year_text));
        assertEquals("Track 2 of set three", text(R.id.description_text));
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpenedStillShowsTitleAndDescription() {
        row(0).uri = "Audio453979/missing.mp3";
        askTrackInfo(0);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Set Three Track 1", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertEquals("Track 1 of set three", text(R.id.description_text));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            row(2).uri = url;
            row(2).source = AudioItem.Source.LIVE_STREAM;
            askTrackInfo(2);
            finishLoad();
            assertEquals(url, screen.lastBadHtml);
            assertEquals("Set Three Track 3", text(R.id.title_text));
            ShadowDialog.getLatestDialog().dismiss();

            askTrackInfo(2);
            assertNull(screen.infoLoadTask);
            idle();
            assertEquals(1, asked.get());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Track 3 of set three", text(R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void progressWithNoPendingItemGivesWayToAToast() {
        // as when Android restores the progress dialog after the load had already ended
        screen.showDialog(3);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
