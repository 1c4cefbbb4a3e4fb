/*
 * Runs one MediaPlayer at a time for the tracks of the held Playlist. onStartCommand hands each
 * action to play, skip, stopPlayback or an inline pause. A PLAY for another playlist is stored as
 * a pending request and its load intent is sent; the static hooks later post the loaded list to
 * the main thread, where playlistArrived plays it. startTrack releases the old player, picks an
 * asset, a cached file or the URL, and prepares asynchronously. The MediaPlayer callbacks then
 * move state through setState, which copies it to the playlist, the foreground notification and
 * the broadcasts.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. The audio screens bind it through LocalBinder
 * and start it with its PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it keeps playing after they
 * unbind, in the foreground with an ongoing notification while a track plays. State changes go
 * out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared or a failure; only Playing and Paused have
     * a player that can report position and duration.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name below is this prefix plus a suffix, so they stay
     * apart from other apps' names.
     */
    private static final String PREFIX = "com.garvalix.mp3.offline.sheikh.saud.shuraim.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The screen opened from the notification reads this extra. */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /** The screens keep the cache of downloaded tracks in this file. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * One id for all notifications, so each startForeground replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The index a waiting play request starts when its playlist arrives. */
    public int startIndex;

    /** The running instance, for the playlist managers' hooks; null when none runs. */
    private static volatile AudioService instance;

    /**
     * Bound to the main looper, so playlists delivered from the managers' threads are handled on
     * the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Changed only through setState, which keeps the playlist, the notification and the screens in
     * step with it.
     */
    private PlayerState state = PlayerState.Stopped;
    /** A PAUSE came while the track was preparing: it is paused, not started, once prepared. */
    private boolean pauseWhenPrepared;

    /** A play request waiting for the playlist with this id: set by PLAY, cleared by setAutoPlay(false). */
    private boolean autoPlay;
    /**
     * Together with autoPlay and startIndex, the play request that waits for this playlist id; a
     * later PLAY for another id overwrites all three.
     */
    private String pendingPlaylistId;
    /**
     * Sent once by sendLoadIntent; may be null, and then nothing asks for the playlist to be
     * loaded.
     */
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published so the static onPlaylistLoaded and onPlaylistExpanded hooks can reach this
        // service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a playlist delivered during or after destruction is dropped by
        // deliver.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE when stopped or already paused is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                // The player cannot be paused before it is prepared, so the request is kept for
                // onPrepared.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * The action strings are private, so screens build their command intents through these
     * getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Does not start playback. A new list takes over the player state and, when it holds the
     * track being played, that track's index; the track keeps playing either way.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Handing in the same object skips the index mapping, but the player state is still copied
        // below.
        if (newPlaylist != playlist) {
            if (playlist != null) {
                // The list being replaced no longer shows itself as playing.
                playlist.playerState = PlayerState.Stopped;
            }
            if (newPlaylist != null && currentItem != null) {
                int index = newPlaylist.indexOf(currentItem);
                if (index == -1) {
                    // Falls back to matching by uri when the list holds an equal track but not the
                    // same object.
                    index = newPlaylist.indexOfUri(currentItem.uri);
                }
                if (index != -1) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** false drops a play request that waits for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /**
     * Preparing is excluded because a player that is not yet prepared has no position or duration;
     * callers then get -1.
     */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An item with an empty or null title shows its uri.
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // Screens learn the new position from this broadcast, not from polling.
            broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays TRACK_INDEX of the held playlist. A request naming another playlist (sent when a
     * download finishes) loads that playlist and plays when onPlaylistLoaded brings it.
     */
    private void play(Intent intent) {
        // Without TRACK_INDEX the held list's current index is played, or 0 when none is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id, or the id of the held list, plays from the held list at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            pendingPlaylistId = playlistId;
            startIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Sent now; playback waits until playlistArrived gets a list with pendingPlaylistId.
            sendLoadIntent();
        } else {
            playTrack(index);
        }
    }

    /** A paused track resumes; the track already playing or preparing goes on (unpaused); others start. */
    private void playTrack(int index) {
        // An index outside the list is dropped without any broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Example: paused on index 2, PLAY for 2 resumes at the same position, while PLAY for 3
        // releases the player and starts track 3 from the start.
        if (state != PlayerState.Stopped && playlist.isCurrentIndex(index) && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            // Cancels an earlier PAUSE, so a track that is still preparing starts once prepared.
            pauseWhenPrepared = false;
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /** NEXT or PREVIOUS: moves in the playlist as its repeat mode lets it and plays that track. */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Kept so the move can be detected; the playlist decides how advance and previous move.
        int index = playlist.getCurrentIndex();
        if (forward) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        // Example: repeat OFF on the last track, where NEXT leaves the index as it was, so nothing
        // restarts; with any repeat mode the resulting track is always started, even when it is
        // the same one.
        if (playlist.getCurrentIndex() != index || playlist.repeatMode != Playlist.RepeatMode.OFF) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    private void startTrack(int index) {
        // Released first, so at most one player exists and the old one fires no callbacks after
        // this.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Only non-asset items are looked up; a cached uri plays from its local path and counts as
        // not streaming.
        String cachedPath = (cache != null && !item.isAsset() && cache.isCached(item.uri)) ? cache.getPathName(item.uri) : null;
        // Index, item and flags are set before setState, so the notification and the broadcasts
        // already carry the new track's title.
        playlist.setCurrentIndex(index);
        currentItem = item;
        pauseWhenPrepared = false;
        streaming = !item.isAsset() && cachedPath == null;
        setState(PlayerState.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // A fresh player for every track; this service is its listener for preparation, completion
        // and errors.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder, e.g. folder "audio" and uri
                // "a.mp3" open "audio/a.mp3".
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            // Returns at once; onPrepared or onError follows on a later callback.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // An unreadable source stops playback and broadcasts the error text, the same as a
            // player error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Stays prepared but not started; a PLAY for the same track later calls start.
        if (pauseWhenPrepared) {
            setState(PlayerState.Paused);
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The next track follows the repeat mode: the same one, the next (wrapping with ALL_TRACKS), or none. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 stands for no playlist; it fails isValidIndex and stops playback.
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist == null || !playlist.isValidIndex(index)) {
            stopPlayback();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(index);
        } else {
            // Example: three tracks on index 2 with repeat OFF, where advance leaves the index at
            // 2, so playback stops; with ALL_TRACKS the resulting track is always started.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS || playlist.getCurrentIndex() != index) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not follow
        // it.
        return true;
    }

    /** Stopped first, so the screens keep the error text that follows. */
    private void fail() {
        // Read before stopPlayback, which clears currentItem; with no item the message gets an
        // empty uri.
        String uri = currentItem != null ? currentItem.uri : "";
        stopPlayback();
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.failed_to_open_url, uri)));
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        // Also removes the foreground notification and tells the screens.
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Keeps the playlist's state, the foreground notification and the screens up to date. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Only Playing holds the foreground; Paused, Preparing and Stopped remove the
        // notification, so a paused service can be stopped by the system.
        if (newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        // The state travels by its enum name; the player type is always 0.
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    /** Its tap opens the playing screen, whose class name is the playlist id. */
    private Notification buildNotification() {
        // Channels exist only from Android O; creating the same id again keeps one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true);
        // With no playlist id the notification has no tap action.
        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra(EXTRA_FROM_NOTIFICATION, true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** A playlist manager loaded this playlist from its file (called on the manager's thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** A playlist manager expanded its shell into this playlist (called on the manager's thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        // Read once into a local, so a concurrent onDestroy cannot null it between the check and
        // the post.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    /**
     * A waiting play request takes its playlist and plays. A playlist that replaces the one
     * being played keeps the current track.
     */
    private void playlistArrived(Playlist arrived) {
        // autoPlay is cleared before playing, so a second delivery of the same list does not
        // restart the track.
        if (autoPlay && arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            setPlaylist(arrived);
            playTrack(startIndex);
        } else if (arrived.matches(playlist)) {
            setPlaylist(arrived);
        }
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent will bring no playlist, so the waiting request is
                // dropped.
                autoPlay = false;
            }
        }
    }
}
