/*
 * Shows a list of audio tracks and controls a bound AudioService from it, mostly by sending
 * start-service intents that carry a track index. onCreate either builds the playlist straight
 * from resource arrays or asks the playlist manager service to load or expand it.
 * PlaylistManagerReceiver later swaps the result into the playlist field, which the adapter, the
 * service connection and the receivers all share. onStart binds the service and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them, so service updates
 * reach the UI only between those two calls. Shuffle and repeat modes are kept in a private
 * preferences file. Context-menu actions set ringtones after a settings and storage permission
 * chain, download or delete cached files, or load track metadata into a progress dialog and then
 * an info dialog.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.Manifest;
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

/**
 * The list adapter calls back into this activity through the two listener interfaces: row clicks
 * arrive in onItemSelected and long clicks in onCreateItemContextMenu. The on-screen media buttons
 * and the two mode indicators share the single onClick handler.
 */
public class Audio453979 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemSelectedListener,
        AudioListAdapter.ContextMenuListener {

	private static boolean logEnabled = true;

    /**
     * A single static checker shared by every instance; isParentReachable passes it this activity
     * and the fixed string "material", and returns its answer.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	

    // used to register and unregister our receivers
    private LocalBroadcastManager broadcastManager;

    // receive updates on the progress of the audio service
    private Audio453979.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection. When audioCacheService is null, the download and
     * delete actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private boolean cacheServiceBound;
    /**
     * The cache service instance taken from the binder. Cancel-download needs it, and the rewind
     * action only resets the saved cache position when it is present.
     */
    private AudioCacheService audioCacheService;

    // to receive updates on setting ringtones
    private Audio453979.SetRingtoneReceiver ringtoneReceiver;

    // to receive updates on load/save of the playlist
    private Audio453979.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and dropped in onStop. Its doInBackground loop checks
     * isCancelled for each item, so the cancel stops the walk early.
     */
    private PlaylistCacheTask cacheTask;

    // track information
    private View trackInfoView;
    /**
     * Together with the trackInfo strings below, this holds what the track info dialog displays.
     * showTrackInfo fills the fields, onPrepareDialog copies them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be redrawn
     * with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The row whose metadata is being fetched. The track-info context action sets it before
     * showDialog(3), onPrepareDialog reads it to choose a loader, and showTrackInfo, the
     * progress-dialog cancel and onDestroy clear it. It is saved as a parcelable so a recreated
     * screen knows a load was in flight.
     */
    AudioItem pendingInfoItem;
    /**
     * The loader started by onPrepareDialog. Keeping the reference lets the progress dialog's
     * cancel listener and onDestroy call cancel(true) on it.
     */
    MetadataTask infoLoadTask;
    /**
     * isNewUrl compares stream URLs against this value, and it is saved and restored under the key
     * "LastBad7Html". Being volatile, a write made on one thread is seen by reads on others.
     */
    volatile String lastFailedUrl;
    /**
     * True from the moment showTrackInfo shows dialog 2 until the user presses OK or cancels it.
     * onPrepareDialog fills the info view only while this is true, and onSaveInstanceState saves
     * the scroll offset only then.
     */
    boolean showingTrackInfo;

    // true if we expect that this playlist may differ from the corresponding
    // static resource
    private boolean playlistExpandable;

    // true if we should start playback when the playlist has been loaded/updated
    private boolean autoPlayPending;

    // true if we are retaining this instance for a configuration change
    private boolean retainingInstance;

    // and layout manager so we can save/restore list positions
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaylistState to find the first fully visible row, and by refreshAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // the 'refresh' menu item
    private MenuItem refreshMenuItem;

    // true if the 'refresh' progress bar is wanted but is not visible
    private boolean progressWanted;

    // true if we detect from the playlist that a refresh will be needed
    private boolean refreshNeeded;

    // the playlist we're currently working with
    private Playlist playlist;

    // cleared when the cache service disconnects
    private AudioCacheController cacheController;

    // and the UI items that are important to this activity
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById and then cached. onStop and playTrackAt
     * null some of them so that the next use finds them again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // an accent color for links, buttons, etc, set by the activity in onCreate()
    int accentColor = -1;

    // the type of ringtone that was requested, if the user was required to
    // grant permission to write settings
    private int pendingRingtoneType = -1;
    /**
     * Paired with pendingRingtoneType, where -1 means nothing is pending. Both fields are set
     * together when a ringtone flow starts and reset together on every outcome: grant, denial,
     * dialog cancel or a settings screen that still refuses.
     */
    private int pendingTrackIndex = -1;

    /**
     * onStart overwrites this from PodcastPreferences.getPlayerType before binding the service.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // used for managing a toast we might need to display
    private Toast toast = null;

    // the colors to use for the controls and the indicators
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start equal. applyThemeColors replaces them from the toolbar theme, and the
     * indicators and buttons are tinted with them.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // handle interaction with AudioService
    private boolean serviceBound = false;
    /**
     * True between a bindService call and either the connection arriving or onStop. onStart checks
     * it together with serviceBound so that it does not bind a second time while a bind is still
     * pending.
     */
    private boolean serviceStarting = false;

    // the toolbar color applied to the music controls
    private int toolbarColor;

    // the now-playing text currently displayed
    private String statusText;

    // which context menu actions are offered
    private boolean allowRingtone = true;
    /**
     * The four allow flags are all true here. Each one gates both the context-menu entry in
     * onCreateItemContextMenu and the matching action in onContextItemSelected.
     */
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;

    // whether the share action is shown in the app bar
    private boolean showShareItem = true;

    // true if the time blink indicator is showing, see below
    private boolean timeBlinkOn = false;

    // used to post UI updates
    private final Handler handler = new Handler();

    // the display rotation when this activity was created
    private int lastRotation = -1;

    /**
     * The index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * onServiceConnected or refreshAdapter, whichever finds both service and playlist ready, and
     * is reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;

	
    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title string, reported as the analytics title for this activity.
        return getString(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.Audio453979_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed category name; getEventName builds its own string from the same literal.
        return "Audio";
    }

    /**
     * Lower-cases the prefix and appends a suffix, so it yields "audio_event". Callers in this
     * class invoke it without using the returned value.
     */
    private static String getEventName() {
        final String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type constant to its user-facing label, which setRingtone inserts
     * into its error toasts. Any other value throws IllegalArgumentException, so only the three
     * RingtoneManager constants may be passed.
     */
    private String getRingtoneTypeName(final int type) {
        final int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resource);
    }

    /**
     * Second step of the ringtone flow, after write-settings access is known to be granted. It
     * stores the request, then either asks for storage permission or assigns the sound at once.
     * The type here is the context-menu group id (1 ringtone, 2 notification, 3 alarm), and it
     * doubles as the permission request code that onRequestPermissionsResult switches on.
     */
    private void requestRingtonePermission(final int type, final int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;

        // check if we have permission to write to storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // show the optional rationale if necessary
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            } else {
                // The rationale branch explains the request first; only the OK button goes on to
                // ask for the permission, using the stored type as the request code.
                showConfirmDialog(getString(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this one listener to both buttons, so
                                // the button id in which is what separates accept from decline.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission asynchronously
                                        ActivityCompat.requestPermissions(Audio453979.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // Declining leaves nothing pending, so a later permission
                                    // callback cannot assign a sound for this track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // just reset our state, nothing more to do
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or an outside tap cancels without a button press; it resets the
                            // same state as declining.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // just reset our state
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
        }
        // we do have permission to write to storage, continue on
        else {
            // add the ringtone or notification sound immediately
            switch (pendingRingtoneType) {
                // Permission is already held, so the group id is translated to its RingtoneManager
                // constant and the sound is assigned straight away. For example, group 3 becomes
                // TYPE_ALARM.
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset these regardless
            pendingRingtoneType = -1;
            // Clearing here means a later onActivityResult or permission callback finds nothing
            // pending and does not assign the sound a second time.
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the ringtone flow when the system refuses settings writes. It remembers the
     * request and, on OK, opens the system screen for this app's write-settings access.
     * onActivityResult picks up request code 50, checks canWriteSettings again and, if it is now
     * allowed, continues into requestRingtonePermission with the stored type and index.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // start the settings activity to allow the user to change the
                                // system setting that will allow us to assign ringtones, etc.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package data URI points the settings screen at this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.garvalix.mp3.offline.sheikh.saud.shuraim"));
                                // 50 is the request code that onActivityResult matches to resume
                                // the pending ringtone request.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // just reset our state
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // just reset our state
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Builds a message dialog whose OK and Cancel buttons share one click listener. The separate
     * cancel listener handles dismissal by back or an outside tap, which fires no button.
     */
    private void showConfirmDialog( final String message,
                                    final DialogInterface.OnClickListener listener,
                                    final DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Reuses one Toast instance and only replaces its text before showing it again. Null or empty
     * messages are ignored, which is how the mode setters skip the toast when called with a null
     * message.
     */
    private void showToast( final String message ) {
        if( message != null && message.length() > 0 ) {
            if( this.toast == null ) {
                this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            // Guards against makeText having returned nothing on the first call.
            if( this.toast != null ) {
                this.toast.setText( message );
                this.toast.show();
            }
        }
    }

    //-----------------------------------------------------------------------------
    //
    // onCreateOptionsMenu()
    //
    // Add entries to the app bar.
    //
    //-----------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // The share item is forced into the app bar with its icon when showShareItem is set, and
        // removed otherwise. The refresh item is kept only when refreshNeeded is true. If progress
        // was requested before this menu existed, the refresh item is expanded now.
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.menu.audio_list_options_menu, menu );

        if( this.showShareItem == true ) {
            final MenuItem item = menu.findItem( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.share );
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.share );
        }

        // if 'refreshNeeded' is false, remove the refresh item completely
        if( this.refreshNeeded == true ) {
            // get a reference to the refresh item, since we probably need it
            this.refreshMenuItem = menu.findItem( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.refresh );

            // progressWanted is set by showRefreshItem when the menu item did not exist yet; now
            // that it does, showRefreshItem expands it and clears the flag.
            if( this.progressWanted == true ) {
                this.showRefreshItem();
            }
        }
        else {
            // Nulling the reference stops showRefreshItem and hideRefreshItem from acting on an
            // item that has just been removed.
            this.refreshMenuItem = null;
            menu.removeItem( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the "REPEAT_MODE" preference that getRepeatMode reads back. The preference is what lets
     * the choice outlive this screen and be applied to the next loaded playlist. The toast appears
     * only for a non-empty message, which the menu handlers leave null.
     */
    private void setRepeatMode( final Playlist.RepeatMode mode, final String message ) {
        if( this.audioService != null ) {
            this.audioService.setRepeatMode( mode );
        }

        if( this.playlist != null ) {
            this.playlist.repeatMode = mode;
        }

        // update the repeat mode indicator
        this.updateRepeatIndicator( mode );

        final SharedPreferences prefs = getModePreferences();

        if( prefs != null ) {
            final SharedPreferences.Editor edit = prefs.edit();
            if( edit != null ) {
                // save the state of the repeat mode
                edit.putString( "REPEAT_MODE", mode.name() );

                // commit writes synchronously, so an immediate getRepeatMode call already sees the
                // new value.
                edit.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            this.showToast( message );
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, and reorders them
     * when switching to SHUFFLE. It then updates the indicator and stores the mode under
     * "PLAYLIST_MODE". Switching back to SEQUENTIAL only changes the mode field; no reorder is
     * done here.
     */
    private void setShuffleMode( final Playlist.ShuffleMode mode, final String message )
    {
        if( this.playlist != null ) {
            this.playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                this.playlist.shuffle();
                // The local list was reordered in place, so the adapter is told to redraw every
                // row. This needs recyclerView, which onCreate sets.
                this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        final Playlist currentPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if( currentPlaylist != null ) {
            currentPlaylist.shuffleMode = mode;

            // only shuffle the service's playlist if it hasn't already been shuffled along with ours
            boolean shuffle = false;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // When the service holds the very same Playlist object as this screen, it was
                // already shuffled above. Shuffling it again would reorder it twice, so it is
                // skipped in that case.
                shuffle = this.playlist == null || !currentPlaylist.isSameInstance( this.playlist );
            }

            if( shuffle == true ) {
                currentPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator( mode );

        final SharedPreferences prefs = getModePreferences();

        if( prefs != null ) {
            final SharedPreferences.Editor edit = prefs.edit();
            if( edit != null ) {
                // save the state of the shuffle mode
                edit.putString( "PLAYLIST_MODE", mode.name() );

                // Stored synchronously, so getShuffleMode and onPrepareOptionsMenu read the new
                // mode at once.
                edit.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            this.showToast( message );
        }
    }

    //-----------------------------------------------------------------------------
    //
    // onOptionsItemSelected()
    //
    // Returns true if the event (i.e. menu item selected) is consumed here,
    // otherwise calls the base class's version. This is called when an item in the
    // Options Menu is selected.
    //
    //-----------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share, repeat, go-to-current, stop and refresh branches set this flag; any item
        // left unhandled is passed to the base class below.
        boolean isEventHandled = false;

        switch(item.getItemId()) {

			// The share text is chosen in order: the service's current title plus its web URL if a
			// track is loaded, otherwise the label of the local current item, and finally a
			// "listening to" line built from the station name.
			case com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.share:
                // get the text description text of the current track
                String message = "";
                if( this.audioService != null && this.audioService.hasTrack() == true ) {
                    final String title = this.audioService.getTrackTitle();
                    // A title equal to the no_track placeholder is skipped, so the placeholder
                    // text is not shared as if it were a track.
                    if( title != null && title.length() > 0 && title.equals( this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.no_track ) ) == false ) {
                        message = this.getString(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.listening_to, title);
                    }

                    // try to get the current playing item to get the url too
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    // A web URL is appended after a space. For example, a title T and a web URL U
                    // give the listening_to text for T followed by " U".
                    if( currentItem != null && currentItem.hasWebUri() == true ) {
                        if( message.length() > 0 ) {
                            message += ' ';
                        }
                        message += currentItem.uri;
                    }
                }
                else if( this.playlist != null && this.playlist.getCurrentIndex() != -1 ) {
                    message = this.buildTrackLabel( this.playlist.getCurrentItem() );
                }

                // Empty only if neither source produced text, for example when the service has a
                // track whose title is the placeholder and whose URI is not a web address.
                if( message.length() == 0 ) {
                    message = this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.listening_to, ThemeHelper.getStationName( this, this.accentColor ) );
                }

				final Intent sharingIntent = new Intent( Intent.ACTION_SEND );
				sharingIntent.setType( "text/plain" );
				sharingIntent.putExtra( Intent.EXTRA_TEXT, message );

				this.startActivity( sharingIntent );
				isEventHandled = true;
				break;

			// The two shuffle cases leave isEventHandled false, so the item is also passed to the
			// base class afterwards.
			case com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.shuffle_mode_off:
				this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			case com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.shuffle_mode_on:
				this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			// Each repeat choice needs a loaded playlist; without one the event is left unhandled
			// and goes to the base class.
			case com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.repeat_mode_off:
			    if( this.playlist != null ) {
                    this.setRepeatMode( Playlist.RepeatMode.OFF, null );
                    isEventHandled = true;
                }
				break;

			case com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.repeat_mode_single:
                if( this.playlist != null ) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isEventHandled = true;
                }
				break;

			case com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.repeat_mode_all:
                if( this.playlist != null ) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isEventHandled = true;
                }
				break;

			case com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.goto_current_track:
				// The go-to-current-track item only shows a toast here.
				Toast.makeText(
					this,
					com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
				isEventHandled = true;
				break;

            case com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.stop:
                if( this.audioService != null ) {
                    // The stop action is delivered as an explicit start-service intent aimed at
                    // the service's own class.
                    final Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                }
                isEventHandled = true;
                break;

            case com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.refresh:
                // The list position is saved before expanding, because the expansion replaces the
                // adapter's playlist and refreshAdapter scrolls back to the saved index.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                isEventHandled = true;
                break;

		}

		// Falls back to the base class for items not consumed above, returning its answer.
		if( isEventHandled == false ) {

			// If we did not handle the event, pass it to the parent.
			if( super.onOptionsItemSelected( item ) == true ) {
				isEventHandled = true;
			}
		}

		return isEventHandled;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the state of the options before the menu is displayed
        MenuItem item = menu.findItem(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.shuffle_mode);
        if( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if( subMenu != null )
            {
                // The check marks come from the stored preferences, not from the playlist object,
                // so they match what the indicators show.
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                final int subId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.shuffle_mode_off : com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.shuffle_mode_on;

                MenuItem subItem = subMenu.findItem( subId );
                if( subItem != null ) {
                    subItem.setChecked( true );
                }
            }
        }

        item = menu.findItem( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.repeat_mode );
        if( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if( subMenu != null ) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // OFF, and any value not listed below, checks the off entry.
                int subId = com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.repeat_mode_off;
                switch( repeatMode ) {
                    case ONE_TRACK:
                        subId = com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subId = com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.repeat_mode_all;
                        break;
                }

                // setChecked on one entry of a checkable submenu group is what marks the current
                // choice.
                final MenuItem subItem = subMenu.findItem( subId );
                if( subItem != null ) {
                    subItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL resets the icon and uses the inactive color, while
     * SHUFFLE keeps the current icon and uses the active color. A null view, for example before
     * the controls are inflated, does nothing.
     */
    private void updateShuffleIndicator( final Playlist.ShuffleMode shuffleMode ) {
        final ImageButton indicator = (ImageButton) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.indicator_shuffle );
        if( indicator != null ) {
            int color = this.inactiveColor;
            switch( shuffleMode ) {

                case SEQUENTIAL:
                    indicator.setImageDrawable( this.getResources().getDrawable( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.drawable.ic_shuffle_black_24dp ) );
                    break;

                case SHUFFLE:
                    color = this.activeColor;
                    break;

                // Reached only by an enum value not listed above; it sets the icon and inactive
                // tint and returns early.
                default:
                    indicator.setImageDrawable( this.getResources().getDrawable( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.drawable.ic_shuffle_black_24dp ) );
                    indicator.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;


            }

            indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF shows the plain icon in the inactive color, ONE_TRACK
     * the single-track icon and ALL_TRACKS the plain icon, both in the active color. The final
     * setColorFilter at the end is the filter that remains on the view.
     */
    private void updateRepeatIndicator( final Playlist.RepeatMode repeatMode ) {
        final ImageView indicator = (ImageView) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.indicator_repeat );
        if( indicator != null ) {
            int color = this.inactiveColor;
            switch( repeatMode ) {

                case OFF:
                    indicator.setImageDrawable( this.getResources().getDrawable( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.drawable.ic_repeat_black_24dp ) );
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable( this.getResources().getDrawable( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.drawable.ic_repeat_one_black_24dp ) );
                    color = this.activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable( this.getResources().getDrawable( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( ThemeUtils.resolveColor( this, com.garvalix.mp3.offline.sheikh.saud.shuraim.R.attr.colorPrimary ) );
                    color = this.activeColor;
                    break;

                default:
                    indicator.setImageDrawable( this.getResources().getDrawable( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Obtained from the local binder in onServiceConnected and cleared in onDestroy. Nearly every
     * method null-checks it, because it is unset until the first connection arrives.
     */
    private AudioService audioService;

	/**
	 * Handles the binding made in onStart and playTrackAt. On connection it syncs the UI,
	 * reconciles the service's playlist with this screen's, and consumes any pending auto-play
	 * request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
        		final ComponentName svcName,
				final IBinder svcBinder ) {

        	// The binder carries a reference to the service; the activity talks to the service
        	// object directly through it.
        	audioService = (AudioService) ((LocalBinder) svcBinder ).serviceReference.get();
            serviceBound = true;

            // update the UI
            refreshPlaybackUi();

            // A service paused on this playlist sends no new state broadcast on binding, so the
            // blinking time is started here.
            if( audioService != null && isPlayingCurrentPlaylist() == true ) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // fix up the current playlist so that indexes, etc are correct for the service
            if( playlist != null && audioService != null ) {
                // Reconciliation: an empty service receives this screen's playlist, while a
                // service already holding a matching playlist keeps its own instance, which this
                // screen then adopts. A service playing some other playlist is left untouched.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }
                else if( playlist.matches( servicePlaylist ) == true ) {
                    // Sharing one instance lets index changes made by the service show in the
                    // list, and it is what the isSameInstance check in setShuffleMode relies on.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );

                    // show the service's copy of the playlist
                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.setPlaylist( servicePlaylist );
                    }
                }

                // A requested track takes priority over plain auto-play. Both are reset, so a
                // later refreshAdapter cannot start playback a second time.
                if( autoPlayTrack >= 0 ) {
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                // play immediately if requested
                else if( autoPlayPending == true ) {
                    // Plain auto-play starts at the first row.
                    playTrackAt( 0 );
                    autoPlayPending = false;
                }
            }

            // update the playlist mode indicators
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(final ComponentName svcName) {
            // Only the flag is cleared, so the next playTrackAt or onStart binds again.
            serviceBound = false;
        }
    };

    /**
     * Receives the audio cache service. Its presence switches the download, cancel, rewind and
     * delete actions from intents to direct calls.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
        		final ComponentName svcName,
				final IBinder svcBinder) {

        	final AudioCacheService theService = 
        			(AudioCacheService) ((LocalBinder) svcBinder).serviceReference.get();
        	
        	audioCacheService = theService;
			cacheServiceBound = true;

			// The cache file is selected first, then mergeAndDelete is called with the per-screen
			// cache file name. The order decides which file is active when the merge runs.
			theService.switchCache( "audio_cache.dat" );

			theService.mergeAndDelete( "Audio453979_cache.dat" );
        }

        @Override
        public void onServiceDisconnected(final ComponentName svcName) {
            // cacheController is also dropped here, so nothing keeps using a controller from the
            // lost connection.
            cacheServiceBound = false;
            cacheController = null;
        }
    };

	// blinks the current time display while paused
    private BlinkController blinker = new BlinkController( new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current time and then flips timeBlinkOn, so successive
            // ticks alternate: visible, hidden, visible, and so on.
            if( currentTimeView != null ) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE );
                timeBlinkOn = !timeBlinkOn;
            }
        }
    } );

    /**
     * Stops the blinker and then forces the time visible; without the second step, a stop that
     * landed on a hidden tick would leave the time blank.
     */
    private void resetTimeBlink() {
        if( this.blinker != null && this.currentTimeView != null ) {
            this.blinker.stop();
            this.currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * A private preferences file with a fixed name holding "REPEAT_MODE" and "PLAYLIST_MODE". It
     * is separate from the per-activity getPreferences store used for list position and player
     * state.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences( "com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf returns a value or throws on an
     * unknown name, so the fallback chain below runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getModePreferences();
        if( prefs != null ) {
            repeatMode = Playlist.RepeatMode.valueOf( prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }

        if( repeatMode == null ) {
            if( this.playlist != null ) {
                repeatMode = this.playlist.repeatMode;
            }
            else if( this.audioService != null ) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The same lookup for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL, with
     * the same fallback chain.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getModePreferences();

        if( prefs != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }

        if( shuffleMode == null ) {
            if( this.playlist != null ) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if( this.audioService != null ) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    //-----------------------------------------------------------------------------
    //
    // onPrepareDialog( int, Dialog )
    //
    // Perform any final setup before the dialog is displayed.
    //
    //-----------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs every time a managed dialog is shown, after onCreateDialog has built it once. Id 2
        // copies the stored trackInfo strings into the info view; id 3 starts loading metadata for
        // pendingInfoItem.
        super.onPrepareDialog(id, dialog);

        switch( id ) {
            case 2: { // track info
                // The view exists only after onCreateDialog(2) has inflated it, and the fields are
                // copied only while the dialog is meant to be showing.
                if( this.showingTrackInfo != false && this.trackInfoView != null ) {
                    // find and set the Title text
                    TextView titleText = (TextView) this.trackInfoView.findViewById(
                        com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.title_text);
                    if( titleText != null) {
                        // An empty or null title falls back to the "no title" string, so the title
                        // row is never left blank.
                        final String text = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle : this.getString(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.track_has_no_title );
                        titleText.setText(text);
                    }

                    // find the Artist heading/header item, line item and string
                    View artistHeading = this.trackInfoView.findViewById(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.artist_line );
                    TextView artistText = (TextView) this.trackInfoView.findViewById(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.artist_text );
                    // Each section shows its heading, divider and text only when the value is
                    // non-empty, and otherwise hides all three with GONE. No empty labelled block
                    // remains, and a value from an earlier track does not linger. The album, year,
                    // trackInfoShoutcast and description sections below follow the same pattern.
                    if( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 ) {
                        if( artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if( artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if( artistText != null ) {
                            artistText.setText( this.trackInfoArtist );
                            artistText.setVisibility(View.VISIBLE );
                        }
                    }
                    else {
                        if( artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if( artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if( artistText != null ) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // find the Album heading/header item, line item and string
                    View albumHeading = this.trackInfoView.findViewById(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.album_text );
                    if( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 ) {
                        if( albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if( albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if( albumText != null ) {
                            albumText.setText( this.trackInfoAlbum );
                            albumText.setVisibility(View.VISIBLE );
                        }
                    }
                    else {
                        if( albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if( albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if( albumText != null ) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // find the Year heading/header item, line item and string
                    View yearHeading = this.trackInfoView.findViewById(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.year_text );
                    if( this.trackInfoYear != null && this.trackInfoYear.length() > 0 ) {
                        if( yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if( yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if( yearText != null ) {
                            yearText.setText( this.trackInfoYear );
                            yearText.setVisibility(View.VISIBLE );
                        }
                    }
                    else {
                        if( yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if( yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if( yearText != null ) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // find the Shoutcast heading/header item, line item and string
                    View shoutcastHeading = this.trackInfoView.findViewById(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.shoutcast_text );
                    // trackInfoShoutcast holds the multi-line status text that showTrackInfo
                    // builds from stream metadata, and is empty for other items.
                    if( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 ) {
                        if( shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if( shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if( shoutcastText != null ) {
                            shoutcastText.setText( this.trackInfoShoutcast );
                            shoutcastText.setVisibility(View.VISIBLE );
                        }
                    }
                    else {
                        if( shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if( shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if( shoutcastText != null ) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // find the Description heading/header item, line item and string
                    View descriptionHeading = this.trackInfoView.findViewById(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.description_text );
                    if( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 ) {
                        if( descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if( descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if( descriptionText != null ) {
                            descriptionText.setText( this.trackInfoDescription );
                            descriptionText.setVisibility(View.VISIBLE );

                            // restore the scroll position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.scrollview);
                            if (scrollView != null) {
                                // scrollTo is posted so that it runs after the dialog's layout
                                // pass, when the content height is known. It restores the offset
                                // saved by onSaveInstanceState, but only when a description is
                                // present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if( descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if( descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if( descriptionText != null ) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the loader that fits the item. Live streams are loaded from the URL, or shown
            // with empty info when isNewUrl() is false. Assets are read through an
            // AssetFileDescriptor, and other files from the stream. showTrackInfo() later removes
            // this dialog. With no pending item, an error toast is posted instead.
            case 3: { // getting track info
                // With no pending item, for example after that field was cleared, an error
                // runnable is posted instead of starting a loader.
                if( this.pendingInfoItem != null ) {
                    final AudioItem item = this.pendingInfoItem;

                    if( item.source.isLiveStream() == true ) {
                        // skip the request if we already know this url gives us nothing new
                        if( this.isNewUrl( item.uri )) {
                            this.pendingInfoItem = item;
                            // The listener is given this activity and the item, and the loader
                            // runs in the background with the stream URL as its argument.
                            final TrackInfoLoader task = new TrackInfoLoader(new Audio453979StreamInfoListener(this, item));

                            this.infoLoadTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            // create dummy track info and display it
                            this.showTrackInfo( item, TrackInfo.empty() );
                        }
                    }
                    // the file is bundled with the app, so it can be loaded directly
                    else {
                        this.pendingInfoItem = item;
                        final TrackTagsListener callback = new Audio453979TagsListener(this, item);

                        // Bundled assets are opened as file descriptors; anything that is not an
                        // asset is read from its URI instead.
                        if( item.isAsset() == true ) {
                            final TrackInfoFileLoader task = new TrackInfoFileLoader( callback );

                            this.infoLoadTask = task;
                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder: folder "audio"
                                // and url "t1.mp3" open "audio/t1.mp3". A null or empty folder
                                // uses the url alone, as does a playlist not yet loaded again
                                // after the screen is recreated.
                                final String folderName = this.playlist != null ? this.playlist.folder : null;
                                if( folderName != null && "".equals(folderName) == false ) {
                                    filename = folderName + '/' + item.uri;
                                }

                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed in the package; the catch below handles both
                                // the same way.
                                final AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                task.execute(afd);
                            }
                            catch (final IOException e) {
                                // On failure the load state is cleared, so the progress dialog's
                                // cancel does nothing, and a runnable that shows the item's info
                                // is posted instead.
                                e.printStackTrace();

                                // oops
                                this.infoLoadTask = null;
                                this.pendingInfoItem = null;

                                if( this.handler != null ) {
                                    this.handler.post( new Audio453979ShowItemInfo(this, item) );
                                }
                            }
                        }
                        // otherwise read the metadata from the stream
                        else {
                            // Non-asset files and remote files have their tags read from the URI
                            // by a stream loader.
                            final TrackInfoStreamLoader task = new TrackInfoStreamLoader( callback );

                            this.infoLoadTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {

                    // oops
                    if( this.handler != null ) {
                        // The runnable is posted rather than run inline, so it does not act while
                        // the dialog is still being prepared.
                        this.handler.post( new Audio453979ShowTrackInfoError(this) );
                    }

                }
                break;
            }
        }
    }

    //-----------------------------------------------------------------------------
    //
    // onResume()
    //
    //-----------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    //-----------------------------------------------------------------------------
    //
    // onPause()
    //
    //-----------------------------------------------------------------------------
    @Override
    protected void onPause() {
        // Saving on every pause means the list position and current track survive both rotation
        // and the app being closed.
        super.onPause();

        // save the current scroll position, the current track and its state
        this.savePlaylistState();

        // onRetainCustomNonConfigurationInstance sets this back to true later, during a
        // configuration change, so it is true only while a retained instance is being handed over.
        this.retainingInstance = false;
    }

    /**
     * Stores the first fully visible row under "listIndex", along with the playlist's player state
     * name and current index. For example, with rows 7 to 12 fully visible it saves 7; when no row
     * is fully visible the call gives -1 and 0 is stored. refreshAdapter reads "listIndex" back.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if( this.layoutManager != null ) {
            final int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            final SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );
            if( prefs != null ) {
                final SharedPreferences.Editor edit = prefs.edit();
                if( edit != null ) {
                    edit.putInt( "listIndex", listIndex != -1 ? listIndex : 0 );

                    if( this.playlist != null ) {

                        edit.putString(
                            "playerState", this.playlist.playerState.name() );

                        edit.putInt(
                            "currentTrack", this.playlist.getCurrentIndex() );
                    }

                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    edit.commit();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------
    //
    // onRestoreInstanceState()
    //
    //-----------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retention so that code running during this configuration change can tell it
        // apart from a real finish.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //-----------------------------------------------------------------------------
    //
    // onSaveInstanceState()
    //
    //-----------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState( final Bundle outState ) {
        // The keys written here are the ones onCreate reads back when savedInstanceState is not
        // null.
        super.onSaveInstanceState( outState );

        if( this.pendingInfoItem != null ) {
        	// A non-null pending item tells onCreate that a metadata load was in flight, which
        	// changes the maximum age it passes to loadPlaylist.
        	outState.putParcelable( "GettingTrackInfo", this.pendingInfoItem );
        }

        // The last failed URL is carried across recreation so isNewUrl keeps refusing it.
        outState.putString( "LastBad7Html", this.lastFailedUrl );

        // true only while the track info dialog is showing
        outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );

        // save the scroll position
        if( this.showingTrackInfo == true && this.trackInfoView != null ) {
            // The offset can only be read from the live view while the dialog is up; otherwise the
            // previously stored trackInfoScrollY is kept.
            final View scrollView = this.trackInfoView.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.scrollview );
            if( scrollView != null ) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
            }
        }

        // save the track (meta)data
        outState.putString( "TrackInfoTitle", this.trackInfoTitle );
        outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
        outState.putString( "TrackInfoArtist", this.trackInfoArtist );
        outState.putString( "TrackInfoYear", this.trackInfoYear );
        outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", this.trackInfoDescription );

        // tell onCreate() to show the progress on the refresh item if it was wanted
        outState.putBoolean( "StartProgressWhenActionReady", this.progressWanted );

        // tell onCreate() to add a refresh item to the menu if necessary
        outState.putBoolean( "NeedRefreshAction", this.refreshNeeded );

        // flag that this playlist might need updating
        outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );

        // export the now-playing (text) we're currently displaying
        outState.putString( "StatusText", this.statusText );

    }

    /**
     * Request code 50 comes from the write-settings screen. The result code is not consulted;
     * access is queried again, and only if it is granted and a request is pending does the flow
     * continue to the storage permission step.
     */
    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        // returning from the system settings screen
        if( requestCode == 50 ) {
            if( this.canWriteSettings() ) {
                if( this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1 ) {
                    this.requestRingtonePermission( this.pendingRingtoneType, this.pendingTrackIndex );
                }
            }
            else {
                // Still refused, so the pending request is dropped.
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
        // The request code is the ringtone group id stored by requestRingtonePermission. A denial,
        // or an empty grantResults array from an interrupted request, assigns nothing.
        switch( requestCode ) {
            case 1:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    this.setRingtone( this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case 2:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    this.setRingtone( this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case 3:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    this.setRingtone( this.pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                // Codes other than 1 to 3 belong to the base class and are passed on to it.
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Reset after every code, including the default one, so a stale request cannot be applied
        // by a later callback.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onClick(final View view ) {

        if( view != null ) {
            // The play, pause, stop, previous, next and the two indicator buttons all set this
            // activity as their click listener in onCreate, and are told apart here by view id.
            final int itemId = view.getId();
            if (itemId == com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.play) {
                if (this.audioService != null) {
                    // Play hands this screen's playlist to the service first, so the index sent
                    // below refers to this list.
                    this.audioService.setPlaylist( playlist );
                    this.audioService.startIndex = 0;

                    final Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
                    int trackIndex = 0;

                    // get the appropriate track (index) from the current playlist
                    if (this.playlist != null) {
                        // Falls back to index 0 when there is no playlist.
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0 );

                    this.startService( intent );

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (itemId == com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                }
            } else if (itemId == com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                }
            } else if (itemId == com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.prev) {

                // just arrange to go to the previous track
                if( this.isPlayingCurrentPlaylist() == true ) {
                    final Intent intent = new Intent( this.audioService.getPreviousAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                }

                // or just move the selection if the service plays a different playlist
                else if( this.playlist != null ) {
                    this.playlist.previous();

                    // since we're not playing that (other) playlist we have to refresh
                    // the adapter instead
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else if (itemId == com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.next) {

                // just arrange to go to the next track
                if( this.isPlayingCurrentPlaylist() == true ) {
                    final Intent intent = new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                }

                // or just move the selection if the service plays a different playlist
                else if( this.playlist != null  ) {
                    this.playlist.advance( Playlist.AdvanceReason.MANUAL );

                    // since we're not playing that (other) playlist we have to refresh
                    // the adapter instead
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else if ( itemId == com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.indicator_shuffle // tapping the shuffle indicator turns shuffle off/on respectively
                    ) {
                // The shuffle indicator toggles between the two modes, and the toast reports the
                // new state.
                if( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.audio_shuffle_is_on ) );
                }
                else {
                    this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.audio_shuffle_is_off ) );
                }
            } else if ( itemId == com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.indicator_repeat // tapping the repeat indicator cycles through the repeat modes
                    ) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For
                // example, two taps starting from OFF leave ALL_TRACKS.
                final Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.repeat_is_off));
                        break;
                }
            }
        }
	}

    //============================================================================
    //
    // AudioService Receiver
    //
    //============================================================================
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the five service broadcast actions and unregistered in onStop.
         * It updates the seek bar, times, title and buttons from the service's reports.
         */
        @Override
        public void onReceive( final Context context, final Intent intent ) {

            // change the state of the UI according to the state of the audio stream
            String action = intent.getAction();

            // ignore broadcasts not intended for the current playlist
            if( isPlayingCurrentPlaylist() == false ) {
                // Every action is dropped while the service plays another playlist, or while this
                // screen has no playlist, so that playback does not drive these controls.
                return;
            }

            if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.STATE_CHANGED".equals(action) ) {
                final String stateName = intent.getStringExtra(
                    "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.STATE");
                intent.getIntExtra(
                    "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0 );

                // valueOf throws on a null or unknown state name, so the service must always
                // include a valid state extra.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                // adjust the UI according to state
                switch( state ) {
                    // A track is being prepared: the title is refreshed, the pause button shown
                    // and the position reset to zero.
                    case Preparing:
                        if( audioService != null ) {
                            setTrackTitle( audioService.getTrackTitle() );
                        }
                        updatePlayPauseButtons( true );
                        resetTimeBlink();
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText( "0:00" );
                        break;

                    // refreshPlaybackUi also restarts the periodic position updates while playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        resetTimeBlink();
                        break;

                    case Paused:
                        // 1. set play/pause button
                        updatePlayPauseButtons( false );

                        // 2. start blinking the current time
                        if( blinker != null ) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar reference is nulled in onStop, so it may need looking up
                        // again here.
                        if( seekBar == null ) {
                            seekBar = (SeekBar) findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.seekbar );
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        resetTimeBlink();

                        // only clear the text if it isn't the 'no track' text
                        if( statusText != null ) {
                            if( statusText.equals( getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.no_track ) ) == false ) {
                                setTrackTitle( "" );
                            }
                        }
                        break;
                }

                // Row states depend on the player state, so every state change redraws the list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {

                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the service is stopped is blanked unless the placeholder is currently showing.
                // For example, a stopped player reporting "Song" over a title of "Old" leaves an
                // empty title.
                String text = intent.getStringExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.NOW_PLAYING_TEXT" );
                if( text == null || text.length() == 0 ) {
                    text = getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.no_track );
                }

                // if the service is stopped, clear the text unless it shows 'no track'
                else if( audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped ) {
                    if( statusText != null ) {
                        if( statusText.equals( getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.no_track ) ) == false ) {
                            text = "";
                        }
                    }
                }

                setTrackTitle( text );
            }
            else if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.POSITION_CHANGED".equals(action) ) {
                if( seekBar != null ) {
                    // The reported position drives the bar and the current time label together.
                    final int position = intent.getIntExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormat.format( position  ) );
                }
            }
            else if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.TRACK_CHANGED".equals(action) ) {
            }
            else if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.ERROR".equals(action) ) {
                // Error messages replace the track title; a null message leaves the title as it
                // is.
                final String text = intent.getStringExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.ERROR_MESSAGE" );
                if( text != null ) {
                    setTrackTitle( text );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
		}
    }

    //============================================================================
    //
    // onItemSelected()
    //
    // Called when the user clicks an item in the list.
    //
    //============================================================================
    @Override
    public void onItemSelected(final int position ) {

        // do nothing if an invalid item has been clicked
        if( position < 0 ) {
            return;
        }

        // Negative positions were rejected above; playTrackAt does the rest.
        this.playTrackAt(position);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Sets the local current index, then, if the adapter yields an item and a service exists,
     * gives the service this playlist and sends a play intent carrying the position. If the
     * connection flag is down, it also binds again so that onServiceConnected resyncs the UI.
     */
    private void playTrackAt( final int position ) {

        if( this.playlist != null ) {
            this.playlist.setCurrentIndex( position );
        }

        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // A position the adapter cannot resolve plays nothing; only the local index has changed.
        final AudioItem item = adapter != null ? adapter.getItem( position ) : null;
        if( item != null ) {

            if( this.audioService != null ) {
                this.audioService.setPlaylist( this.playlist );
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay( false );
                final Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
                intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", position );
                this.startService( intent );

                // force the track title view to be looked up again
                this.trackTitleView = null;

                // When already bound the UI is refreshed now; otherwise the bind below triggers
                // the refresh once the service connects.
                if( this.serviceBound == true ) {
                    // update the UI
                    this.refreshPlaybackUi();
                }
                else {
                    // Marks the bind as pending so that onStart does not bind a second time.
                    this.serviceStarting = true;
                    this.bindService( intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE );
                }
            }
        }
    }

    /**
     * statusText records the last text even when the view is missing. The receivers and
     * refreshPlaybackUi compare it against the no_track placeholder.
     */
    private void setTrackTitle( final String title )
    {
        this.statusText = title;

        if( this.trackTitleView == null ) {
            this.trackTitleView = (TextView) findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.track_title );
        }

        if( this.trackTitleView != null ) {
            this.trackTitleView.setText( title );
        }
    }

    private void setCurrentTimeText( final String text ) {

        // Looked up only when no view is cached yet.
        if( this.currentTimeView == null ) {
            this.currentTimeView = (TextView) findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.time_current );
        }

        if( this.currentTimeView != null ) {
            this.currentTimeView.setText( text );
        }
    }

    private void setTotalTimeText( final String text ) {

        // Looked up only when no view is cached yet.
        if( this.totalTimeView == null ) {
            this.totalTimeView = (TextView) findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.time_total );
        }

        if( this.totalTimeView != null ) {
            this.totalTimeView.setText( text );
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
     * saved listIndex. A pending auto-play runs only while the service is stopped, or is paused
     * on a different playlist. In every case both auto-play fields are cleared, so the request is
     * used or dropped exactly once.
     */
    private void refreshAdapter()
    {
        // Nothing can be shown before onCreate has found the list view.
        if( this.recyclerView == null ) {
            return;
        }

        if( this.recyclerView.getAdapter() == null ) {
            // The adapter is created once; later playlists are swapped into it, so its listeners
            // and layout stay in place.
            this.recyclerView.setAdapter(
                new AudioListAdapter(
                    this, this, this, this.playlist, com.garvalix.mp3.offline.sheikh.saud.shuraim.R.layout.audio_list_row_audio453979 ) );
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist( this.playlist );
            }
        }

        // restore the saved list position
        final SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );
        if( prefs != null ) {
            // The row index stored by savePlaylistState, defaulting to the top.
            final int viewIndex = prefs.getInt( "listIndex", 0 );
            if( this.layoutManager != null ) {
                this.layoutManager.scrollToPosition( viewIndex );
            }
        }

        if( this.playlist != null && this.audioService != null ) {
            if( this.autoPlayTrack >= 0 ) {
                final boolean samePlaylist = this.playlist.matches( this.audioService.getPlaylist() );
                // Plays only if the service is idle: stopped, or paused on another playlist. For
                // example, a service paused on this same list, or playing anything, is left alone
                // and the request is dropped.
                if( this.audioService.isStopped() == true || (this.audioService.isPaused() && samePlaylist == false) ) {
                    this.playTrackAt( this.autoPlayTrack );
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if( this.autoPlayPending == true ) {
                final boolean samePlaylist = this.playlist.matches( this.audioService.getPlaylist() );
                if( this.audioService.isStopped() == true || (this.audioService.isPaused() && samePlaylist == false) ) {
                    this.playTrackAt( 0 );
                }
                this.autoPlayPending = false;
            }
        }
    }

    //============================================================================
    //
    // onContextItemSelected()
    //
    // The item id is the position of the track in the playlist and the group id
    // identifies the action.
    //
    //============================================================================
    @Override
    public boolean onContextItemSelected( final MenuItem item ) {

        // The menu item id is the row position and the group id is the action. An id of -1 means
        // the item was not added by onCreateItemContextMenu.
        final int contextMenuId = item.getItemId();

        // items without an id are not ours
        if( contextMenuId == -1 ) {
            return super.onContextItemSelected( item );
        }

        final int itemType = item.getGroupId();
        switch( itemType ) {

            // Ringtone, notification and alarm share one flow: settings access is checked first,
            // then storage permission, then the sound is assigned by setRingtone.
            case 1: // set ringtone
                if( this.allowRingtone == true ) {
                    // check if the device has been granted permission to change system settings
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, contextMenuId);
                    } else {
                        requestWriteSettingsPermission(1, contextMenuId);
                    }
                }
                break;

            case 2: // set notification sound
                if( this.allowNotification == true ) {
                    // check if the device has been granted permission to change system settings
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, contextMenuId);
                    } else {
                        requestWriteSettingsPermission(2, contextMenuId);
                    }
                }
                break;

            case 3: // set alarm sound
                if( this.allowAlarm == true ) {
                    // check if the device has been granted permission to change system settings
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, contextMenuId);
                    } else {
                        requestWriteSettingsPermission(3, contextMenuId);
                    }
                }
                break;

            case 4: // share
                // Shares the row's label, or a station line when the label comes out empty; a
                // missing playlist or row shows an error toast instead.
                if( this.allowShare == true ) {
                    Intent sharingIntent = null;
                    if( this.playlist != null ) {
                        final AudioItem track = this.playlist.getItem(contextMenuId);
                        if( track != null ) {
                            String message = this.buildTrackLabel(track);
                            if (message.length() == 0) {
                                message = this.getString(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.listening_to, ThemeHelper.getStationName(this, this.accentColor));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(
                                    this,
                                    com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    if (sharingIntent != null) {
                        this.startActivity( sharingIntent );
                    }
                }
                break;

            case 6: // track info
                if( this.playlist != null ) {
                    // pendingInfoItem tells onPrepareDialog which row to load, and showDialog(3)
                    // then shows the progress dialog that starts the load.
                    final AudioItem track = this.playlist.getItem( contextMenuId );
                    if( track != null ) {
                        track.source.isLiveStream();

                        // tell onPrepareDialog() which item to prepare for
                        this.pendingInfoItem = track;

                        this.showDialog( 3 );
                    }
                }
                break;

            case 11: // cache + play
                // Cache and play: the file is downloaded first, and a PendingIntent starts
                // AudioService on the row once the download finishes. Live streams and items that
                // are not cacheable are ignored.
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.getItem(contextMenuId);
                    if (track != null && track.isCacheable() == true) {

                        if( track.source.isLiveStream() == false ) {

                            // We have to cache this item first, and once it has been added
                            // to the cache, start the AudioService playing the item.
                            final int audioServiceRequestId = RequestIds.next();

                            final Playlist autoPlaylist = this.playlist;
                            final String trackTitle = track.title;

                            // the intent that starts playback when the download has finished
                            final Intent autoPlayLocalIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayLocalIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", contextMenuId);
                            autoPlayLocalIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);
                            if (autoPlaylist != null) {
                                // The playlist id and the manager's action prefix let the service
                                // pick the right playlist when the PendingIntent fires.
                                autoPlayLocalIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_ID", autoPlaylist.id);
                            }

                            autoPlayLocalIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_MANAGER_PREFIX", Audio453979_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && trackTitle.isEmpty() == false) {
                                autoPlayLocalIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TITLE", trackTitle);
                            }

                            // if the playlist needs to be reloaded by the service, it needs to be loaded from
                            // storage
                            final Intent loadIntent = Audio453979_PlaylistManager.createLoadIntent(this, "Audio453979_playlist.json");
                            // A nested PendingIntent that reloads the saved playlist file, so that
                            // the service can rebuild the playlist from storage if it no longer
                            // holds it.
                            autoPlayLocalIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));

                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, audioServiceRequestId, autoPlayLocalIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carrying the same URI and auto-play intent starts the
                                // cache service.
                                if (this.audioCacheService != null) {

                                    this.audioCacheService.download(track.uri, false, true, autoPlayIntent);
                                } else {
                                    // send a download request to the cache manager service
                                    final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(intent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12: // download
                // Plain download: only cacheable, non-live items are queued, through the bound
                // service or by intent.
                if( this.playlist != null ) {
                    final AudioItem track = this.playlist.getItem(contextMenuId);
                    if (track != null && track.isCacheable() == true) {

                        if( track.source.isLiveStream() == false ) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(track.uri);
                            } else {
                                // send a download request to the cache manager service
                                final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", track.uri);
                                intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if( this.playlist != null && this.audioCacheService != null ) {
                    final AudioItem track = this.playlist.getItem(contextMenuId);
                    if( track != null ) {
                        this.audioCacheService.cancelDownload( track.uri );
                    }
                }
                break;

            case 14: // play
            case 15: // play (stream)
                // The play and play-stream entries do the same thing here.
                this.playTrackAt( contextMenuId );

                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // pause if the player service is alive and playing
                if( this.audioService != null ) {

                    // only valid for the current playlist
                    if( this.playlist != null && this.playlist.matches( this.audioService.getPlaylist() ) == true && this.playlist.isCurrentIndex( contextMenuId ) == true ) {

                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay( false );

                        final Intent intent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
                        this.startService( intent );
                    }
                }
                break;

            case 17: // stop
                // stop if the player service is alive and either playing or paused
                if( this.audioService != null ) {

                    // only valid for the current playlist
                    if( this.playlist != null && this.playlist.matches( this.audioService.getPlaylist() ) == true && this.playlist.isCurrentIndex( contextMenuId ) == true ) {

                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay( false );

                        final Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                        this.startService( intent );
                    }
                }
                break;

            case 18: // rewind
                // rewind the track and reset the position saved in the cache
                if( this.audioService != null && this.playlist != null ) {
                    // Rewinds the playing row to zero and resets its saved cache position. For a
                    // row that is not playing, only the cache position is reset. The list redraws
                    // only if something changed.
                    boolean rewound = false;

                    // only valid for the current playlist
                    if( this.playlist.matches( this.audioService.getPlaylist() ) == true && this.playlist.isCurrentIndex( contextMenuId ) == true ) {

                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay( false );

                        this.audioService.seekTo(0);

                        // also save the position in the cache, if possible
                        if( this.audioCacheService != null ) {
                            final String url = this.playlist.uriAt( contextMenuId );
                            this.audioCacheService.setProgress( url, 0 );
                        }

                        rewound = true;
                    }
                    // otherwise just reset the position saved in the cache
                    else if( this.audioCacheService != null ) {
                        final String url = this.playlist.uriAt( contextMenuId );
                        this.audioCacheService.setProgress( url, 0 );
                        rewound = true;
                    }

                    if( rewound == true ) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete from storage
                // Deletes the row's cached file, through the bound cache service or by a DELETE
                // intent.
                if( this.playlist != null ) {
                    final AudioItem track = this.playlist.getItem( contextMenuId );
                    if( track != null ) {
                        if( this.audioCacheService != null ) {
                            this.audioCacheService.deleteItem( track.uri );
                        }
                        else {
                            // send a delete request to the cache manager service
                            final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", track.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown group ids belong to the base class.
                return super.onContextItemSelected( item );
        }

        // Every handled group consumes the event, even when its checks skipped the action.
        return true;
    }

    //============================================================================
    //
    // onCreateItemContextMenu()
    //
    // Called when a long click occurs on an item in the list.
    //
    //============================================================================
    @Override
    public void onCreateItemContextMenu( final ContextMenu menu, final int position ) {

        // Adds only track info, ringtone, notification, alarm and share entries, each using the
        // row position as its item id. The ringtone entry also requires a device that can make
        // calls.
        if( this.playlist != null && this.playlist.isValidIndex( position ) == true ) {

            // retrieve the track/item
            final AudioItem item = this.playlist.getItem( position );
            if( item != null ) {
                // set the menu title
                menu.setHeaderTitle( item.title );

                menu.add( 6, position, Menu.NONE, com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.audio_context_menu_title );
            }

            // show 'set as ringtone' if allowed and if the device can make calls
            if( this.allowRingtone == true && this.isVoiceCapable() == true ) {
                menu.add( 1, position, Menu.NONE, com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.audio_context_menu_ringtone );
            }

            // show 'set as notification sound' if allowed
            if( this.allowNotification == true ) {
                menu.add( 2, position, Menu.NONE, com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.audio_context_menu_notification_sound );
            }

            // show 'set as alarm sound' if allowed
            if( this.allowAlarm == true ) {
                menu.add( 3, position, Menu.NONE, com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.audio_context_menu_alarm_sound );
            }

            // show 'share' if allowed
            if( this.allowShare == true ) {
                menu.add( 4, position, Menu.NONE, com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.audio_context_menu_share );
            }
        }
    }

    //----------------------------------------------------------------------------
    //
    // canWriteSettings()
    //
    // True if we are allowed to change the system settings.
    //
    //----------------------------------------------------------------------------
    private boolean canWriteSettings() {
        // Before API 23 no special access is needed, so the result is true; from then on the
        // system setting decides.
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    //----------------------------------------------------------------------------
    //
    // setRingtone()
    //
    //----------------------------------------------------------------------------
    private void setRingtone( final int position, final int ringtoneType ) {

        // we can't write to storage if it isn't available
        final String storageState = Environment.getExternalStorageState();
        // Checks that storage is mounted, that the row is valid, that it is not a live stream, and
        // that it is not a ringtone request on a device that cannot make calls. It then starts
        // SetRingtoneService with the item, the playlist's folder and the type. Each failed check
        // shows a toast and stops.
        if( Environment.MEDIA_MOUNTED.equals( storageState ) == true ) {

            if( this.playlist != null ) {
                // retrieve the selected track
                final AudioItem item = this.playlist.isValidIndex( position ) ? this.playlist.getItem( position ) : null;
                if( item != null ) {
                    // we can't set ringtone etc to a live stream
                    if( item.source.isLiveStream() == true ) {
                        Toast.makeText(
                            this,
                            this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.unable_to_set_live_stream, this.getRingtoneTypeName( ringtoneType ) ),
                            Toast.LENGTH_LONG
                        ).show();

                        return;
                    }
                    else {
                        final boolean voiceCapable = this.isVoiceCapable();

                        // block assignment of the ringtone on devices that can't make calls
                        if( voiceCapable == false && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText(
                                this,
                                com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();

                            return;
                        }
                    }

                    // create an Intent to launch off with all the parameters required
                    final Intent intent = new Intent( this, SetRingtoneService.class );
                    // The folder is passed along so the service can locate bundled files the same
                    // way the asset loader does.
                    intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
                    intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    this.startService( intent );
                }
                else {
                    Toast.makeText(
                        this,
                        com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(
                    this,
                    com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                this,
                this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName( ringtoneType ) ),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    //============================================================================
    //
    // SetRingtoneService Receiver
    //
    //============================================================================
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent ) {

            String action = intent.getAction();

            if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    //============================================================================
    //
    // isVoiceCapable()
    //
    //============================================================================
    private boolean isVoiceCapable() {

        // A missing telephony service is treated as capable. A phone type of PHONE_TYPE_NONE, as
        // on a device without a cellular radio, counts as not capable.
        final TelephonyManager telephony = (TelephonyManager) this.getSystemService( Context.TELEPHONY_SERVICE );

        return telephony == null ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    // true if the cached file for the given path exists
    private boolean cacheFileExists( final String path ) {
        // Short-circuits on a missing cache service or an empty name before touching the file
        // system.
        return this.audioCacheService != null && path != null && path.length() > 0 &&
            new File( this.audioCacheService.getFilePath( path ) ).exists();
    }

    /**
     * Reconciles the cache's record for each playlist row with the real file and player state in
     * the background. The activity field must be assigned before execute, because doInBackground
     * dereferences it on a worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio453979 activity;

        @Override
        protected final Boolean doInBackground(Void...v) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;

            // synchronize the cache states with the playlist
            if( playlist != null && this.activity.audioCacheService != null ) {
                // Both network settings are read once for the whole pass.
                final boolean wifiAllowed = NetworkChecks.isCachingEnabled();
                final boolean queueEnabled = NetworkChecks.isDownloadingEnabled();

                if( this.activity.audioService != null ) {
                    final boolean samePlaylist = this.activity.playlist.matches( this.activity.audioService.getPlaylist() );
                    // When the service plays another list, a placeholder item is used, so no row
                    // counts as the playing track.
                    final AudioItem playingItemInfo = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = this.activity.playlist.size();
                    // The isCancelled check lets onStop's cancel(true) end the pass between items.
                    for( int index = 0; index < count && this.isCancelled() == false; ++index ) {

                        final AudioItem playlistItemInfo = this.activity.playlist.getItem(index);
                        if (playlistItemInfo != null) {
                            final String playlistUrl = playlistItemInfo.uri;
                            final boolean sameTrack = playlistItemInfo.matches(playingItemInfo);

                            if( this.activity.audioCacheService.hasItem( playlistUrl ) == true ) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem( playlistUrl );

                                // unpin the item if its file can't be used
                                if( cacheItem.pinned == true ) {
                                    // The item is unpinned when NetworkChecks.isCachingEnabled() is
                                    // false or the cached file is missing.
                                    if( (wifiAllowed && this.activity.cacheFileExists( cacheItem.fileName )) == false ) {
                                        // changed makes onPostExecute redraw the list.
                                        this.activity.audioCacheService.setPinned(playlistUrl, false);
                                        changed = true;
                                    }
                                }

                                // re-pin a downloaded item if its file exists, otherwise reset its state
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    // Downloaded items are re-pinned when their file is usable;
                                    // otherwise their state is reset to NONE.
                                    if( wifiAllowed && this.activity.cacheFileExists( cacheItem.fileName ) ) {
                                        this.activity.audioCacheService.setPinned(playlistUrl, true );
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus( playlistUrl, CacheItem.CacheState.NONE );
                                    }

                                    changed = true;
                                }

                                // return queued items to the download queue
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are enqueued again only when downloading is enabled
                                // and the item is a cacheable, non-live file. For example, a
                                // QUEUED podcast file is re-enqueued, while a QUEUED live stream
                                // is not.
                                if( queueEnabled == true && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if( playlistItemInfo.isCacheable() == true && playlistItemInfo.source.isLiveStream() == false ) {
                                        this.activity.audioCacheService.enqueueDownload(playlistItemInfo.uri);
                                    }
                                }

                                // if the cache thinks we're streaming or playing (but we actually aren't),
                                // then reset it to stopped
                                else if( cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING ) {
                                    // A row marked playing or streaming that is not the service's
                                    // current track is reset to STOPPED.
                                    if( samePlaylist == false || sameTrack == false ) {
                                        this.activity.audioCacheService.setStatus( playlistUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // reflect the state of the track being played
                            if( samePlaylist == true && sameTrack == true ) {
                                // The row that really is playing gets STREAMING or PLAYING,
                                // depending on how the service plays it, or PAUSED; a stopped
                                // service leaves its row as it is.
                                if( this.activity.audioService.isPlaying() == true ) {
                                    if( this.activity.audioService.isStreaming() == true ) {
                                        this.activity.audioCacheService.setStatus( playlistUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus( playlistUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if( this.activity.audioService.isPaused() == true ) {
                                    this.activity.audioCacheService.setStatus( playlistUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only pins and downloaded states are checked. continue
                    // skips rows that need no change, so changed is set only by rows that were
                    // modified.
                    final int count = this.activity.playlist.size();
                    for( int index = 0; index < count && this.isCancelled() == false; ++index ) {

                        final AudioItem playlistItemInfo = this.activity.playlist.getItem(index);
                        if (playlistItemInfo != null) {
                            final String playlistUrl = playlistItemInfo.uri;

                            if( this.activity.audioCacheService.hasItem( playlistUrl ) == true ) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem( playlistUrl );

                                // unpin the item if its file can't be used
                                if( cacheItem.pinned == true ) {
                                    if( wifiAllowed && this.activity.cacheFileExists( cacheItem.fileName ) ) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(playlistUrl, false);
                                }

                                // re-pin a downloaded item if its file exists, otherwise reset its state
                                else {
                                    if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }

                                    if( wifiAllowed && this.activity.cacheFileExists( cacheItem.fileName ) ) {
                                        this.activity.audioCacheService.setPinned(playlistUrl, true );
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus( playlistUrl, CacheItem.CacheState.NONE );
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if( this.activity.playlist != null ) {
            }

            // Returned to onPostExecute on the UI thread.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // refresh the list if something changed
            if( this.isCancelled() == false && changed == true && this.activity.recyclerView != null ) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends a web URI after a
     * space, or uses the URI alone when there is no title. The result is wrapped in the
     * listening_to string. For example, title "Intro" with artist "A" and album "B" gives "Intro
     * (A, B)", and with only album "B" gives "Intro (B)".
     */
    private String buildTrackLabel( final AudioItem item ) {
        String label = "";

        if (item != null ) {
            final String title = item.title;
            if( title != null && title.length() > 0 ) {
                label = title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean includeArtist = artist != null && artist.length() > 0;
                final boolean includeAlbum = album != null && album.length() > 0;
                final boolean includeYear = year != null && year.length() > 0;
                if( includeArtist == true || includeAlbum == true || includeYear == true ) {
                    label += " (";
                    if (includeArtist == true) {
                        label += artist;
                        if (includeAlbum == true) {
                            label += ", " + album;
                        }
                        if (includeYear == true) {
                            label += ", " + year;
                        }
                    } else if (includeAlbum == true) {
                        label += album;
                        if (includeYear == true) {
                            label += ", " + year;
                        }
                    } else if (includeYear == true) {
                        label += year;
                    }
                    label += ')';
                }

                if( item.hasWebUri() == true ) {
                    if( label.length() > 0 ) {
                        label += ' ';
                    }
                    label += item.uri;
                }
            }
            else {
                final String url = item.uri;
                if( url != null && url.length() > 0 ) {
                    label = item.uri;
                }
            }
        }

        // Every path, including a null item, goes through listening_to, so the caller receives the
        // formatted string.
        label = this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.listening_to, label );

        return label;
    }

	/**
	 * Returns false for a null url or one equal to lastFailedUrl. lastFailedUrl is carried across
	 * recreation under "LastBad7Html".
	 */
	private boolean isNewUrl( final String url ) {
        return url != null && url.equals( this.lastFailedUrl ) == false;
    }

    /**
     * Called when metadata loading ends, by the live-stream branch of onPrepareDialog and from
     * other classes in this package. The load state is cleared at once, and the UI work is posted
     * to the handler: remove the progress dialog, fill the trackInfo fields, then show dialog 2
     * through onPrepareDialog.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo info) {

        // the loading has finished
        this.infoLoadTask = null;
        this.pendingInfoItem = null;

        if( this.handler != null ) {
            this.handler.post( new Runnable() {
                @Override
                public void run() {

                    // this will have no effect unless the dialog was actually shown
                    // (i.e. it will be cleared when the dialog is dismissed)
                    Audio453979.this.removeDialog( 3 );

                    // show the text in a dialog instead
                    if( info != null && info != TrackInfo.empty() ) {
                        final String newLine = System.getProperty( "line.separator" );

                        final String description = info.getDescription();
                        // The title gains the stream description on its own paragraph. For
                        // example, title "X" with description "Live" gives "X", two line
                        // separators, then "Live".
                        Audio453979.this.trackInfoTitle = description.length() > 0 ?
                            item.title + newLine + newLine + info.getDescription() : item.title;

                        // A non-zero online value selects the online status text; listener counts
                        // and bitrate follow on separate lines.
                        String text = Audio453979.this.getString( info.online != 0 ?
                            com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.metadata_status_online : com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.metadata_status_offline );
                        text += newLine + Audio453979.this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners );
                        text += newLine + Audio453979.this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.metadata_peak_listeners, info.peakListeners );
                        text += newLine + Audio453979.this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.metadata_max_listeners, info.maxListeners );
                        text += newLine + Audio453979.this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.metadata_bitrate, info.bitrate );
                        Audio453979.this.trackInfoShoutcast = text;

                        // Artist, album and year are blanked so that values from a previously
                        // shown item do not reappear in this dialog.
                        Audio453979.this.trackInfoArtist = "";
                        Audio453979.this.trackInfoAlbum = "";
                        Audio453979.this.trackInfoYear = "";

                        Audio453979.this.trackInfoDescription = item.description;

                    }
                    else {
                        Audio453979.this.trackInfoTitle = item.title;
                        Audio453979.this.trackInfoShoutcast = "";

                        Audio453979.this.trackInfoArtist = "";
                        Audio453979.this.trackInfoAlbum = "";
                        Audio453979.this.trackInfoYear = "";

                        Audio453979.this.trackInfoDescription = item.description;
                    }

                    // A fresh dialog starts at the top; only a recreated one restores a saved
                    // offset.
                    Audio453979.this.trackInfoScrollY = 0;
                    Audio453979.this.showingTrackInfo = true;
                    Audio453979.this.showDialog( 2 );

                    Audio453979.this.isNewUrl( item.uri );
                }
            } );
        }
    }

    //============================================================================
    //
    // updatePlayPauseButtons()
    //
    //============================================================================
    private void updatePlayPauseButtons( final boolean forPlayback ) {
        // Exactly one of play and pause is visible. Pause is shown only for a playback state when
        // this screen's playlist is the one playing, so a service playing another list still shows
        // play here.
        boolean playVisible = true;

        // only show the 'pause' button if the *current* playlist is the one
        // being played
        if( forPlayback == true && this.isPlayingCurrentPlaylist() == true ) {
            playVisible = false;
        }

        // the 'play' button
        if( this.playButton == null ) {
            this.playButton = (ImageButton) findViewById(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility( playVisible ? View.VISIBLE : View.GONE);
        }

        // the 'pause' button
        if( this.pauseButton == null ) {
            this.pauseButton = (ImageButton) findViewById(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility( playVisible == true ? View.GONE : View.VISIBLE );
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker about this activity with the fixed argument "material".
        return helper.check( this, "material" );
    }

    @Override
    protected void setContentView() {
        // The layout set here must contain the music_controls stub and the list that onCreate
        // looks up.
        this.setContentView( R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return this.getResources().getStringArray( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.activity_000_classes );
    }

    //============================================================================
    //
    // PlaylistManager Receiver
    //
    //============================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's five broadcasts. Loaded and expanded playlists replace
         * the screen's playlist, a missing saved playlist triggers an expansion, and errors during
         * expansion end the refresh progress.
         */
        @Override
        public void onReceive( final Context context, final Intent intent ) {

            // change the state of the UI according to the state of the playlist
            final String action = intent.getAction();

            if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {

                // we need to know if the service was playing the playlist we just replaced
                final boolean samePlaylist = Audio453979.this.audioService != null && 
					( Audio453979.this.audioService.getPlaylist() == null ||
						Audio453979.this.audioService.getPlaylist().matches( Audio453979.this.playlist ) );

                // The stored modes are read first and applied to the new playlist, so the user's
                // choices win over whatever the loaded list carried.
                final Playlist.RepeatMode repeatMode = Audio453979.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio453979.this.getShuffleMode();

                final Playlist newPlaylist = Audio453979_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null ) {
                    Audio453979.this.playlist = newPlaylist;

                    // restore these from preferences
                    Audio453979.this.playlist.repeatMode = repeatMode;
                    Audio453979.this.playlist.shuffleMode = shuffleMode;

                    // The service is given the new playlist before the adapter is refreshed, so
                    // refreshAdapter's auto-play check compares against the updated service.
                    Audio453979.this.attachPlaylistToService( Audio453979.this.playlist );

                    Audio453979.this.refreshAdapter();

                    // update the indicators
                    Audio453979.this.updateShuffleIndicator( Audio453979.this.getShuffleMode() );
                    Audio453979.this.updateRepeatIndicator( Audio453979.this.getRepeatMode() );

                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    Audio453979.this.savePlaylist();

                    // update the service if we were playing the same playlist
                    if( samePlaylist == true ) {
                        Audio453979.this.audioService.setPlaylist( Audio453979.this.playlist );
                        Audio453979.this.audioService.startIndex = 0;
                    }

                    // update the UI
                    Audio453979.this.refreshPlaybackUi();

                    // if the player is paused, start blinking the current time
                    if( Audio453979.this.audioService != null && Audio453979.this.isPlayingCurrentPlaylist() == true ) {
                        if (Audio453979.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (Audio453979.this.blinker != null) {
                                Audio453979.this.blinker.start();
                            }
                        }
                    }
                }
            }

            // the playlist wasn't loaded, so expand the static resources
            else if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Nothing usable was saved, so the list is rebuilt from the resource arrays.
                Audio453979.this.expandPlaylist();
            }

            // the static resources were expanded
            else if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

                // we need to know if the service was playing the playlist we just replaced
                final boolean samePlaylist = Audio453979.this.audioService != null && 
					( Audio453979.this.audioService.getPlaylist() == null ||
						Audio453979.this.audioService.getPlaylist().matches( Audio453979.this.playlist ) );

                final Playlist.RepeatMode repeatMode = Audio453979.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio453979.this.getShuffleMode();

                final Playlist newPlaylist = Audio453979_PlaylistManager.getCurrentPlaylist();
                // Handled like a loaded playlist, minus the save step, since the expand request
                // already asked for a save.
                if( newPlaylist != null ) {
                    Audio453979.this.playlist = newPlaylist;
                    Audio453979.this.playlist.repeatMode = repeatMode;
                    Audio453979.this.playlist.shuffleMode = shuffleMode;

                    Audio453979.this.attachPlaylistToService( Audio453979.this.playlist );

                    Audio453979.this.refreshAdapter();

                    // update the indicators
                    Audio453979.this.updateShuffleIndicator( Audio453979.this.getShuffleMode() );
                    Audio453979.this.updateRepeatIndicator( Audio453979.this.getRepeatMode() );

                    // update the service if we were playing the same playlist
                    if( samePlaylist == true ) {
                        Audio453979.this.audioService.setPlaylist( Audio453979.this.playlist );
                        Audio453979.this.audioService.startIndex = 0;
                    }
                }

                // done expanding so remove the progress item
                Audio453979.this.hideRefreshItem();
            }

            // the playlist was saved for future loading
            else if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }

            // something bad happened
            else if( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.broadcast.ERROR".equals(action) ) {
                final String statusName = intent.getStringExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.STATUS" );
                if( statusName != null ) {

                    // valueOf throws on an unknown status name. Only an expansion error needs the
                    // progress indicator cleared.
                    final PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch( status ) {

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            Audio453979.this.hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    // hands a newly loaded playlist to the service, keeping the current track where possible
    private void attachPlaylistToService( final Playlist newPlaylist ) {
        // Gives the service a newly loaded playlist. If the service holds a list that differs in
        // content from this screen's and does not match the new one, the service is left alone.
        // Otherwise the playing item is found again in the new list by item, then by URI; for
        // example, an item at index 4 that now sits at index 6 becomes current index 6. The player
        // state is copied across.
        if( this.audioService != null && newPlaylist != null ) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.initialize();

                if( servicePlaylist.contentEquals( this.playlist ) == false ) {
                    if( servicePlaylist.matches( newPlaylist ) == false ) {
                        return;
                    }

                    // try to keep the current item in the updated list
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The old index is kept while it still points at the item the service is
                    // playing; otherwise the item is searched for.
                    if( newIndex == -1 || AudioItem.isSameItem( servicePlaylist.getItem( newIndex ), this.audioService.getCurrentItem() ) == false ) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if( currentItem != null ) {
                            newIndex = newPlaylist.indexOf( currentItem );

                            // fall back on the URL
                            if( newIndex == -1 ) {
                                newIndex = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // An index not found in the new list leaves the new list's own current index.
                    if( newPlaylist.isValidIndex( newIndex ) == true ) {
                        newPlaylist.setCurrentIndex( newIndex );
                    }
                }

                // keep track of the current playing state
                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            // A service with no playlist also takes the new one.
            this.audioService.setPlaylist( newPlaylist );
            this.audioService.startIndex = 0;
        }
    }

    @Override
    protected void onRestart() {
        // Restarts go through onRestart but not onCreate, so here an expandable playlist is
        // refreshed according to the manager's saved status, and the ad is refreshed as well.
        super.onRestart();

        // may have to reload or expand the playlist
        if( this.playlistExpandable == true ) {
            AdLoader.refreshAd();

            // An expanded playlist is expanded again on restart, and a saved one is reloaded with
            // a one-day limit, the same value onCreate() uses. Other statuses do nothing.
            final PlaylistStatus status = Audio453979_PlaylistManager.readStatus( this );
            if( status == PlaylistStatus.EXPANDED ) {
                this.expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED ) {
                this.loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file with the given age passed as its
     * maximum age; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist( final long maxAge ) {

        // just load any existing saved items
        final Intent intent = new Intent( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.action.LOAD", null, this, Audio453979_PlaylistManager.class );
        intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio453979_playlist.json" );
        intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        this.startService( intent );
    }

    /**
     * The manager's current playlist is set before the intent is started, so the save that the
     * service performs uses this instance.
     */
    private void savePlaylist() {

        // just save the current playlist
        final Intent intent = new Intent( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.action.SAVE", null, this, Audio453979_PlaylistManager.class );
        intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio453979_playlist.json" );
        Audio453979_PlaylistManager.setCurrentPlaylist( this.playlist );
        this.startService( intent );
    }

    private void expandPlaylist() {

        // Seeds the manager with an empty playlist carrying the key, source, modes and id, then
        // asks it to fill the playlist from four resource arrays and save the result. The
        // PLAYLIST_EXPANDED broadcast later delivers it.
        final Intent intent = new Intent( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio453979_PlaylistManager.class );

        // force a new playlist the PlaylistManager can store for us
        final Playlist.Builder builder = new Playlist.Builder(this);
        // The same key onCreate uses when it builds the list directly, so both ways produce
        // playlists with the same key.
        builder.key = "Audio453979/playlist_875122_391844_453979";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
    
        Audio453979_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILES_RES_ID", com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_files );
        intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TITLES_RES_ID", com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_titles );
        intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_descriptions );
        intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_types );

        intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio453979_playlist.json" );

        // save the playlist when the expansion has finished
        intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        this.startService( intent );

        // The progress stays visible until hideRefreshItem runs on PLAYLIST_EXPANDED or on an
        // expansion error.
        this.showRefreshItem();
    }

    //----------------------------------------------------------------------------
    //
    // showRefreshItem()
    //
    //----------------------------------------------------------------------------
    private void showRefreshItem() {
        // Expanding the refresh item's action view shows the progress. Before the menu exists, the
        // wish is stored in progressWanted and applied by onCreateOptionsMenu.
        if( this.refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);

            this.progressWanted = false;
        }
        else {
            this.progressWanted = true;
        }

    }

    //----------------------------------------------------------------------------
    //
    // hideRefreshItem()
    //
    //----------------------------------------------------------------------------
    private void hideRefreshItem() {
        // Collapses the action view if it exists and clears the stored wish either way.
        if( this.refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWanted = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop nulls it.
        this.seekBar = (SeekBar) findViewById( R.id.seekbar );
        if( this.seekBar != null ) {

            // check if the service has control of this playlist
            if( this.audioService != null && this.isPlayingCurrentPlaylist() == true ) {
                // The controls are live only when the service plays this screen's playlist;
                // otherwise the else branch shows the idle no-track state.
                this.seekBar.setEnabled(true);

                if( this.audioService.hasTrack() == true ) {
                    this.seekBar.setMax( this.audioService.getDuration() );

                    // update the track title if the text view is empty or we last set the
                    // text to 'no track'
                    if( this.trackTitleView == null ||
                        this.statusText == null ||
                        (
                            this.statusText != null &&
                            this.statusText.equals( this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.no_track ) ) == true
                        )
                    ) {
                        this.setTrackTitle( audioService.getTrackTitle() );
                    }

                    // retrieve the position, which may yet be -1
                    final int position = this.audioService.getCurrentPosition();

                    String currentTime = "0:00";

                    if( position != -1 ) {
                        this.seekBar.setProgress( position );
                        currentTime = TimeFormat.format( position );
                    }
                    else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTimeText( currentTime  );

                    final int duration = this.audioService.getDuration();
                    final String totalTime = duration != -1 ? TimeFormat.format( duration ) : "0:00";
                    this.setTotalTimeText( totalTime );

                    // keep updating the position if we're playing
                    if( this.audioService.isPlaying() == true ) {
                        // Starts the one-second update loop; positionUpdater posts itself again
                        // for as long as playback continues.
                        this.seekBar.postDelayed(this.positionUpdater, 1000 );
                    }

                }
                else {
                    this.seekBar.setProgress(0);
                }

                // A listener is set on each call. Only user drags seek, and only on this screen's
                // playlist; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser ) {

                        // we don't care about non-user activity
                        if( fromUser == false ) {
                        }
                        // but if the user moved the seekbar...
                        else if( Audio453979.this.audioService != null ) {

                            // only seek if we're actually playing this playlist
                            if( Audio453979.this.isPlayingCurrentPlaylist() == true ) {
                                Audio453979.this.audioService.seekTo( progress );
                            }

                            // update the time display even if we're not currently playing it
                            Audio453979.this.setCurrentTimeText( TimeFormat.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                } );

                this.updatePlayPauseButtons( this.audioService.isPlaying() );
            }
            else {
                // Idle state: disabled bar, zero times, the no-track title and a stopped blinker,
                // and the list redraws so no row appears playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons( false );
                this.setCurrentTimeText( "0:00" );
                this.setTotalTimeText( "0:00" );
                this.setTrackTitle( this.getString( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.no_track ) );
                this.resetTimeBlink();

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

        }


    }

    /**
     * Updates the bar and time label once per run and reposts itself a second later only while the
     * service is still playing, so the loop ends on pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if( Audio453979.this.audioService != null ) {

                if( Audio453979.this.seekBar != null ) {

                    int position = Audio453979.this.audioService.getCurrentPosition();
                    String currentTime = "0:00";

                    Audio453979.this.seekBar.setProgress(position);
                    if( position != -1 ) {
                        currentTime = TimeFormat.format( position );
                    }

                    Audio453979.this.setCurrentTimeText(currentTime);

                    // only post a message while we're playing
                    if( Audio453979.this.audioService.isPlaying() == true ) {
                        Audio453979.this.seekBar.postDelayed(Audio453979.this.positionUpdater, 1000);
                    }

                }
            }
        }
    };

    //============================================================================
    //
    // isPlayingCurrentPlaylist()
    //
    //============================================================================
    private boolean isPlayingCurrentPlaylist() {
    	// The shared test for whether the service's playlist matches this screen's; a missing
    	// service or playlist gives false.
    	return this.audioService != null &&
    		   this.playlist != null &&
			   this.playlist.matches( this.audioService.getPlaylist() );
    }

    //============================================================================
    //
    //============================================================================
    @Override
    protected void onToolbarSwatchReady(final int statusColor, final int accentColor)
    {
        // -1 means no status color was found; the controls' background is then left unchanged,
        // while the accent is still applied.
        if( statusColor != -1 )
        {
            this.toolbarColor = statusColor;
            final LinearLayout controls = (LinearLayout) Audio453979.this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.music_controls );
            if( controls != null) {
                controls.setBackgroundColor( this.toolbarColor );
            }
        }

        this.applyThemeColors( accentColor );
    }

    //============================================================================
    //
    //============================================================================
    private void applyThemeColors( final int colorCandidate )
    {
        // -1 means use the primary color of the toolbar theme
        if( colorCandidate == -1 )
        {
            final int toolbarThemeId = ThemeUtils.getToolbarThemeRes( this, com.garvalix.mp3.offline.sheikh.saud.shuraim.R.attr.toolbar_theme);
            if( toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.themeColor( ThemeUtils.obtainTheme( this, toolbarThemeId ) );
            }
        }
        else
        {
            this.activeColor = colorCandidate;
        }

        // The inactive color starts equal to the active one and only changes when a toolbar theme
        // resource exists.
        this.inactiveColor = this.activeColor;
        final int toolbarThemeId = ThemeUtils.getToolbarThemeRes( this, com.garvalix.mp3.offline.sheikh.saud.shuraim.R.attr.toolbar_theme);
        if( toolbarThemeId != 0 )
        {
            this.inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.obtainTheme( this, toolbarThemeId ), this.activeColor );
        }

        // the 'play' button
        final ImageView playButton = (ImageView) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.play );
        if( playButton != null ) {
            playButton.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        // the 'pause' button
        final ImageView pauseButton = (ImageView) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.pause );
        if( pauseButton != null ) {
            pauseButton.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        // also the track title is in the active color
        final TextView title = (TextView) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.track_title );
        if( title != null ) {
            title.setTextColor( this.activeColor );
        }

        // also the current time is in the active color
        final TextView currentTime = (TextView) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.time_current );
        if( currentTime != null ) {
            currentTime.setTextColor( this.activeColor );
        }

        // let's set the 'previous' button
        final ImageView prevButton = (ImageView) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.prev );
        if( prevButton != null ) {
            prevButton.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

       // let's set the 'next' button
        final ImageView nextButton = (ImageView) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.next );
        if( nextButton != null ) {
            nextButton.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        // the shuffle indicator
        final ImageView shuffleIndicator = (ImageView) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.indicator_shuffle );
        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later retint them for the actual modes.
        if( shuffleIndicator != null ) {
            shuffleIndicator.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        // the repeat indicator
        final ImageView repeatIndicator = (ImageView) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.indicator_repeat );
        if( repeatIndicator != null ) {
            repeatIndicator.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        final TextView endTime = (TextView) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.time_total );
        if( endTime != null ) {
            endTime.setTextColor( this.activeColor );
        }
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless a bind is active or pending, registers the three local
        // receivers once, and syncs the UI. broadcastManager was set in onCreate, which runs
        // before onStart.
        super.onStart();

        // get the correct stream type before starting the service
        this.streamType = PodcastPreferences.getPlayerType( this );

        // start the service that will manage the audio player
        if (this.serviceBound == false && this.serviceStarting == false) {
            // Set before bindService so that a second onStart or playTrackAt does not bind twice.
            this.serviceStarting = true;
            final Intent intent = new Intent( "com.garvalix.mp3.offline.sheikh.saud.shuraim.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0 );
            this.bindService( intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // The null checks keep a receiver from being registered twice; onStop unregisters each one
        // and nulls it again.
        if( this.audioServiceReceiver == null ) {
            final IntentFilter audioFilter = new IntentFilter( "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.STATE_CHANGED" );
            audioFilter.addAction( "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioFilter.addAction( "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.POSITION_CHANGED" );
            audioFilter.addAction( "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.TRACK_CHANGED" );
            audioFilter.addAction( "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.ERROR" );
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio453979.AudioServiceReceiver();
            if( this.audioServiceReceiver != null ) {
                this.broadcastManager.registerReceiver( this.audioServiceReceiver, audioFilter );
            }
        }

        if( this.ringtoneReceiver == null ) {
            final IntentFilter ringtoneFilter = new IntentFilter( "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio453979.SetRingtoneReceiver();
            if( this.ringtoneReceiver != null ) {
                this.broadcastManager.registerReceiver( this.ringtoneReceiver, ringtoneFilter );
            }
        }
        if( this.playlistManagerReceiver == null ) {
            final IntentFilter playlistManagerFilter = new IntentFilter( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistManagerFilter.addAction( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistManagerFilter.addAction( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistManagerFilter.addAction( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistManagerFilter.addAction( "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.broadcast.ERROR" );
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio453979.PlaylistManagerReceiver();
            if( this.playlistManagerReceiver != null ) {
                this.broadcastManager.registerReceiver( this.playlistManagerReceiver, playlistManagerFilter );
            }
        }

        // sync the UI to the service
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: saves an expandable playlist unless a save is already running, cancels
        // the cache pass, unbinds, unregisters the receivers and forgets cached views.
        super.onStop();

        // save the playlist unless it is being saved already
        if( this.playlistExpandable == true && Audio453979_PlaylistManager.isSaving( this ) == false ) {
            this.savePlaylist();
        }

        if( this.cacheTask != null ) {
            this.cacheTask.cancel( true );
            this.cacheTask = null;
        }

        // Unbinding is done when a bind exists or is pending, so a request whose connection never
        // arrived is released as well.
        if( this.serviceBound == true || this.serviceStarting == true ) {
            this.unbindService( this.audioServiceConnection );

            // Clearing both flags lets the next onStart() bind again. A bind whose connection has
            // not come yet, or was lost, is released too.
            this.serviceBound = this.serviceStarting = false;
        }

        if( this.audioServiceReceiver != null ) {
            this.broadcastManager.unregisterReceiver( this.audioServiceReceiver );
            this.audioServiceReceiver = null;
        }

        if( this.ringtoneReceiver != null ) {
            this.broadcastManager.unregisterReceiver( this.ringtoneReceiver );
            this.ringtoneReceiver = null;
        }

        if( this.playlistManagerReceiver != null ) {
            this.broadcastManager.unregisterReceiver( this.playlistManagerReceiver );
            this.playlistManagerReceiver = null;
        }

        // reset these so that they are looked up again
        this.trackTitleView = null;
        // The view is looked up again after the restart.
        this.seekBar = null;

        // The menu may be rebuilt on return, so the progress wish is cleared rather than kept.
        this.hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished metadata load and drops the references to the item and the
        // service.
        if( this.infoLoadTask != null ) {
            this.infoLoadTask.cancel( true );
            this.infoLoadTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the content ad layout once the delayed load is triggered.
        super.onDelayedAdLoad();
        AdLoader.loadAd( this, (LinearLayout) this.findViewById( R.id.contentAdLayout) );
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        // Inflates the controls, wires listeners and the list, restores dialog and menu state from
        // a saved bundle, reads the auto-play extra on a fresh start, and then either builds the
        // playlist at once or asks the manager to load it.
        super.onCreate( savedInstanceState );

        // Needed before onStart, which registers the receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );

        this.setToolbarTitle( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.Audio453979_activity_title );

        // inflate the media controls
        final ViewStub stub = (ViewStub) this.findViewById( R.id.music_controls );
        if( stub != null ) {
            // The controls layout replaces the stub in place.
            stub.setLayoutResource( R.layout.music_controls );

            // keep the id of the stub on the inflated layout
            stub.setInflatedId( ViewStub.NO_ID );

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons only need the click listener.
        if( this.playButton == null ) {
            this.playButton = (ImageButton) findViewById( R.id.play );
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener( this );
        }

        if( this.pauseButton == null ) {
            this.pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener( this );
        }

        // let's set the 'previous' button
        final ImageButton prevButton = (ImageButton) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.prev );
        if( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }

        // let's set the 'next' button
        final ImageButton nextButton = (ImageButton) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.next );
        if( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }

        // the shuffle indicator
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.indicator_shuffle );
        if( shuffleIndicator != null ) {
            shuffleIndicator.setOnClickListener( this );
        }

        // the repeat indicator
        final ImageButton repeatIndicator = (ImageButton) this.findViewById( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.id.indicator_repeat );
        if( repeatIndicator != null ) {
            repeatIndicator.setOnClickListener( this );
        }

        // The list view is required here; the calls on it below assume it exists in the layout.
        this.recyclerView = (RecyclerView) this.findViewById( R.id.recycler );
        this.recyclerView.setHasFixedSize( true );

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager( this );
        this.recyclerView.setLayoutManager( this.layoutManager );

        // set the accent color to something
        if( this.accentColor == -1 ) {
            // Takes the value from ThemeHelper.getThemeResId when no accent has been set yet.
            this.accentColor = ThemeHelper.getThemeResId( this );
        }

        boolean restoringTrackInfo = false;

        // restoring after a configuration change
        if( savedInstanceState != null ) {

            // true only while the track info dialog is showing
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored so that onPrepareDialog refills the info dialog after recreation.
            this.showingTrackInfo = restoringTrackInfo;

            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A saved item means a metadata load was in flight, which also counts as restoring
            // track info.
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if( this.pendingInfoItem != null ) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // restore the now playing (text) and set it immediately
            this.statusText = savedInstanceState.getString( "StatusText" );
            if( this.statusText != null ) {
                // Shown at once, so the title does not flash empty before the service reports.
                this.setTrackTitle( this.statusText );
            }

            // was the progress wanted just before the config change?
            this.progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // does the menu need a refresh item
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Later flags such as this decide what onRestart and onStop do.
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // check if we were provided with an initial track to play
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. Otherwise the track plays once both the service and
            // the playlist are ready, in onServiceConnected() or refreshAdapter(). A recreated
            // screen has already played it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Plain auto-play is never requested from here; only autoPlayTrack can start playback.
        this.autoPlayPending = false;

        // load any existing playlist unless it is being loaded already
        if( !Audio453979_PlaylistManager.isLoading( this ) ) {
                // When the manager is not already loading: expandable resources are loaded from
                // the saved file, while plain ones are built straight from the resource arrays and
                // shown at once.
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_types,
                        com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_files );

                if (this.playlistExpandable == true) {
                    // true if refresh menu item is required
                    this.refreshNeeded = true;

                    // 0 is used when the track info dialog or its load is being restored.
                    this.loadPlaylist( this.showingTrackInfo == false && restoringTrackInfo == false ? DateUtils.DAY_IN_MILLIS : 0L );
                }
                // no need to expand resources, so we can fall straight into the adapter
                else {
                    // build the playlist from a list of resources
                    Playlist.Builder builder = new Playlist.Builder( this );
                    // The same key as expandPlaylist uses.
                    builder.key = "Audio453979/playlist_875122_391844_453979";

                    builder = builder.withResources(
                            this,
                            com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_files,
                            com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_titles,
                            com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_descriptions,
                            com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_types
                    );
                    builder.source = Playlist.PlaylistSource.AUTOMATIC;

                    builder.shuffleMode = this.getShuffleMode();
                    builder.repeatMode = this.getRepeatMode();
                    // The class name as id, matching what expandPlaylist sets.
                    builder.id = this.getClass().getName();

                    this.playlist = builder.build();
                    this.refreshAdapter();
                }
        }
        else {
            // The manager is already loading, for example after a rotation. The flags are
            // recomputed only on a fresh start, since a saved bundle restored them above, and the
            // progress is shown if an expansion is under way.
            if( savedInstanceState == null )
            {
                // true if refresh menu item is required
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(
                        this,
                        com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_types,
                        com.garvalix.mp3.offline.sheikh.saud.shuraim.R.array.Audio453979_track_files );
            }

            if( Audio453979_PlaylistManager.isExpanding( this ) == true ) {
                this.showRefreshItem();
            }
        }

        // let the volume keys control the music stream
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // attach the banner ad
        AdLoader.loadAd( this, (LinearLayout) this.findViewById( R.id.contentAdLayout) );

        // remember the current display rotation
        final Display display = ((WindowManager) this.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if( display != null ) {
            // The rotation at creation is stored in lastRotation.
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        this.applyThemeColors(-1 );
    }

    //============================================================================
    //
    //============================================================================
    @Override
    protected Dialog onCreateDialog( final int id ) {
        // Builds the two managed dialogs once: 3 is an indeterminate progress dialog, 2 the track
        // info dialog. onPrepareDialog fills them on each show, and removeDialog(3) forces a fresh
        // one next time.
        Dialog dialog = null;

        switch (id) {
            case 3: { // getting track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.garvalix.mp3.offline.sheikh.saud.shuraim.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // if something is currently loading, cancel it and forget
                        // the pending item
                        if (Audio453979.this.infoLoadTask != null) {
                            Audio453979.this.infoLoadTask.cancel(true);
                            Audio453979.this.infoLoadTask = null;

                            Audio453979.this.pendingInfoItem = null;

                            Audio453979.this.removeDialog( 3 );
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            case 2: { // track info
                final LayoutInflater inflater = LayoutInflater.from( this );
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read its children.
                this.trackInfoView = inflater.inflate( com.garvalix.mp3.offline.sheikh.saud.shuraim.R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( this.trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps onSaveInstanceState
                                // from restoring a dialog the user has closed.
                                Audio453979.this.showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio453979.this.showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;
            }

            default:
                // Other ids are left to the base class.
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

}
