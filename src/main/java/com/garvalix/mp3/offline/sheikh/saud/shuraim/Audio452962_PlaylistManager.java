/*
 * Runs playlist loading, expansion and saving one request at a time on a background thread, with
 * the Intent's action choosing the job. A load reads a saved playlist file, rejects it if it is
 * older than the requested age, and publishes it. An expand adds tracks from string-array
 * resources to the current playlist, and a save writes the current playlist to a file. Progress is
 * kept as a status, both in a field and in shared preferences, so static helpers can read it from
 * other components, and each outcome is announced by a local broadcast. A cancel request is
 * handled as soon as it arrives, ahead of the queue, and flags the running loader or expander.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests run in turn on the IntentService worker thread, while onStartCommand and onDestroy run
 * on the main thread; the volatile fields are the ones both threads touch.
 */
public class Audio452962_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with the string returned by getActionPrefix, followed
     * by "action." or "broadcast.".
     */
    private static final String ACTION_LOAD = "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.action.CANCEL";
    /**
     * Name of the shared preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String SHARED_PREFS_NAME = "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager";
    /**
     * Static, so the playlist outlives any one service instance and can be read through
     * getCurrentPlaylist; load and expand replace it only on success.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcasts read the status from here rather
     * than from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio452962_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio452962_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
     * that extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio452962_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file was read and is fresh, after setting FRESH and
     * passing it to AudioService. Every other path returns null and leaves the reason in the
     * status as ERROR_LOADING, STALE or NOT_FOUND, except a cancelled read, which sets no status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus failure;
            try {
                // Taken before readFile, so the time spent reading does not count toward the age.
                long age = System.currentTimeMillis();
                this.loader.readFile(this, fileName);
                // A cancelled read returns without setting a status, so the caller's LOADING stays
                // in place; a failed one is ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // A saved playlist older than maxAge is stale; maxAge <= 0 disables the check.
                if (maxAge > 0L) {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                    // which is fresh for a 24 h limit of 86,400,000. A timestamp later than now
                    // gives a negative age and also counts as stale.
                    age -= this.loader.timestamp;
                    if (age < 0L || age > maxAge) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = this.loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException notFound) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }

            this.setStatus(failure);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a Context can query it without reaching
     * the service; with nothing stored it returns UNKNOWN. The stored text must be the name of a
     * PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the name is null
     * or empty, or the write throws. On success the status becomes SAVED and a PLAYLIST_SAVED
     * broadcast carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit writes the preference synchronously, so a getStatus call made after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * The status extra names the failure; the file name and playlist id are added only when given,
     * so receivers must allow either one to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers re-reads preferences, so the answer reflects the last status written
     * by any run of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any intent is handled, because every broadcast goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loader that has not ended is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcast;
            String fileName;
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME");
                // Without this extra the limit defaults to one day.
                long maxAge = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An empty or missing name skips the read and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAge);
                    // Any cancellation seen after the read wins over the load's result: the status
                    // is overwritten with CANCELLED_LOADING even when a playlist was read.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", fileName);
                                broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }

                            return;
                        }

                        // Reached when the load returned null without being cancelled; the status
                        // extra then tells receivers whether the file was missing, stale or
                        // unreadable.
                        broadcast = new Intent();
                        broadcast.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }

                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }

                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist; without one, the request ends below
                // with ERROR_EXPANDING and no playlist id.
                Playlist source = currentPlaylist;
                String playlistId = null;
                boolean saveAfter = false;
                Playlist expanded = null;
                String[] files = null;
                String[] titles;
                if (source != null) {
                    playlistId = source.id;
                    // Each of the four ids must name a string-array resource; an absent extra
                    // gives 0, which is not a valid resource id.
                    int filesResId = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME");
                    // Example: SAVE_AFTER_EXPANDING set to true with a null name still sets
                    // saveAfter, and savePlaylist then reports ERROR_SAVING; an empty name clears
                    // saveAfter.
                    saveAfter = !"".equals(fileName) && intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new playlist keeps the source's id, title, author, description,
                            // category and image URL, and takes its added tracks from the four
                            // parallel arrays.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = source.author;
                                this.expander.description = source.description;
                                this.expander.category = source.category;
                                this.expander.imageUrl = source.imageUrl;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build because a cancel from onStartCommand can arrive while
                    // tracks are being added.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist. This runs before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        // When saving follows, the status moves on from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING, so EXPANDED is visible only briefly.
                        if (saveAfter) {
                            this.savePlaylist(expanded, fileName);
                            return;
                        }

                        return;
                    }

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist ends as
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME");
                this.savePlaylist(currentPlaylist, fileName);
                return;
            }

            // The cancel work was already done in onStartCommand when this intent arrived, so
            // nothing is left to do once it comes off the queue.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation reaches a load
        // or expansion already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels any expander still
            // pending or running.
            this.stopSelf();
        }

        // Passing the intent on to IntentService queues it for onHandleIntent, cancel intents
        // included.
        return super.onStartCommand(intent, flags, startId);
    }
}
