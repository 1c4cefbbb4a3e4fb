package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio453979's own track-info paths: its joined files $16 (status page), $17 (tags), $18 and $19. */
@RunWith(RobolectricTestRunner.class)
public class Audio453979TrackInfoTest {

    private final AudioScreenHarness h = new AudioScreenHarness(Audio453979.class);
    private Audio453979 screen;

    @Before
    public void startScreen() {
        // an asset's descriptor is known by its offset in the package, whoever opens it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        screen = (Audio453979) h.start(null);
    }

    @After
    public void stopScreen() {
        h.close();
        DataSource.reset();
    }

    private AudioItem row(int position) {
        return ((AudioListAdapter) h.list().getAdapter()).getItem(position);
    }

    /** Waits for a loader still running, then delivers its result. */
    private void finishLoad() throws Exception {
        if (screen.infoLoadTask != null) ((AsyncTask<?, ?, ?>) screen.infoLoadTask).get(10, TimeUnit.SECONDS);
        h.run();
    }

    private Dialog dialog(int id) {
        return shadowOf(screen).getDialogById(id);
    }

    private String text(int id) {
        TextView view = dialog(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTitleArtistAlbumYearAndDescription() throws Exception {
        AssetFileDescriptor afd = h.app.getAssets().openFd("Audio453979/track2.mp3");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Set Three");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        afd.close();
        h.contextItem(1, R.string.audio_context_menu_track_info);
        finishLoad();
        // removeDialog(3); Robolectric's stand-in for it forgets the dialog without dismissing it
        assertNull(dialog(3));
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
        h.contextItem(0, R.string.audio_context_menu_track_info);
        assertNull(dialog(3));
        assertTrue(dialog(2).isShowing());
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
            h.contextItem(2, R.string.audio_context_menu_track_info);
            finishLoad();
            assertEquals(url, screen.lastBadHtml);
            assertEquals("Set Three Track 3", text(R.id.title_text));
            dialog(2).dismiss();

            h.contextItem(2, R.string.audio_context_menu_track_info);
            assertEquals(1, asked.get());
            assertNull(dialog(3));
            assertTrue(dialog(2).isShowing());
            assertEquals("Track 3 of set three", text(R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void progressWithNoPendingItemGivesWayToAToast() {
        // as when Android restores the progress dialog after the load had already ended
        screen.showDialog(3);
        assertTrue(dialog(3).isShowing());
        h.run();
        assertNull(dialog(3));
        assertEquals(h.app.getString(R.string.unable_to_get_track_info), AudioScreenHarness.toast());
    }
}
