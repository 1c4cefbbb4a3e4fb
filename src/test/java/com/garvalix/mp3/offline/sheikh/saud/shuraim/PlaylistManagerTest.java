/*
 * Runs each of the four playlist managers, chosen by screen number, through the SAVE, LOAD, EXPAND
 * and CANCEL intents a screen sends. Each manager is subclassed so that its track arrays can be
 * swapped through the static arrays field, which lets a track point at a feed served by a local
 * HttpServer. setUp picks the class and the static accessors for the current playlist and status,
 * clears both, and records the manager's local broadcasts into received. A test calls send to run
 * onStartCommand, and the job runs on the service's worker thread. await then idles the main
 * looper until the named broadcast arrives.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The four playlist managers, each run through the intents a screen sends it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix shared by action, extra and broadcast names.
     */
    private static final String P = "com.garvalix.mp3.offline.sheikh.saud.shuraim.";
    /**
     * Extra names are the same for all four managers, while action and broadcast names carry the
     * screen number through prefix().
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * App-private file, written and read through openFileOutput and the manager.
     */
    private static final String FILE = "Audio_playlist.json";
    /**
     * Playlist key given to every built playlist; the tests expect it back as the playlist title
     * after a load and after an expansion.
     */
    private static final String KEY = "AudioNNNNNN/playlist_875122_391844_NNNNNN";

    /** Track arrays that replace the shipped ones (they hold assets only) while set. */
    static String[][] arrays;

    /** The managers as built here: their track arrays can hold a podcast feed of the test. */
    public static class M450647 extends Audio450647_PlaylistManager {
        /**
         * Every resource lookup of the manager goes through tracks, so any arrays set in the
         * arrays field replace the shipped ones.
         */
        @Override public Resources getResources() { return tracks(super.getResources()); }
    }
    public static class M452962 extends Audio452962_PlaylistManager {
        @Override public Resources getResources() { return tracks(super.getResources()); }
    }
    public static class M453979 extends Audio453979_PlaylistManager {
        @Override public Resources getResources() { return tracks(super.getResources()); }
    }
    public static class M454339 extends Audio454339_PlaylistManager {
        @Override public Resources getResources() { return tracks(super.getResources()); }
    }

    /**
     * Wraps the manager's resources in a Resources object on the same assets, metrics and
     * configuration, and overrides only getStringArray.
     */
    static Resources tracks(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override public String[] getStringArray(int id) {
                // Only the set-one ids are swapped, in the order files, titles, descriptions,
                // types; expand() sends these ids whichever manager runs, and arrays must follow
                // this order.
                int[] ids = {R.array.Audio450647_track_files, R.array.Audio450647_track_titles,
                        R.array.Audio450647_track_descriptions, R.array.Audio450647_track_types};
                // With arrays null the loop ends at once, and every id falls through to the real
                // resources.
                for (int i = 0; arrays != null && i < ids.length; i++) {
                    if (ids[i] == id) return arrays[i];
                }
                return super.getStringArray(id);
            }
        };
    }

    /**
     * The name puts the screen number in test reports, for example Audio452962_PlaylistManager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}_PlaylistManager")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"450647"}, {"452962"}, {"453979"}, {"454339"}});
    }

    private final String number;
    /**
     * Built with create() but never started; send calls onStartCommand on it directly.
     */
    private IntentService manager;
    /**
     * These three hold the chosen manager's static accessors, because 453979 and 454339 use
     * readStatus and 454339 uses the loaded-playlist pair, so the tests can call one name for all
     * four.
     */
    private Consumer<Playlist> setPlaylist;
    private Supplier<Playlist> getPlaylist;
    private Function<ContextWrapper, PlaylistStatus> getStatus;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, filled on the main looper; await removes each one it matches.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Raised on every send so that each start gets a new id.
     */
    private int startId;
    private HttpServer server;

    public PlaylistManagerTest(String number) {
        this.number = number;
    }

    @Before
    public void setUp() {
        Class<? extends IntentService> cls;
        // Any number other than the first three falls to 454339; managers() yields only the four
        // known numbers.
        switch (number) {
            case "450647":
                cls = M450647.class;
                setPlaylist = Audio450647_PlaylistManager::setCurrentPlaylist;
                getPlaylist = Audio450647_PlaylistManager::getCurrentPlaylist;
                getStatus = Audio450647_PlaylistManager::getStatus;
                break;
            case "452962":
                cls = M452962.class;
                setPlaylist = Audio452962_PlaylistManager::setCurrentPlaylist;
                getPlaylist = Audio452962_PlaylistManager::getCurrentPlaylist;
                getStatus = Audio452962_PlaylistManager::getStatus;
                break;
            case "453979":
                cls = M453979.class;
                setPlaylist = Audio453979_PlaylistManager::setCurrentPlaylist;
                getPlaylist = Audio453979_PlaylistManager::getCurrentPlaylist;
                getStatus = Audio453979_PlaylistManager::readStatus;
                break;
            default:
                cls = M454339.class;
                setPlaylist = Audio454339_PlaylistManager::setLoadedPlaylist;
                getPlaylist = Audio454339_PlaylistManager::getLoadedPlaylist;
                getStatus = Audio454339_PlaylistManager::readStatus;
                break;
        }
        // The current playlist and arrays are static and outlive a test, so both are cleared
        // before the manager is built.
        setPlaylist.accept(null);
        arrays = null;
        // create() runs onCreate, which for an IntentService starts the worker thread and looper
        // that handle the queued intents.
        manager = Robolectric.buildService(cls).create().get();
        IntentFilter filter = new IntentFilter();
        // Broadcast actions are the screen prefix plus broadcast.NAME; ERROR carries both
        // expanding failures and cancellations.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // An intent filter rejects an intent that carries a category the filter lacks, so the
        // default category is added to match broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees the feed port; a test without a feed leaves server null.
        if (server != null) server.stop(0);
    }

    private String prefix() {
        return P + "Audio" + number + ".PlaylistManager.";
    }

    /** Starts the manager with an intent, as startService would; its worker thread does the job. */
    private void send(String action, Object... extras) {
        // Explicit intent to the manager's own class, with the action under the screen's prefix.
        Intent intent = new Intent(prefix() + "action." + action, null, app, manager.getClass());
        // extras alternates name and value, so send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS",
        // 0L) gives two extras; the boxed type picks the putExtra overload, so 0L is stored as a
        // long, and anything not Long, Integer or Boolean is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            String name = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Long) intent.putExtra(name, (Long) value);
            else if (value instanceof Integer) intent.putExtra(name, (Integer) value);
            else if (value instanceof Boolean) intent.putExtra(name, (Boolean) value);
            else intent.putExtra(name, (String) value);
        }
        // Like startService, this queues the intent for the worker thread and returns at once.
        manager.onStartCommand(intent, 0, ++startId);
    }

    /** The next broadcast with that name (taken off the list). */
    private Intent await(String broadcast) throws InterruptedException {
        // Polls for up to 10 s, because the manager works on its worker thread while local
        // broadcasts reach the receiver only when the main looper is idled here.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(prefix() + "broadcast." + broadcast)) {
                    // Returning right after the remove keeps the loop from going on over a changed
                    // list, which would throw ConcurrentModificationException.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(5);
        }
        // The message lists what did arrive, showing which broadcast came instead.
        throw new AssertionError("no " + broadcast + " broadcast; got " + received);
    }

    /** Sends EXPAND (save after) for a shell playlist, as a screen does; returns the shell. */
    private Playlist expand(String... files) {
        // Titles also serve as descriptions; a file starting with http becomes a podcast track and
        // any other becomes an asset.
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Entry " + i;
            types[i] = files[i].startsWith("http") ? "podcast" : "asset";
        }
        // Order must match the ids in tracks(): files, titles, descriptions, types.
        arrays = new String[][] {files, titles, titles, types};
        // The shell has only a key and an id, built without withResources; EXPAND fills it from
        // the track arrays.
        Playlist.Builder shell = new Playlist.Builder(app);
        shell.key = KEY;
        shell.id = "Screen";
        Playlist built = shell.build();
        // The shell is made current before EXPAND; after an expanding error the tests expect it to
        // stay current.
        setPlaylist.accept(built);
        // The set-one ids are sent for every manager because tracks() swaps only those;
        // SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        send("EXPAND", "FILES_RES_ID", R.array.Audio450647_track_files, "TITLES_RES_ID", R.array.Audio450647_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio450647_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio450647_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
        return built;
    }

    /** Serves an RSS feed of three items, two with an enclosure; a latch, when given, holds the answer. */
    private String feed(CountDownLatch requested, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which the returned URL then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // requested tells the test that the manager has reached the feed, and release holds
            // the answer until the test lets go, for at most 10 s; a latch already at 0 passes
            // straight through.
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Three items: two with an enclosure and one without, the first with a CDATA
            // description holding markup; the tests expect two web tracks in feed order.
            byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>One</title><description><![CDATA[First <b>talk</b>]]></description>"
                    + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            // The length sent is the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    @Test
    public void saveThenLoadRoundTripsThePlaylist() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio450647_track_files,
                R.array.Audio450647_track_titles, R.array.Audio450647_track_descriptions, R.array.Audio450647_track_types);
        builder.key = KEY;
        builder.id = "Screen";
        Playlist saved = builder.build();
        // A current index and a repeat mode make the round trip check more than the items.
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setPlaylist.accept(saved);
        send("SAVE", "FILENAME", FILE);
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, getStatus.apply(app));

        // Clearing the playlist in memory means the load below must come from the file.
        setPlaylist.accept(null);
        // The file was just saved, and an age of 0 does not reject it.
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
        assertEquals("Screen", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getPlaylist.get();
        assertTrue(loaded.contentEquals(saved));
        assertEquals(KEY, loaded.title);
        // The description comes from the shipped set-one descriptions, since arrays is null in
        // this test.
        assertEquals("Track 3 of set one", loaded.getItem(2).description);
        assertEquals(AudioItem.Source.ASSET, loaded.getItem(2).source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // After a load the status is FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, getStatus.apply(app));
    }

    @Test
    public void aMissingFileIsNotFoundAndAnOldOneStale() throws Exception {
        // Before any file exists the reason is NOT_FOUND.
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // 2 * 86400000 ms is two days.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A hand-written file with the saved fields and an empty item list, dated two days
            // back.
            out.write(("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"Screen\",\"key\":\"" + KEY + "\",\"currentIndex\":-1,"
                    + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[]}").getBytes("UTF-8"));
        }
        // With no MAX_AGE_MILLISECS the manager rejects this two-day-old file as STALE.
        send("LOAD", "FILENAME", FILE);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, getStatus.apply(app));
        // A stale file leaves no playlist loaded.
        assertNull(getPlaylist.get());
        // Three days is more than the file's two, so the same file now loads.
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 3 * 86400000L);
        assertEquals("Screen", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        // a file that holds no playlist is a loading error, not a load still running
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Text that is not a playlist; the expected status is ERROR_LOADING.
            out.write("no playlist".getBytes("UTF-8"));
        }
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus.apply(app));
    }

    @Test
    public void expandingAddsOneWebFilePerFeedEnclosureAndSaves() throws Exception {
        // A latch at 0 makes the feed answer at once.
        CountDownLatch open = new CountDownLatch(0);
        // The audio service holds the shell, so the test can check that expansion replaces it
        // there too.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The feed URL comes first and one asset second, so the expanded order is the two feed
        // tracks and then the asset.
        audio.get().setPlaylist(expand(feed(open, open), "Audio450647/track1.mp3"));
        assertEquals("Screen", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // SAVE_AFTER_EXPANDING yields a save broadcast after the expanded one.
        await("PLAYLIST_SAVED");
        Playlist expanded = getPlaylist.get();
        // the audio service that held the shell now holds the expanded playlist
        assertSame(expanded, audio.get().getPlaylist());
        // Destroyed once it has been read, so the service does not outlive the test.
        audio.destroy();
        assertEquals(KEY, expanded.title);
        // The feed gives two tracks, because the item with no enclosure is dropped, and the asset
        // adds one: 2 + 1 = 3.
        assertEquals(3, expanded.size());
        assertEquals("http://127.0.0.1/one.mp3", expanded.getItem(0).uri);
        assertEquals("One", expanded.getItem(0).title);
        // CDATA content is kept as written, tags included.
        assertEquals("First <b>talk</b>", expanded.getItem(0).description);
        assertEquals(AudioItem.Source.WEB_FILE, expanded.getItem(0).source);
        assertEquals("Two", expanded.getItem(1).title);
        assertEquals(AudioItem.Source.ASSET, expanded.getItem(2).source);
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, getStatus.apply(app));
    }

    @Test
    public void anUnreachableFeedIsAnExpandingError() throws Exception {
        // Binding and then closing a socket gives a local port with nothing listening on it, so
        // the feed request fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        Playlist shell = expand("http://127.0.0.1:" + port + "/feed.xml");
        // The failure comes as the ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        Intent error = await("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Screen", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(shell, getPlaylist.get());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        expand(feed(requested, release));
        // Waits until the manager is inside the feed request, so CANCEL arrives in the middle of
        // the expansion.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        send("CANCEL");
        // The feed answers only after CANCEL has been sent, so the request ends after the
        // cancellation.
        release.countDown();
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus.apply(app));
    }

    @Test
    public void anExpansionAfterACancelEndsCancelledWithOneError() {
        // CANCEL comes before any expansion runs, yet the next EXPAND is still expected to end
        // cancelled.
        send("CANCEL");
        expand("Audio450647/track1.mp3");
        // Runs the IntentService's worker looper, read from its mServiceLooper field, until both
        // queued intents are handled, so no polling is needed.
        shadowOf(ReflectionHelpers.<Looper>getField(manager, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast, the cancellation, with no expanded or saved broadcast.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus.apply(app));
    }
}
