package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What only Audio452962 has: its joined track-info files $16 (lasting errors), $17 (tags) and $19. */
@RunWith(RobolectricTestRunner.class)
public class Audio452962TrackInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio452962> controller;
    private Audio452962 activity;

    @Before
    public void bindService() {
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // An asset's descriptor is known by its offset in the package, whoever opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** Static LocalBroadcastManager and AudioService.instance outlive the test: unregister and stop. */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        serviceController.destroy();
        DataSource.reset();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio452962.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses row `row` and picks the first context menu entry (track info), then waits for the loader. */
    private void trackInfo(int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        idle();
        if (activity.trackInfoTask != null) {
            ((AsyncTask<?, ?, ?>) activity.trackInfoTask).get(10, TimeUnit.SECONDS);
        }
        idle();
    }

    private String shown(int id) {
        TextView text = ((Dialog) ShadowDialog.getLatestDialog()).findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd("Audio452962/track2.mp3");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        start();
        trackInfo(1);
        assertEquals("Set Two Track 2", shown(R.id.title_text));
        assertEquals("Reciter", shown(R.id.artist_text));
        assertEquals("Album", shown(R.id.album_text));
        assertEquals("2019", shown(R.id.year_text));
        assertEquals("Track 2 of set two", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
        assertNull(activity.pendingTrackItem);
    }

    @Test
    public void progressWithNoPendingItemEndsWithAToast() {
        start();
        activity.showDialog(3);
        assertNull(ShadowToast.getLatestToast());
        idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // removed (Robolectric's removeDialog only forgets it)
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndAMissingAssetShowsItsTitle() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // the service holds the screen's playlist, here a live stream and a missing asset; the screen adopts it
            service.setPlaylist(new Playlist.PlaylistExpander(Audio452962.class.getName(), "Audio452962/playlist_875122_391844_452962")
                    .addTracks(new String[] {url, "Audio452962/gone.mp3"}, new String[] {"Live", "Gone"},
                            new String[] {"Radio", "Lost"}, new String[] {"stream", "asset"}).build());
            start();
            trackInfo(0);
            assertEquals(1, asked.get());
            assertEquals(url, activity.lastBadHtml);
            assertEquals("Live", shown(R.id.title_text));
            assertEquals("Radio", shown(R.id.description_text));
            Dialog info = ShadowDialog.getLatestDialog();
            info.dismiss();
            trackInfo(0);
            assertEquals(1, asked.get());
            assertTrue(info.isShowing());

            // Robolectric prepares a managed dialog only once: the fields show what it would show
            info.dismiss();
            trackInfo(1);
            assertTrue(info.isShowing());
            assertEquals("Gone", activity.trackInfoTitle);
            assertEquals("", activity.trackInfoArtist);
            assertEquals("Lost", activity.trackInfoDescription);
            assertNull(activity.pendingTrackItem);
        } finally {
            server.stop(0);
        }
    }
}
