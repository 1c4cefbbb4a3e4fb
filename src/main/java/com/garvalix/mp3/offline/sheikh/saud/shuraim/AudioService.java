package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the tracks of a Playlist. Bound by the audio screens through LocalBinder and started by
 * their play intents.
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /** The running instance, for the playlist managers' hooks; null when none runs. */
    private static volatile AudioService instance;

    private Handler handler;
    private Playlist playlist;

    /** A play request waiting for the playlist with this id; null when none waits. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A playlist manager loaded this playlist from its file (called on the manager's thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist, false);
    }

    /** A playlist manager expanded the playlist of this shell (called on the manager's thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist, true);
    }

    private static void deliver(final Playlist playlist, final boolean expanded) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist, expanded);
                }
            });
        }
    }

    /**
     * A waiting play request takes its playlist and plays. After an expansion only the shell
     * arrives, so the saved expansion is loaded instead (the manager saves it before it handles
     * the load). A playlist that replaces the one being played keeps the current track.
     */
    private void playlistArrived(Playlist arrived, boolean expanded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id)) {
            if (expanded) {
                sendLoadIntent();
            } else {
                pendingPlaylistId = null;
                setPlaylist(arrived);
                arrived.setCurrentIndex(pendingIndex);
            }
        } else if (!expanded && arrived.matches(playlist)) {
            setPlaylist(arrived);
        }
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }
}
