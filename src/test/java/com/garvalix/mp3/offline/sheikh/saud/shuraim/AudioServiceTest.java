/*
 * Tests AudioService on its own. setUp creates and binds it to get the service object, builds one
 * screen's playlist from its resource arrays, and records every local broadcast the service sends.
 * Commands go through startService, an explicit onStartCommand with the recorded intent, then
 * idling of the main looper, so each action's posted work has run before the assertions. The
 * shadow MediaPlayer's info provider gives every source 2000 ms and records each source opened.
 * That lets tests pass track ends by advancing time and check which path or URL was played.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound and started as a screen does it, playing through Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for the service's action, extra and broadcast names, which are all built by appending
     * to it.
     */
    private static final String P = "com.garvalix.mp3.offline.sheikh.saud.shuraim.";
    /**
     * The class the notification must open, and the id that marks the playlist as belonging to
     * that screen.
     */
    private static final String SCREEN = P + "Audio450647";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; states() and last(String) read from it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Opened sources in order, so the last entry is what the latest play opened.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private AudioService service;
    /**
     * Set in setUp; the deferred-load test replaces it with the service's own playlist.
     */
    private Playlist playlist;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // every track lasts 2 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // The second argument is the preparation delay. With 0 ms, prepare completes as soon
            // as the looper idles.
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        // The same START intent is used to create the service and to bind it, with player type 0.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // onBind returns a LocalBinder whose serviceReference yields the service. The cast is
        // unchecked, hence the suppression.
        service = ((LocalBinder<AudioService>) Robolectric.buildService(AudioService.class, start).create().get()
                .onBind(start)).serviceReference.get();
        playlist = screenPlaylist();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions reach the recorder.
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Playlist screenPlaylist() {
        // Built from Audio450647's four resource arrays, with its key and id set to SCREEN so the
        // service can match it to that screen.
        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio450647_track_files,
                R.array.Audio450647_track_titles, R.array.Audio450647_track_descriptions, R.array.Audio450647_track_types);
        builder.key = "Audio450647/playlist_875122_391844_450647";
        builder.id = SCREEN;
        return builder.build();
    }

    /** startService with one of the service's actions, run as the system would run it. */
    private void start(String action, Intent extras) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (extras != null) intent.putExtras(extras);
        app.startService(intent);
        // Robolectric only records startService, so the recorded intent is passed to
        // onStartCommand by hand, as the system would.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Runs what the command posted, with no time passing.
        idle(0);
    }

    /** The screen's play of a row: hand over the playlist, then PLAY that index. */
    private void play(int index) {
        // Hands the playlist over and turns auto-play off before PLAY, so the TRACK_INDEX extra is
        // what selects the track.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        start(service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock forward. This is what lets a 2000 ms track reach
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, a fresh play gives [Preparing, Playing].
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        return states;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // The last match wins, so this returns the latest broadcast of that name, or null if
            // none was sent.
            if (intent.getAction().equals(P + "broadcast." + broadcast)) found = intent;
        }
        return found;
    }

    /** The last track: the live stream after the set's assets. */
    private int last() {
        return playlist.size() - 1;
    }

    private void assertPlaying(int index) {
        // Checks the service state, the playlist's current index and the title the service
        // reports.
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(index).title, service.getTrackTitle());
    }

    @Test
    public void playOfAnAssetTrackReachesPlayingWithItsTitleAndDuration() {
        play(1);
        assertPlaying(1);
        assertTrue(service.hasTrack());
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertFalse(service.isStreaming());
        // Exactly two transitions and nothing in between, because preparation takes 0 ms.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Set One Track 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);
    }

    @Test
    public void aWebFilePlaysByItsUrlOrItsCachedFile() {
        String url = "http://127.0.0.1:1/talk.mp3";
        // The shadow player only records the URL, so a web item can be played without a network.
        playlist.getItem(0).uri = url;
        playlist.getItem(0).source = AudioItem.Source.WEB_FILE;
        play(0);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(DataSource.toDataSource(url), sources.get(sources.size() - 1));
        assertTrue(service.isStreaming());

        // Marking the URL cached makes the next play open the cached path and no longer count as
        // streaming. The cache is static, so it is cleared at the end.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.markCached(url, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        // Stopping first makes the next play open a new source.
        start(service.getStopAction(), null);
        play(0);
        assertEquals(DataSource.toDataSource(cache.getPathName(url)), sources.get(sources.size() - 1));
        assertFalse(service.isStreaming());
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        play(0);
        // Paused at 500 ms, the position stays at 500 through another 1000 ms. Playing the same
        // index resumes, so 200 ms later it reads 700.
        idle(500);
        start(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        idle(1000);
        assertEquals(500, service.getCurrentPosition());
        play(playlist.getCurrentIndex());
        assertPlaying(0);
        idle(200);
        assertEquals(700, service.getCurrentPosition());

        // PAUSE while the track prepares (for 300 ms): once prepared it is paused, not started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 300));
        // Cleared so that states() sees only this play.
        broadcasts.clear();
        play(1);
        start(service.getPauseAction(), null);
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        idle(1000);
        assertEquals(List.of("Preparing", "Paused"), states());
        // Position 0 shows the track never started.
        assertEquals(0, service.getCurrentPosition());
        play(1);
        assertPlaying(1);
    }

    @Test
    public void nextAndPreviousWrapUnlessRepeatIsOff() {
        // With repeat off, next at the last track and previous at track 0 both stay where they
        // are.
        play(last());
        start(service.getNextAction(), null);
        assertPlaying(last());
        play(0);
        start(service.getPreviousAction(), null);
        assertPlaying(0);
        start(service.getNextAction(), null);
        assertPlaying(1);

        // Both repeat modes wrap manual skips between the last track and 0; ONE_TRACK does not
        // hold skips on the current track.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK}) {
            service.setRepeatMode(mode);
            play(last());
            start(service.getNextAction(), null);
            assertPlaying(0);
            start(service.getPreviousAction(), null);
            assertPlaying(last());
        }
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Starts one before the last track. After 2000 ms it completes and the last track plays;
        // after 2000 more ms, repeat off stops.
        play(last() - 1);
        idle(2000);
        assertPlaying(last());
        idle(2000);
        assertTrue("OFF stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(last());
        // ALL_TRACKS wraps from the last track to 0 on completion. ONE_TRACK then replays 0 after
        // its 2000 ms.
        idle(2000);
        assertPlaying(0);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(2000);
        assertPlaying(0);
    }

    @Test
    public void stopEndsPlayback() {
        play(0);
        start(service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
        // -1 is the position reported when there is no track.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", states().get(states().size() - 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void seekToMovesThePosition() {
        play(0);
        service.seekTo(1500);
        idle(0);
        assertEquals(1500, service.getCurrentPosition());
        // The -1 default tells a missing extra apart from a real position.
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void aTrackThatCannotBeOpenedSendsAnErrorAndStops() {
        playlist.getItem(0).uri = "Audio450647/missing.mp3";
        play(0);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
        // The error text names the item's uri.
        assertEquals(app.getString(R.string.failed_to_open_url, "Audio450647/missing.mp3"),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void theNotificationOpensThePlayingScreenFromTheNotification() {
        play(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification is ongoing, and its content intent opens SCREEN with fromNotification
        // set.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        start(service.getPauseAction(), null);
        // Pausing leaves the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoad() throws Exception {
        // The playlist is written to a file, and its load intent goes in the PLAY extras as a
        // PendingIntent together with SCREEN's id.
        new Playlist.PlaylistLoader(screenPlaylist()).write(app, "Audio450647_playlist.json");
        Intent load = Audio450647_PlaylistManager.createLoadIntent(app, "Audio450647_playlist.json");
        Intent extras = new Intent().putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        start(service.getPlayAction(), extras);
        // No matching playlist is set yet, so PLAY only starts the load and the service stays
        // stopped.
        assertTrue(service.isStopped());
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        // Runs the manager by hand on the recorded intent. Once the loaded playlist arrives, the
        // waiting request plays track 2.
        Robolectric.buildService(Audio450647_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        idle(0);
        playlist = service.getPlaylist();
        assertEquals(SCREEN, playlist.id);
        assertPlaying(2);

        // a screen's handover drops a request that still waits
        start(service.getStopAction(), null);
        service.setPlaylist(null);
        start(service.getPlayAction(), extras);
        // Setting auto-play off, as a screen's handover does, drops the waiting request, so the
        // later load leaves the service stopped and without a playlist.
        service.setAutoPlay(false);
        Robolectric.buildService(Audio450647_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        idle(0);
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
    }
}
