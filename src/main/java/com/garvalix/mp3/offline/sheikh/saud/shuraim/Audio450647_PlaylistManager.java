/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the Intent action, and reports each outcome through local broadcasts. The state they
 * share is the static currentPlaylist. LOAD sets it from a file, EXPAND reads it and replaces it
 * with a version built from string-array resources, and SAVE writes it out, so LOAD or
 * setCurrentPlaylist must come before the other two. Each step records a PlaylistStatus in
 * SharedPreferences, which the static getStatus helpers read back from outside the service. A
 * CANCEL request is acted on in onStartCommand, on the main thread, where it marks the running
 * loader or expander.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio450647_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * The name is the action prefix without its final dot. The same name is used by setStatus to
     * write and by getStatus to read, so both must stay in step.
     */
    private static final String PREFERENCES_STRING = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, or one day. It applies only when a LOAD intent has
     * no max-age extra; createLoadIntent always sends 0, which accepts any age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long)(1 * 24 * 60 * 60 * 1000);

    /**
     * This flag is set on the main thread by onStartCommand and read on the worker thread, hence
     * volatile. Nothing shown clears it, so once set it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * These fields hold the worker in progress so that onStartCommand and onDestroy, running on
     * another thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * This is static, so it outlives any single service instance. It is also reachable through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio450647_PlaylistManager() {
        super("Audio450647_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way, playlistLoader holds the writer, and teardown leaves it
        // unmarked so the write is not flagged as cancelled.
        if ( status != PlaylistStatus.SAVING ) {
            if ( playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {
                // LOADING is persisted before the read begins, so isLoadingOrExpanding reports
                // true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips the read entirely and is reported as
                // ERROR_LOADING.
                if ( filename != null && !"".equals(filename) ) {
                    Playlist playlist;
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel is detected here through any of three flags. playlistExpander may
                    // be left over from an earlier EXPAND in the same instance, and a cancelled
                    // one also blocks this result.
                    if ( !cancelled && ( playlistLoader == null || !playlistLoader.isCancelled() ) && ( playlistExpander == null || !playlistExpander.isCancelled() ) ) {
                        if ( playlist != null ) {
                            // broadcast that playlist has been loaded
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load. A stale or failed
                            // read leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            // broadcast that playlist has not been loaded
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is what loadPlaylist set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell these cases apart.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read from the shared static. When nothing has been loaded or
                // set, control falls to the final else, which reports ERROR_EXPANDING with neither
                // filename nor id.
                Playlist expanding = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                boolean doSavePlaylist = false;
                if ( expanding != null ) {
                    playlistId = expanding.id;
                    // Each missing resource id defaults to 0. Resources.getStringArray throws
                    // NotFoundException for an id of 0, and that exception is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string disables saving. A null filename passes this test, so
                    // with the save extra set, savePlaylist is reached and reports ERROR_SAVING.
                    if ( !"".equals(filename) ) {
                        doSavePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expansion returns early, without building or
                    // broadcasting a playlist.
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        expanded = null;
                        return;
                    } else {
                        if (expanding != null) {
                            final Resources resources = getResources();
                            if ( resources != null ) {
                                // The new expander is stored in the field before it builds, so a
                                // cancel arriving during addTracks can mark it.
                                playlistExpander = new Playlist.PlaylistExpander(expanding.id, expanding.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Author, description, category and image carry over
                                    // to the expanded playlist.
                                    playlistExpander.author = expanding.author;
                                    playlistExpander.description = expanding.description;
                                    playlistExpander.category = expanding.category;
                                    playlistExpander.imageUrl = expanding.imageUrl;
                                    // addTracks returns the expander itself, and build produces
                                    // the new Playlist from the four arrays.
                                    expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist that finished
                    // building is still discarded if the expander was cancelled meanwhile.
                    if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ( expanded != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the expanded playlist before any broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(expanded);
                        if ( expanded != null ) {
                            // broadcast that playlist has been expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // version, not the one originally loaded.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (doSavePlaylist) {
                            // The save runs inside this same request, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // error expanding Playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ( ACTION_SAVE.equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
                // This writes whatever currentPlaylist holds. A null playlist or a missing
                // filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ( ACTION_CANCEL.equals(action) ) {
                // cancel of Intent handled in onStartCommand()
            }
        }
    }

    /**
     * The status is kept both in the volatile field, for broadcasts from this instance, and in
     * preferences, so static callers holding only a Context can read it.
     */
    private void setStatus(PlaylistStatus status_) {

        status = status_;

        SharedPreferences settings = getSharedPreferences(PREFERENCES_STRING, MODE_PRIVATE);

        if ( settings != null ) {

            SharedPreferences.Editor prefEditor = settings.edit();

            if ( prefEditor != null ) {

                prefEditor.putString("STATUS", status.name());

                // commit writes synchronously, which is acceptable on this worker thread and means
                // the status is stored before any broadcast that follows.
                prefEditor.commit();

            }

        }

    }

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The broadcast carries the current status, so callers must call setStatus before this to
     * report the right reason. Filename and id are added only when non-null.
     */
    private void broadcastError( String filename, String playlistId) {

        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if ( filename != null ) errorIntent.putExtra(EXTRA_FILENAME, filename);

        if ( playlistId != null ) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(errorIntent);

    }

    /**
     * Returns null on every path except a fresh load. Age is measured from a time taken before the
     * read. With maxAge 86,400,000, a file stamped two days earlier is STALE. A timestamp after
     * now also counts as stale when maxAge > 0. maxAge <= 0 accepts any age. A failed read is
     * ERROR_LOADING; if the loader is cancelled, status stays as the caller left it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist playlist = null;

        // The loader is stored in the field so a CANCEL handled in onStartCommand can mark it
        // while readFile runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if ( playlistLoader != null ) {

            try {

                long now = System.currentTimeMillis();

                playlistLoader.readFile(this, fileName);

                if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {

                    long age = now - playlistLoader.timestamp;

                    if ( maxAge <= 0 || ( age >= 0 && age <= maxAge) ) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the loaded playlist here, before onHandleIntent
                        // broadcasts it, and only when the load is fresh.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist is stale, so it is not reused
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if ( playlistLoader.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch ( FileNotFoundException fnf ) {

                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass. It lets a missing file be reported as NOT_FOUND instead of a generic
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch ( IOException ioe ) {

                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    /**
     * playlistLoader is replaced by a writer for playlist, so a cancel arriving now marks this
     * writer.
     */
    private void savePlaylist( Playlist playlist, String fileName ) {

        // All three preconditions are checked before any writer is created, and each failure is
        // broadcast with whatever filename was given, which may be null.
        if ( playlist == null || fileName == null || "".equals(fileName) ) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        } else {

            // SAVING is set again here because the EXPAND path reaches this method directly,
            // without passing through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if ( playlistLoader != null ) {

                try {

                    // If write throws, control skips SAVED and the success broadcast and goes to
                    // the catch.
                    playlistLoader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast that playlist has been saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(savedIntent);

                } catch ( IOException ioe ) {

                    ioe.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);

                }

            }

        }

    }



    static Intent createLoadIntent(Context context, String filename) {

        // The action and component are set together, so this intent starts this service with a
        // LOAD request.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio450647_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 makes loadPlaylist accept a saved file of any age, including one stamped
        // in the future.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     * UNKNOWN is returned when no status has been stored yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus playlistStatus;

        playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_STRING, MODE_PRIVATE);

        if ( prefs != null ) if ( prefs.contains("STATUS") ) playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;

    }

    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus prefStatus;

        prefStatus = getStatus(context);

        // A stored status is read back, which may belong to a service instance that has since
        // stopped.
        return prefStatus == PlaylistStatus.LOADING || prefStatus == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus prefStatus;

        prefStatus = getStatus(context);

        return prefStatus == PlaylistStatus.SAVING || prefStatus == PlaylistStatus.EXPANDING;

    }

    /**
     * This runs on the main thread as each intent arrives, before the queued intent reaches
     * onHandleIntent, so a CANCEL can mark a load or expansion that is in progress. The CANCEL
     * intent is still passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ( intent != null ) {

            if ( ACTION_CANCEL.equals(intent.getAction()) ) {

                cancelled = true;

                // The loader is marked by setting its state directly, while the expander is
                // stopped through its cancel method.
                if ( playlistLoader != null ) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if ( playlistExpander != null ) playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which again cancels any pending or
                // running expander.
                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }

    static public String getActionPrefix() {

        // Receivers can use this prefix to rebuild action names, such as the prefix followed by
        // "broadcast.PLAYLIST_LOADED".
        return ACTION_PREFIX;

    }

    static void setCurrentPlaylist(Playlist playlist) {

        // This replaces the playlist that the next EXPAND or SAVE works on, without any status
        // change or broadcast.
        currentPlaylist = playlist;

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

}
