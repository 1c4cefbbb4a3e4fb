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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info paths of the screens whose listeners are the separate classes StreamInfoListener
 * (status page), TagsListener (tags), ShowItemInfo (asset that can't be opened) and
 * ShowTrackInfoError (nothing pending).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoListenersTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio452962.class, "Two", "trackInfoTask"},
            {Audio453979.class, "Three", "infoLoadTask"},
            {Audio454339.class, "Four", "infoTask"},
        });
    }

    private final AudioScreenHarness h;
    private final AndromoActivity screen;
    private final String set;
    private final String taskField;

    public TrackInfoListenersTest(Class<? extends AndromoActivity> screenClass, String set, String taskField) {
        h = new AudioScreenHarness(screenClass);
        // an asset's descriptor is known by its offset in the package, whoever opens it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        screen = h.start(null);
        this.set = set;
        this.taskField = taskField;
    }

    @After
    public void stopScreen() {
        h.close();
        DataSource.reset();
    }

    private Object field(String name) throws Exception {
        java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    private AudioItem row(int position) {
        return ((AudioListAdapter) h.list().getAdapter()).getItem(position);
    }

    /** Track info of a row; waits for a loader still running, then delivers its result. */
    private void trackInfo(int position) throws Exception {
        h.contextItem(position, R.string.audio_context_menu_track_info);
        Object task = field(taskField);
        if (task != null) ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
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
        AssetFileDescriptor afd = h.app.getAssets().openFd(screen.getClass().getSimpleName() + "/track2.mp3");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + set);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        afd.close();
        trackInfo(1);
        // removeDialog(3); Robolectric's stand-in for it forgets the dialog without dismissing it
        assertNull(dialog(3));
        assertEquals("Set " + set + " Track 2", text(R.id.title_text));
        assertEquals("Reciter", text(R.id.artist_text));
        assertEquals("Album " + set, text(R.id.album_text));
        assertEquals("2019", text(R.id.year_text));
        assertEquals("Track 2 of set " + set.toLowerCase(), text(R.id.description_text));
        assertNull(text(R.id.shoutcast_text));
        assertNull(field(taskField));
    }

    @Test
    public void aFeedItemShowsItsTags() throws Exception {
        String episode = "http://localhost:8090/" + screen.getClass().getSimpleName() + "/episode2.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(episode, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        trackInfo(4);
        assertEquals("Episode 2", text(R.id.title_text));
        assertEquals("Reciter", text(R.id.artist_text));
        assertEquals("Episode 2 of the feed", text(R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedStillShowsTitleAndDescription() throws Exception {
        row(0).uri = "missing.mp3";
        trackInfo(0);
        assertNull(dialog(3));
        assertTrue(dialog(2).isShowing());
        assertEquals("Set " + set + " Track 1", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertEquals("Track 1 of set " + set.toLowerCase(), text(R.id.description_text));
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
            trackInfo(2);
            assertEquals(url, field("lastFailedUrl"));
            assertEquals("Set " + set + " Track 3", text(R.id.title_text));
            dialog(2).dismiss();

            h.contextItem(2, R.string.audio_context_menu_track_info);
            assertNull(field(taskField));
            assertEquals(1, asked.get());
            assertNull(dialog(3));
            assertTrue(dialog(2).isShowing());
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
