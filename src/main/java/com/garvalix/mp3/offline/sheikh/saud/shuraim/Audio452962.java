/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService
 * and offers per-track actions: track details, sharing, caching, and setting a ringtone,
 * notification or alarm sound. The playlist is either built from four resource arrays in onCreate
 * or produced by Audio452962_PlaylistManager, a service that loads, expands and saves it and
 * answers through local broadcasts handled by PlaylistManagerReceiver. Player changes come back
 * through AudioServiceReceiver and a one-second poll while playing, and drive the seek bar, time
 * labels, title and play or pause buttons. Shuffle and repeat choices live in a shared preferences
 * file and are applied to both the local playlist and the service. onStart binds the player and
 * registers the receivers; onStop saves, unbinds and unregisters them.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio452962 extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.OnItemSelectedListener, AudioListAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with this activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar color reported by onToolbarSwatchReady. It is kept only when that color is not
     * -1 and is painted as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved under
     * "StatusText" and compared with the no_track string to decide whether a newer service title
     * may replace it.
     */
    private String statusText;
    /**
     * Taken from the LocalBinder in onServiceConnected and set to null only in onDestroy; onStop
     * unbinds but leaves it in place. It is null before the first connection, so service calls are
     * guarded by a null check, directly or through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * This and the two other receiver fields are non-null exactly while registered, from onStart
     * to onStop. onStart registers a receiver only when its field is null, which prevents a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled when cacheConnection receives its binder. While it is null, the cache actions in
     * onContextItemSelected start AudioCacheService with an intent instead, and CacheSyncTask
     * changes nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first thing in onCreate. onStart and onStop register and unregister every receiver
     * through it, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled between rows, so cancelling
     * ends the walk early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll position of the info dialog's scroll view. It is saved and restored through the
     * bundle and applied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for
     * new info.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown in info dialog 2. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides any row whose value is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Context group 6 sets it, and onSaveInstanceState
     * writes it under "GettingTrackInfo" while non-null. It is cleared once a result is shown, the
     * fetch is cancelled, or the asset cannot be opened.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader currently fetching track details. It is cancelled with interruption when progress
     * dialog 3 is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewUrl so that stream details are not fetched again for this uri; saved under
     * "LastBad7Html". Declared volatile, so a read on any thread sees the latest write.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the playlist comes from the playlist manager. onCreate sets it from
     * Playlist.isExpandable or restores it from the bundle. It gates saving in onStop and
     * resyncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and the service exist;
     * refreshPlaylistAdapter and onServiceConnected clear it after acting. onCreate resets it to
     * false on every creation.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It stays null until onCreateOptionsMenu keeps it, which happens only
     * while refreshNeeded is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Spinner request made before the refresh item existed. onCreateOptionsMenu replays it, and it
     * is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps the refresh item; saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while info dialog 2 is meant to be shown; both ways of closing it reset this. onCreate
     * uses it to request a load with maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be a different object from the service's playlist:
     * Playlist.matches decides whether the two count as the same list, and several handlers adopt
     * the service's instance when they match.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheTaskBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it once from ThemeHelper.getThemeResId, and the
     * share code passes it to ThemeHelper.getStationName.
     */
    int accentColor = -1;
    /**
     * Pending set-as-sound request, carried across the settings dialog, the system settings screen
     * and the permission prompt. The code is 1 for ringtone, 2 for notification and 3 for alarm;
     * -1 in either field means nothing is pending. Both fields are set and cleared together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick repeated taps replace the text of the visible toast
     * instead of queuing new toasts.
     */
    private Toast statusToast = null;
    /**
     * Indicator colors. applyThemeColors replaces both from the toolbar theme or the reported text
     * color; inactiveColor first copies activeColor and then takes the theme's secondary color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceStarted turns true when a bind is
     * requested. Together they keep onStart and playTrackAt from binding twice and tell onStop
     * whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Feature switches. The first four gate both the context menu entries and their handlers;
     * shareActionVisible keeps the share action in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Flipped on each blink tick. A tick shows currentTimeView when this is true and hides it when
     * false, so ticks alternate.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread;
     * loader results reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, by onServiceConnected or by refreshPlaylistAdapter, whichever first has both
     * a playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the strip and starts
     * the pause blink if needed, then reconciles the playlists: a matching non-empty service list
     * replaces the local one, and an empty or missing one is replaced by the local list. A pending
     * auto-play or refresh is handled last, after both sides hold the same list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is cast to LocalBinder, so binding works only with a service in this
            // process that returns that type; any other binder throws ClassCastException here.
            Audio452962.this.audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            Audio452962.this.serviceBound = true;
            Audio452962.this.updatePlayerUi();
            // The blink is started here as well as in AudioServiceReceiver, which covers a service
            // that was already paused on this list when the bind completed.
            if (Audio452962.this.audioService != null && Audio452962.this.isPlayingCurrentPlaylist() && Audio452962.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio452962.this.blinkHandler != null) {
                Audio452962.this.blinkHandler.start();
            }
            if (Audio452962.this.playlist != null && Audio452962.this.audioService != null) {
                final Playlist audioPlaylist = Audio452962.this.audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Adopting the service's own instance means index changes made by the service
                    // show directly in the list; the adapter is pointed at the same instance.
                    if (Audio452962.this.playlist.matches(audioPlaylist)) {
                        Audio452962.this.playlist = audioPlaylist;
                        Audio452962.this.audioService.startIndex = 0;
                        Audio452962.this.audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) Audio452962.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // With no usable service playlist, the service takes the local list without
                    // starting playback.
                    Audio452962.this.audioService.setPlaylist(Audio452962.this.playlist);
                    Audio452962.this.audioService.startIndex = 0;
                    Audio452962.this.audioService.setAutoPlay(false);
                }
                // The launch request takes priority over a pending refresh. Both flags are cleared
                // after playing so refreshPlaylistAdapter will not play again. Example:
                // AutoPlayTrack 5 plays row 5 and drops needsPlaylistRefresh even if it was true.
                if (Audio452962.this.autoPlayTrack >= 0) {
                    Audio452962.this.playTrackAt(Audio452962.this.autoPlayTrack);
                    Audio452962.this.autoPlayTrack = -1;
                    Audio452962.this.needsPlaylistRefresh = false;
                } else if (Audio452962.this.needsPlaylistRefresh) {
                    Audio452962.this.playTrackAt(0);
                    Audio452962.this.needsPlaylistRefresh = false;
                }
            }
            // Repaints the indicators now that the service exists, since the mode getters can fall
            // back to the service when no preferences object is available.
            Audio452962.this.updateShuffleIcon(Audio452962.this.getPlaylistMode());
            Audio452962.this.updateRepeatIcon(Audio452962.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag drops. audioService keeps its reference and serviceStarted stays
            // true, so onStop still unbinds.
            Audio452962.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it switches the service to the file
     * "audio_cache.dat" and then passes "Audio452962_cache.dat" to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            Audio452962.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            Audio452962.this.cacheServiceBound = true;
            Audio452962.this.audioCacheService.switchCache("audio_cache.dat");
            Audio452962.this.audioCacheService.mergeAndDelete("Audio452962_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio452962.this.cacheServiceBound = false;
            // Disconnection clears the flag and the task binding but leaves audioCacheService set.
            Audio452962.this.cacheTaskBinding = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until setCurrentTime or updatePlayerUi has looked up the time view.
            if (Audio452962.this.currentTimeView != null) {
                if (Audio452962.this.titleVisible) {
                    Audio452962.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio452962.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio452962.this.titleVisible = !Audio452962.this.titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and updates the bar and the current time. It
     * re-posts itself only while isPlaying holds, so the loop ends by itself after a pause or
     * stop; updatePlayerUi posts the first run on the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            final int currentPosition = audioService.getCurrentPosition();
            // -1 means the service has no position, and the label then shows "0:00".
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio452962.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one item as "title (artist, album, year)" with only the non-empty
     * parts, adds the uri after a space for web items, and uses the bare uri when there is no
     * title. The result is always formatted through R.string.listening_to. Example: title "A",
     * artist "X", no album and year "2001" give "A (X, 2001)".
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String label = title;
                // Parentheses appear only when at least one of artist, album or year is present,
                // and present parts are joined with ", ". Example: title "A" with only album "B"
                // gives "A (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    label = title + " (";
                    if (hasArtist) {
                        final String withArtist = label + artist;
                        String withAlbum;
                        if (hasAlbum) {
                            withAlbum = withArtist + ", " + album;
                        } else {
                            withAlbum = withArtist;
                        }
                        label = withAlbum;
                        if (hasYear) {
                            label = withAlbum + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    label += ")";
                }
                text = label;
                // Web items get the uri appended after a space. Example: "A (X)" becomes "A (X) "
                // followed by the uri.
                if (audioItem.hasWebUri()) {
                    if (label.length() > 0) {
                        text = label + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // Without a title the text is the uri, or "" when the uri is empty as well.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Second step of setting a sound, reached once writing system settings is allowed. It stores
     * the code and row so the permission callback can finish the job, then needs write access to
     * external storage: when a rationale is due it explains first, otherwise it asks at once. With
     * access already held it applies the sound directly (code 3 alarm, 2 notification, 1 ringtone)
     * and clears the pending pair; any other code applies nothing.
     */
    private void setTrackAsSound(final int permissionRequestCode, final int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission((this), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((this), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // OK asks for the permission with the stored code as request code. Cancel, any
                // other button or dismissing the dialog drops the pending request.
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions((Audio452962.this), new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio452962.this.permissionRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio452962.this.permissionRequestCode = -1;
                                Audio452962.this.pendingTrackIndex = -1;
                                return;
                            }
                            default: {
                                Audio452962.this.permissionRequestCode = -1;
                                Audio452962.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio452962.this.permissionRequestCode = -1;
                        Audio452962.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The code doubles as the request code, so onRequestPermissionsResult can pick the
                // sound type from requestCode alone.
                ActivityCompat.requestPermissions((this), new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            }
        } else {
            switch (permissionRequestCode) {
                case 3: {
                    this.setTrackAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case 2: {
                    this.setTrackAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 1: {
                    this.setTrackAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis. The
     * outcome arrives later as PLAYLIST_LOADED, which installs the list, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.action.LOAD", null, this, Audio452962_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio452962_playlist.json");
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows fetched track details. It may be called from a loader callback, so it clears the task
     * and pending item at once and posts all dialog work to handler. The runnable removes progress
     * dialog 3, fills the info fields and shows dialog 2, whose onPrepareDialog reads them.
     * Artist, album and year are always blanked here, so those rows stay hidden.
     */
    void showTrackInfo(final AudioItem pendingTrackItem, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio452962.this.removeDialog(3);
                    String s = "";
                    // The empty instance is compared by identity, so only null or
                    // TrackInfo.empty() itself counts as no info; the dialog then shows just the
                    // title and the description.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        Audio452962.this.trackInfoTitle = pendingTrackItem.title;
                    } else {
                        final String newline = System.getProperty("line.separator");
                        // A non-empty description goes below the title after a blank line:
                        // "Title", an empty line, then the description.
                        if (trackInfo.getDescription().length() > 0) {
                            Audio452962.this.trackInfoTitle = pendingTrackItem.title + newline + newline + trackInfo.getDescription();
                        } else {
                            Audio452962.this.trackInfoTitle = pendingTrackItem.title;
                        }
                        final int bitrate = trackInfo.bitrate;
                        final int currentListeners = trackInfo.currentListeners;
                        final int uniqueListeners = trackInfo.uniqueListeners;
                        final int peakListeners = trackInfo.peakListeners;
                        final int maxListeners = trackInfo.maxListeners;
                        // Stream status block, one item per line: online or offline, current and
                        // unique listeners, peak, maximum and bitrate. It is stored in
                        // trackInfoShoutcast.
                        s = Audio452962.this.getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio452962.this.getString(R.string.metadata_current_listeners, new Object[] { currentListeners, uniqueListeners }) + newline + Audio452962.this.getString(R.string.metadata_peak_listeners, new Object[] { peakListeners }) + newline + Audio452962.this.getString(R.string.metadata_max_listeners, new Object[] { maxListeners }) + newline + Audio452962.this.getString(R.string.metadata_bitrate, new Object[] { bitrate });
                    }
                    Audio452962.this.trackInfoShoutcast = s;
                    Audio452962.this.trackInfoArtist = "";
                    Audio452962.this.trackInfoAlbum = "";
                    Audio452962.this.trackInfoYear = "";
                    Audio452962.this.trackInfoDescription = pendingTrackItem.description;
                    Audio452962.this.trackInfoScrollY = 0;
                    Audio452962.this.showingTrackInfo = true;
                    Audio452962.this.showDialog(2);
                    Audio452962.this.isNewUrl(pendingTrackItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's, stores it under
     * "PLAYLIST_MODE", and shows s as a toast when it is non-empty; the menu passes null to stay
     * silent. Switching to SEQUENTIAL only sets the mode field and does not reorder anything.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the local list, so the adapter is told to redraw.
                this.playlist.shuffle();
                this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled on its own only when it is a different object from
            // the local one, so a shared instance is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.isSameInstance(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences preferences2 = this.getModePreferences();
        if (preferences2 != null) {
            final SharedPreferences.Editor edit = preferences2.edit();
            if (edit != null) {
                // commit writes synchronously, so the mode is stored before the method returns.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps its drawable; every other mode also resets the
     * drawable to the shuffle icon and uses inactiveColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through setRepeatMode rather than into
     * the service's playlist. It is stored under "REPEAT_MODE", and s is shown as a toast when it
     * is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences preferences2 = this.getModePreferences();
        if (preferences2 != null) {
            final SharedPreferences.Editor edit = preferences2.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in activeColor, ALL_TRACKS the plain repeat icon in
     * activeColor, and OFF or any other value the plain icon in inactiveColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor((this), R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. A back
     * press or a touch outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder((this)).setMessage((message)).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when playback is on this playlist. Exactly one of play and pause is
     * visible.
     */
    private void updatePlayPauseButtons(boolean b) {
        if (b && this.isPlayingCurrentPlaylist()) {
            b = true;
        } else {
            b = false;
        }
        // Both buttons are looked up lazily and cached; onStop clears titleView and seekBar but
        // not these two.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is not connected or the name is null or empty. Otherwise the
     * name is resolved through getFilePath and the file is checked on disk. CacheSyncTask calls
     * this from its background thread.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null url never counts as new; any other url counts as new unless it equals lastFailedUrl.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * First step of setting a sound when the app may not write system settings. It stores the code
     * and row, explains, and on OK opens the system settings screen for this package with request
     * code 50; onActivityResult then rechecks and resumes. Cancel, other buttons or dismissal drop
     * the request.
     */
    private void showDialogPermissionRequestForWriteSettings(final int permissionRequestCode, final int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garvalix.mp3.offline.sheikh.saud.shuraim"));
                        Audio452962.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio452962.this.permissionRequestCode = -1;
                        Audio452962.this.pendingTrackIndex = -1;
                        return;
                    }
                    default: {
                        Audio452962.this.permissionRequestCode = -1;
                        Audio452962.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio452962.this.permissionRequestCode = -1;
                Audio452962.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the service's playlist position in step with a freshly loaded playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // The service keeps its own list unchanged only when that list differs from the old local
        // one and does not match the new one; in every other case the service ends up with
        // newPlaylist. When the service has no playlist, the index and state work is skipped and
        // the new list is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.contentEquals((Object) this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its row still holds the playing item.
                    // Otherwise the playing item is searched in the new list, first with indexOf
                    // and then by uri. Example: the service sits at 4 but is playing item X, and X
                    // is row 2 of the new list, so the current index becomes 2. An index the new
                    // list rejects leaves its current index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before the service adopts it.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing; the toast is created once, on first use.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText((this), "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(s);
                this.statusToast.show();
            }
        }
    }

    /**
     * -1 means the active color is taken from the toolbar theme; any other value is used as given.
     * If no toolbar theme resolves, activeColor keeps its earlier value. The shuffle and repeat
     * indicators get inactiveColor here, and only updateShuffleIcon and updateRepeatIcon give them
     * the active color.
     */
    private void applyThemeColors(final int activeColor) {
        if (activeColor == -1) {
            final int resolveThemeRes = ThemeUtils.getToolbarThemeRes((this), R.attr.toolbar_theme);
            if (resolveThemeRes != 0) {
                this.activeColor = ThemeUtils.themeColor(ThemeUtils.obtainTheme((this), resolveThemeRes));
            }
        } else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int resolveThemeRes2 = ThemeUtils.getToolbarThemeRes((this), R.attr.toolbar_theme);
        if (resolveThemeRes2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme((this), resolveThemeRes2), this.activeColor);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.next);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Last step of setting a sound. It checks in turn that storage is mounted, a playlist exists,
     * the row is valid, the item is not a live stream and, for ringtones, that the device has
     * telephony; each failed check ends with its own long toast. On success the item, the playlist
     * folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void setTrackAsSoundType(final int index, final int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or removed storage
        // fails here.
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds can be set on
                    // any device.
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current in the local list, hands the whole list to the service and starts the
     * service's play action with the row index. The item is read from the adapter, so nothing is
     * sent without an adapter or a service, or for a row the adapter cannot resolve, even though
     * the local current index has already moved.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping titleView makes the next updatePlayerUi take the title from the service
            // again, since a null view is one of its conditions for replacing the title.
            this.titleView = null;
            // If not yet bound, the same play intent is also used to bind, and the strip updates
            // in onServiceConnected. If already bound, the strip updates now.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
    }

    /**
     * The text is recorded even without a view, so it survives in the bundle and the no_track
     * comparisons work before layout.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * The playlist is handed to the manager through the static setter before the service starts,
     * because the manager expands that instance. The key and id must match the ones used
     * in onCreate. The spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio452962_PlaylistManager.class);
        final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.key = "Audio452962/playlist_875122_391844_452962";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio452962_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452962_track_files);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452962_track_titles);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452962_track_descriptions);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452962_track_types);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio452962_playlist.json");
        // The file name matches the one used by startPlaylistLoad and savePlaylist.
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner request is kept even if the menu does not exist yet.
        this.startRefreshSpinner();
    }

    /**
     * Creates the list adapter on first use or points the existing one at the current playlist. It
     * then scrolls to the row saved under "listIndex" by savePlaylistState, or to row 0, before
     * handling any pending playback.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio452962));
        } else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a connected service, autoPlayTrack and needsPlaylistRefresh
        // stay set for onServiceConnected to handle.
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only while the service is stopped, or paused on another playlist,
            // so it never interrupts playback already running. The request is cleared even if
            // nothing was played.
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With neither request pending, the method ends here.
                if (!this.needsPlaylistRefresh) {
                    return;
                }
                final boolean matches2 = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches2)) {
                    this.playTrackAt(0);
                }
            }
            this.needsPlaylistRefresh = false;
        }
    }

    /**
     * Uses a fixed file name, unlike getPreferences, which stores the list position and is keyed
     * to this activity's class.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default. Enum valueOf throws for a stored name that no
     * longer exists, so renaming a RepeatMode constant breaks this read. The playlist and service
     * fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode valueOf = null;
        final SharedPreferences preferences2 = this.getModePreferences();
        if (preferences2 != null) {
            valueOf = Playlist.RepeatMode.valueOf(preferences2.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode off;
        if (valueOf == null) {
            if (this.playlist != null) {
                off = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                off = this.audioService.getRepeatMode();
            } else {
                off = Playlist.RepeatMode.OFF;
            }
        } else {
            off = valueOf;
        }
        return off;
    }

    /**
     * Works like getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default and ShuffleMode
     * names.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode valueOf = null;
        final SharedPreferences preferences2 = this.getModePreferences();
        if (preferences2 != null) {
            valueOf = Playlist.ShuffleMode.valueOf(preferences2.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode sequential;
        if (valueOf == null) {
            if (this.playlist != null) {
                sequential = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                sequential = this.audioService.getShuffleMode();
            } else {
                sequential = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            sequential = valueOf;
        }
        return sequential;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the local player state
     * name and the current index in this activity's own preferences. Nothing is written before the
     * layout manager exists. It runs in onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches this one, whatever the player state. The strip, the
     * prev and next buttons, and all AudioServiceReceiver handling depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
     * counts as telephony present.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item, the request is
     * kept in refreshSpinnerPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinnerPending = false;
        } else {
            this.refreshSpinnerPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation will not
     * start the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinnerPending = false;
    }

    /**
     * Rebuilds the player strip. When the service plays this list, the bar is enabled and given
     * the duration, and the title, position and total time are shown, with the play or pause
     * button following isPlaying. Otherwise the bar is disabled, the times show "0:00", the title
     * shows no_track and the blink stops. If the layout has no seek bar nothing is updated; the
     * bar is looked up on every call because onStop clears it.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // When the service has no track, only the bar is reset; the title and times stay
                // as they were.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the shown one only when no view is cached,
                    // nothing has been set yet, or the no_track text is showing, so a
                    // NOW_PLAYING_TEXT update is not overwritten by each refresh.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int currentPosition = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        currentTime = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    // -1 from getDuration shows "0:00".
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    // Starts the one-second polling by progressRunnable while playback runs.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags act: they seek the service when it plays this list and move the
                // time label in any case. setProgress calls from code report fromUser as false and
                // are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio452962.this.audioService != null) {
                            if (Audio452962.this.isPlayingCurrentPlaylist()) {
                                Audio452962.this.audioService.seekTo(progress);
                            }
                            Audio452962.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                // The adapter is notified so the rows redraw against the current service state.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the local list through the manager's static slot before starting the save, so the
     * manager works on this instance; the file name matches the one startPlaylistLoad reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.action.SAVE", null, this, Audio452962_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio452962_playlist.json");
        Audio452962_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the blink and leaves
     * the time visible, whichever phase the blink was in.
     */
    private void resetBlink() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemSelected(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio452962.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row;
     * onContextItemSelected switches on the group and reads the row back from getItemId. The
     * groups are 6 track info (only for a non-null item), 1 ringtone (which also needs telephony),
     * 2 notification, 3 alarm and 4 share. An invalid row gets no entries and no header.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio452962_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio452962.parentChecker.check((this), "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code of the system settings screen opened in
     * showDialogPermissionRequestForWriteSettings. The result code is ignored; only
     * canWriteSettings decides whether the pending request resumes through setTrackAsSound or is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setTrackAsSound(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the player strip buttons by view id; null views and unknown ids are ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService == null) {
                    return;
                }
                // Play hands the local list to the service and plays its current index (0 without
                // a list) with player type 0. A current index of -1 is passed on unchanged.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = 0;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio452962.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (this.audioService == null) {
                    return;
                }
                // Pause and stop send the service's own actions through startService and leave
                // local state untouched.
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            } else if (id == R.id.stop) {
                if (this.audioService == null) {
                    return;
                }
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // they only move the local current index and redraw the list, without starting
                // playback.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (this.getRepeatMode()) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the context action named by the group id, with the row index as item id. An item id of
     * -1 and unknown groups go to the superclass. Handled groups that stop with break still reach
     * the final return true, so the event counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Removes the row's cached file through the connected cache service, or else by
            // starting AudioCacheService with a DELETE intent for the uri.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(item.uri);
                    return true;
                }
                final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", item.uri);
                this.startService(intent);
                return true;
            }
            // Restarts a track from the beginning. If the row is the service's current track, the
            // service seeks to 0, and the cache's saved progress for the uri is reset to 0
            // whenever the cache service is connected. Without the cache service only the current
            // track can be reset, and the list redraws only when something changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                final boolean b = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                boolean b2 = false;
                if (b) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.uriAt(itemId), 0);
                    }
                    b2 = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.uriAt(itemId), 0);
                    b2 = true;
                }
                if (b2) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                    break;
                }
                break;
            }
            // Stop and pause act only on the row the service is playing in this list; other rows
            // fall through to return true without effect.
            case 17: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                if (!(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                    break;
                }
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 16: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                if (!(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                    break;
                }
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            // Both groups play the row.
            case 15:
            case 14: {
                this.playTrackAt(itemId);
                Audio452962.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Cancelling a download needs the connected cache service; there is no intent
            // fallback.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }
                final AudioItem item2 = this.playlist.getItem(itemId);
                if (item2 == null) {
                    break;
                }
                this.audioCacheService.cancelDownload(item2.uri);
                return true;
            }
            // Queues a download without playing; rows that are not cacheable or are live streams
            // are skipped. Without a connected cache service, a DOWNLOAD intent with AUTOPLAY
            // false is sent instead.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item3 = this.playlist.getItem(itemId);
                if (item3 == null || !item3.isCacheable() || item3.source.isLiveStream()) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.enqueueDownload(item3.uri);
                    return true;
                }
                final Intent intent2 = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", item3.uri);
                intent2.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY", false);
                this.startService(intent2);
                return true;
            }
            // Downloads the row and then plays it. A PendingIntent for AudioService's play action,
            // carrying the row, playlist id, manager action prefix and title, is handed to the
            // cache service to fire later. A second PendingIntent, wrapping the manager's load
            // intent for the JSON file, travels inside the first.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item4 = this.playlist.getItem(itemId);
                if (item4 == null || !item4.isCacheable() || item4.source.isLiveStream()) {
                    break;
                }
                // Two separate ids come from RequestIds.next(): one for the play PendingIntent
                // and one for the reload PendingIntent. PendingIntents that share a request code
                // and an equal intent are treated as the same one, and their extras are not
                // compared. Reusing a code could therefore hand the cache service a stale track
                // index.
                final int requestCode = RequestIds.next();
                final Playlist playlist = this.playlist;
                final String title = item4.title;
                // The play action string is written out rather than taken from audioService, so
                // this intent can be built while the service is not connected.
                final Intent intent3 = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.audio.action.PLAY", null, this, AudioService.class);
                intent3.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", itemId);
                intent3.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent3.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_ID", playlist.id);
                }
                intent3.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_MANAGER_PREFIX", Audio452962_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent3.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TITLE", title);
                }
                final Intent load = Audio452962_PlaylistManager.createLoadIntent(this, "Audio452962_playlist.json");
                intent3.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), load, 0));
                final PendingIntent service = PendingIntent.getService(this, requestCode, intent3, 0);
                if (service != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(item4.uri, false, true, service);
                    } else {
                        final Intent intent4 = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", item4.uri);
                        intent4.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY", true);
                        intent4.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY_INTENT", service);
                        this.startService(intent4);
                    }
                    Audio452962.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // Stores the row as pendingTrackItem and shows progress dialog 3; onPrepareDialog for
            // 3 then starts the matching loader.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        item6.source.isLiveStream();
                        this.pendingTrackItem = item6;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Shares the row's text from describeItem, or the station name line when that text is
            // empty. A missing playlist or row shows a toast and starts nothing.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent6;
                    if (this.playlist != null) {
                        final AudioItem item5 = this.playlist.getItem(itemId);
                        if (item5 != null) {
                            String string = this.describeItem(item5);
                            if (string.length() == 0) {
                                string = this.getString(R.string.listening_to, new Object[] { ThemeHelper.getStationName((this), this.accentColor) });
                            }
                            intent6 = new Intent("android.intent.action.SEND");
                            intent6.setType("text/plain");
                            intent6.putExtra("android.intent.extra.TEXT", string);
                        } else {
                            intent6 = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent6 = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent6 != null) {
                        this.startActivity(intent6);
                        return true;
                    }
                    return true;
                }
                break;
            }
            // Alarm, notification and ringtone share one flow. With settings write access, the
            // storage step follows in setTrackAsSound; otherwise the settings screen is offered
            // first. The code 3, 2 or 1 travels through every step and picks the sound type at the
            // end.
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(3, itemId);
                        return true;
                    }
                    this.showDialogPermissionRequestForWriteSettings(3, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(2, itemId);
                        return true;
                    }
                    this.showDialogPermissionRequestForWriteSettings(2, itemId);
                    return true;
                }
                break;
            }
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(1, itemId);
                        return true;
                    }
                    this.showDialogPermissionRequestForWriteSettings(1, itemId);
                    return true;
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Set right after super.onCreate because onStart registers every receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio452962_activity_title);
        // The controls stub is inflated once. NO_ID keeps whatever id the music_controls layout
        // gives its root, and a failed inflate hides the stub.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The recycler is used without a null check here and in several methods, so the layout
        // must contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeHelper.getThemeResId((this));
        }
        boolean gettingTrackInfo = false;
        // Restores the track-info and menu state written by onSaveInstanceState; the keys,
        // including "LastBad7Html", must stay the same in both methods. A restored
        // pendingTrackItem marks a fetch that was running.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            } else {
                gettingTrackInfo = false;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinnerPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // A recreated screen has already played the launching intent's track.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needsPlaylistRefresh = false;
        // While the manager is loading or expanding, no new request is sent; the result arrives
        // through the receiver registered in onStart. A fresh start recomputes the menu flags, and
        // a recreation keeps those from the bundle.
        if (!Audio452962_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio452962_track_types, R.array.Audio452962_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long milliseconds;
                // The local flag records a track-info fetch restored from the bundle. While a
                // track-info dialog is showing or being fetched, the load is requested with a
                // maximum age of 0. Otherwise the maximum age is one day.
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    milliseconds = DateUtils.DAY_IN_MILLIS;
                } else {
                    milliseconds = 0L;
                }
                this.startPlaylistLoad(milliseconds);
            } else {
                // A playlist that cannot be expanded is built straight from the four resource
                // arrays, with modes taken from preferences. The "Audio452962/…" key and the
                // class-name id must stay the same as in expandPlaylist, or the two
                // playlists would not be recognized as one.
                final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.key = "Audio452962/playlist_875122_391844_452962";
                final Playlist.Builder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio452962_track_files, R.array.Audio452962_track_titles, R.array.Audio452962_track_descriptions, R.array.Audio452962_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                this.refreshNeeded = Playlist.isExpandable(this, R.array.Audio452962_track_types, R.array.Audio452962_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            // A running expansion gets its spinner back, shown once the menu exists.
            if (Audio452962_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust media volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Requests an ad for contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors are applied with -1 so the toolbar theme decides; onToolbarSwatchReady can
        // replace them later.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Cancelling progress dialog 3 stops the loader and removes
     * the dialog so it is built afresh; with no task set, cancelling does nothing else. Closing
     * info dialog 2 by OK or by cancel clears showingTrackInfo, which decides whether the dialog
     * is refilled and whether its scroll position is saved.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio452962.this.trackInfoTask != null) {
                            Audio452962.this.trackInfoTask.cancel(true);
                            Audio452962.this.trackInfoTask = null;
                            Audio452962.this.pendingTrackItem = null;
                            Audio452962.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The activity keeps managed dialogs until removeDialog, so this view is inflated
                // once per dialog and refilled by onPrepareDialog on each show.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio452962.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio452962.this.showingTrackInfo = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Keeps the share item as a permanent action when shareActionVisible is set, else removes it.
     * The refresh item is kept only when refreshNeeded is true, and a spinner request made before
     * the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinnerPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the ad again into the same layout after the superclass's delayed-load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running loader with interruption and drops both the pending item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * b records whether this method handled the item. Unhandled items, both shuffle choices, and
     * repeat choices made without a playlist go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = true;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The share text uses the service's track when it has one: its title inside
            // listening_to, plus the uri for web items. Otherwise the local current item goes
            // through describeItem, and an empty result becomes the station name line.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeItem(this.playlist.getCurrentItem());
                }
                String s2 = s;
                if (s.length() == 0) {
                    s2 = this.getString(R.string.listening_to, new Object[] { ThemeHelper.getStationName((this), this.accentColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                this.startActivity(intent);
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    b = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    b = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    b = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            // The scroll position is saved before expanding, so refreshPlaylistAdapter can return
            // the rebuilt list to it.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Audio452962.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and current track each time the screen pauses, and ends the
     * retained-instance phase.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * For info dialog 2, fills each row from the stored fields and shows a row's heading, divider
     * and text only for a non-empty value; it returns early unless showingTrackInfo is set and the
     * view exists. For progress dialog 3, starts the loader that fits the pending item, or posts
     * an error when there is none.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                } else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting delays the scroll until after layout, when the scroll view knows
                        // its content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio452962.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // With no item to fetch, an error runnable is posted instead of a loader.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Audio452962ShowTrackInfoError(this));
                }
                return;
            }
            if (pendingTrackItem.source.isLiveStream()) {
                // A stream is fetched only when its uri differs from lastFailedUrl. Otherwise the
                // dialog opens with the title alone.
                if (this.isNewUrl(pendingTrackItem.uri)) {
                    this.pendingTrackItem = pendingTrackItem;
                    final TrackInfoLoader.Listener streamListener = new Audio452962StreamInfoListener(this, pendingTrackItem);
                    final TrackInfoLoader trackInfoLoader = new TrackInfoLoader(streamListener);
                    this.trackInfoTask = trackInfoLoader;
                    trackInfoLoader.execute(new String[] { pendingTrackItem.uri });
                } else {
                    this.showTrackInfo(pendingTrackItem, TrackInfo.empty());
                }
            } else {
                // Items that are not live streams share one tags listener: assets are read through
                // a file descriptor, everything else by uri.
                this.pendingTrackItem = pendingTrackItem;
                final TrackTagsListener fileListener = new Audio452962TagsListener(this, pendingTrackItem);
                if (pendingTrackItem.isAsset()) {
                    final TrackInfoFileLoader trackInfoFileLoader = new TrackInfoFileLoader(fileListener);
                    this.trackInfoTask = trackInfoFileLoader;
                    try {
                        final String uri = pendingTrackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the uri with "/" unless the
                        // folder is null or empty. Example: folder "tracks" and uri "a.mp3" open
                        // "tracks/a.mp3".
                        String string = uri;
                        if (folder != null) {
                            string = uri;
                            if (!"".equals(folder)) {
                                string = folder + "/" + uri;
                            }
                        }
                        trackInfoFileLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(string) });
                    } catch (IOException ex) {
                        // openFd throws IOException for an asset that does not exist or is stored
                        // compressed. The fetch is then abandoned and the item's own info is
                        // posted instead.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio452962ShowItemInfo(this, pendingTrackItem));
                        }
                    }
                } else {
                    final TrackInfoStreamLoader trackInfoStreamLoader = new TrackInfoStreamLoader(fileListener);
                    this.trackInfoTask = trackInfoStreamLoader;
                    trackInfoStreamLoader.execute(new String[] { pendingTrackItem.uri });
                }
            }
        }
    }

    /**
     * Each time the menu is about to show, ticks the submenu entries that match the stored shuffle
     * and repeat modes; any repeat mode other than ONE_TRACK and ALL_TRACKS ticks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound codes from setTrackAsSound. A grant applies the sound to
     * the stored row; a denial or an empty result applies nothing. Other codes go to the
     * superclass. The pending pair is cleared in every case, also for unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSoundType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSoundType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSoundType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For a manager-backed list, refreshes the ad and resyncs on return: an EXPANDED status
     * expands again, SAVED reloads with a one-day maximum age, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refreshAd();
            final PlaylistStatus status = Audio452962_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over a non-configuration instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The pending item is written only when set. The
     * scroll position is read from the info dialog only while it is shown; otherwise the last
     * stored value is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, then binds AudioService with the START action and player type 0
     * unless already bound or a bind is pending. Receivers are registered only when their fields
     * are null. The final updatePlayerUi shows the empty strip until the connection arrives, or
     * the current state if already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio452962_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again, also when the connection
        // has not come yet or was lost. The audioService reference itself is kept.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; the spinner is stopped
        // and its pending request cleared.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A toolbar color of -1 leaves the controls background alone. The text color goes to
     * applyThemeColors, where -1 again means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which holds the views looked up by id throughout this class.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both install the manager's
     * current playlist with the stored modes, sync the service, and refresh the list and
     * indicators. LOADED also saves the list and refreshes the strip and blink, while EXPANDED
     * stops the spinner. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced: true when the service has no playlist
                // or one matching the old local list, and false without a service. In the true
                // case the service is given the new list again after syncServicePlaylist.
                boolean serviceUsesPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    serviceUsesPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist currentPlaylist = Audio452962_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused && blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
                return;
            }
            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    serviceUsesPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode2 = getRepeatMode();
                final Playlist.ShuffleMode playlistMode2 = getPlaylistMode();
                final Playlist currentPlaylist2 = Audio452962_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = playlistMode2;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only ERROR gets past this test. Its STATUS extra names the failed step, and only
            // ERROR_EXPANDING acts, stopping the spinner started by expandPlaylist. A status name
            // that is not a PlaylistStatus makes valueOf throw.
            if (!"com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio452962.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the strip and ignores all of them while the service plays
     * another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio452962.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.STATE");
                intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlayerState name; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    // Preparing shows the new title with the pause button and resets the time and
                    // the blink.
                    case Preparing: {
                        if (Audio452962.this.audioService != null) {
                            Audio452962.this.setTrackTitle(Audio452962.this.audioService.getTrackTitle());
                        }
                        Audio452962.this.updatePlayPauseButtons(true);
                        Audio452962.this.resetBlink();
                        if (Audio452962.this.seekBar != null) {
                            Audio452962.this.seekBar.setProgress(0);
                        }
                        Audio452962.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and time, shows play, stops the blink and blanks any
                    // real title; a no_track title is left as it is.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Playing refreshes the whole strip; Paused shows play and starts the blink.
                    // Every state ends with the list redraw below.
                    case Playing: {
                        Audio452962.this.updatePlayerUi();
                        Audio452962.this.updatePlayPauseButtons(true);
                        Audio452962.this.resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (Audio452962.this.blinkHandler != null) {
                            Audio452962.this.blinkHandler.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio452962.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar and the label, with a missing position counting as
                // 0; nothing happens before the bar has been looked up.
                if (Audio452962.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.SEEK_POSITION", 0);
                    Audio452962.this.seekBar.setProgress(seekPosition);
                    Audio452962.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. Non-empty text becomes "" while the
                // service is stopped and a real title is showing. Example: service stopped, title
                // "A" and text "B" give "".
                String stringExtra2 = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.NOW_PLAYING_TEXT");
                if (stringExtra2 != null && stringExtra2.length() != 0) {
                    if (Audio452962.this.audioService != null && Audio452962.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio452962.this.statusText != null && !Audio452962.this.statusText.equals(Audio452962.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                } else {
                    stringExtra2 = Audio452962.this.getString(R.string.no_track);
                }
                (Audio452962.this).setTrackTitle(stringExtra2);
            } else if (!"com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.TRACK_CHANGED".equals(action) && "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs nothing here; ERROR shows its message as the title when one
                // is present.
                final String stringExtra3 = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio452962.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * through it on a background thread, without a null check.
         */
        Audio452962 activity;

        /**
         * Walks every playlist row, stopping early once cancelled, and returns true when any cache
         * entry changed. Pinned and downloaded entries are checked against the caching setting and
         * the disk. With a connected player, playing or streaming entries for other rows become
         * STOPPED, and the row the service plays in this list gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean b = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean keepCached = NetworkChecks.isCachingEnabled();
                final boolean autoQueue = NetworkChecks.isDownloadingEnabled();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty(). matches
                    // is then false, so the state block at the end of the loop is skipped for
                    // every row.
                    final AudioItem current = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matches2 = item.matches(current);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only while isCachingEnabled holds and its
                                // file still exists on disk. Otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(keepCached && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        b = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned when caching is
                                    // enabled and its file exists, and is otherwise reset to NONE;
                                    // either way the change is counted.
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With downloading enabled, QUEUED entries are queued again if
                                // still cacheable and not live. Otherwise a PLAYING or STREAMING
                                // entry is set to STOPPED unless it is the service's current row
                                // in this list.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !matches2)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            if (matches && matches2) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // status.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                b = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player, only the pinned and downloaded reconciliation
                    // runs.
                    final int size2 = this.activity.playlist.size();
                    for (int n = 0; n < size2 && !this.isCancelled(); n++) {
                        final AudioItem item3 = this.activity.playlist.getItem(n);
                        if (item3 != null) {
                            final String uri2 = item3.uri;
                            if (this.activity.audioCacheService.hasItem(uri2)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri2);
                                if (cacheItem.pinned) {
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(uri2, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri2, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask type passes results as Object.
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws once, and only if the task was not cancelled, something changed and the recycler
         * exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
