package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What only Audio454339 has: its joined track-info files $16 (status page errors), $17, $18, $19. */
@RunWith(RobolectricTestRunner.class)
public class Audio454339TrackInfoTest {

    private final AudioScreenHarness h = new AudioScreenHarness(Audio454339.class);
    private Audio454339 activity;

    @Before
    public void startScreen() {
        activity = (Audio454339) h.start(null);
    }

    @After
    public void tearDown() {
        h.close();
        DataSource.reset();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private AlertDialog trackInfoDialog() throws InterruptedException {
        h.await(() -> activity.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void trackInfoShowsTheAssetsArtistAlbumAndYear() throws Exception {
        // descriptors of one asset share its offset in the package; the retriever is keyed by it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio454339/track2.mp3");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        h.contextItem(1, R.string.audio_context_menu_track_info);
        AlertDialog dialog = trackInfoDialog();
        assertEquals("Reciter", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(activity.gettingItem);
    }

    @Test
    public void withoutPendingItemOrOpenableAssetTheProgressEnds() throws Exception {
        // $19: nothing pending, so the progress dialog goes and a toast tells why
        activity.showDialog(3);
        h.run();
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), AudioScreenHarness.toast());
        assertFalse(activity.showingTrackInfo);

        // $18: an asset that cannot be opened still shows its title and description, no tags
        activity.gettingItem = new AudioItem("Audio454339/missing.mp3", "Gone", "Not shipped", AudioItem.Source.ASSET);
        activity.showDialog(3);
        AlertDialog dialog = trackInfoDialog();
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertEquals("Not shipped", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(activity.infoTask);
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            AudioItem stream = new AudioItem(url, "Live", "On air", AudioItem.Source.LIVE_STREAM);
            activity.gettingItem = stream;
            activity.showDialog(3);
            AlertDialog dialog = trackInfoDialog();
            // $16: -1 (no status page) is lasting, so the url is kept as bad
            assertEquals(url, activity.lastBadHtml);
            assertEquals(1, requests.get());
            assertEquals("Live", text(dialog, R.id.title_text));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            h.run();
            assertFalse(activity.showingTrackInfo);

            activity.gettingItem = stream;
            activity.showDialog(3);
            trackInfoDialog();
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
