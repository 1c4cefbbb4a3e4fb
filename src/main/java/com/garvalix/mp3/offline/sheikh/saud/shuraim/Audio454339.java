/*
 * Runs a track-list screen with play controls and a seek bar, while playback, caching, sound
 * setting and playlist storage are done by separate services. The list is built straight from
 * bundled resource arrays, or, when those tracks are expandable, by a playlist manager service
 * that loads, expands and saves a JSON file and answers through local broadcasts. The activity
 * binds to the audio service in onStart and unbinds in onStop, and registers three local broadcast
 * receivers over the same span. Player state, position and title changes arrive through those
 * receivers and are mirrored into the controls. Shuffle and repeat choices are stored in shared
 * preferences and pushed to both this screen's playlist and the service's. Row context menus lead
 * to sound setting, behind permission dialogs, and to sharing, track info, download and playback
 * commands.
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.garvalix.mp3.offline.sheikh.saud.shuraim.Playlist.RepeatMode;
import com.garvalix.mp3.offline.sheikh.saud.shuraim.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////

public class Audio454339 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemSelectedListener, AudioListAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;

    //-----------------------------------------------------------------------//

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //-----------------------------------------------------------------------//

    int themeIndex = -1;

    /**
     * Background colour for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady whenever that swatch is not -1.
     */
    private int toolbarColor;

    /**
     * The sound request in flight: 1 ringtone, 2 notification, 3 alarm, as mapped in
     * setSoundWithPermission and onRequestPermissionsResult. Both pending fields are -1 when
     * nothing is pending, and every cancel, refusal or finished request resets them to that.
     */
    private int pendingRequestCode = -1;
    /**
     * List index of the row whose sound is being set; onRequestPermissionsResult and
     * onActivityResult read it back after the permission round trip, because the original call has
     * returned by then.
     */
    private int pendingRequestArg = -1;

    /**
     * Set in onCreate, which runs before onStart, so the receiver registration in onStart and the
     * unregistration in onStop always have it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so each new shuffle or repeat message
     * goes through the same Toast object with new text.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action, held only while needRefresh is true. While it is null, showRefreshAction
     * can only record progressWhenReady for onCreateOptionsMenu to apply later.
     */
    private MenuItem refreshMenuItem;

    /**
     * Tint for enabled controls and active indicators; applyToolbarTheme recomputes it from the
     * toolbar theme or the swatch text colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for off-state shuffle and repeat indicators; applyToolbarTheme starts it equal to
     * activeColor and then derives a secondary colour when a toolbar theme exists.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True when the refresh progress should appear but the menu item did not exist yet. It is
     * saved in the bundle, so a recreated screen shows the progress again once its menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu item; onCreate sets it for expandable playlists and the bundle
     * carries it across recreation.
     */
    private boolean needRefresh;
    /**
     * Chooses the load, expand and save paths in onCreate, onRestart and onStop; it comes from
     * Playlist.isExpandable or from the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and onServiceConnected start track 0 under their own conditions and
     * then clear it; autoPlayTrack takes precedence when both are set.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. audioService is
     * not cleared on disconnect, so a non-null audioService does not by itself mean the binding is
     * live.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind a second time
     * while the connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * These flags gate the matching context menu entries in onCreateItemContextMenu and the
     * handlers in onContextItemSelected; the ringtone entry additionally needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * This screen's playlist. onServiceConnected can swap it for the service's own instance when
     * the two match, after which index moves and shuffling are seen by both sides.
     */
    private Playlist playlist;
    /**
     * Filled only through cacheConnection. While it is null, download and delete commands go to
     * AudioCacheService as intents instead of direct calls, and isCacheFilePresent answers false.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingFetch;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * These view references are looked up lazily by the setters that use them. onStop nulls
     * seekBar and trackTitleView so they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created in the constructor, before any view exists; its runnable skips ticks until
     * currentTimeView has been found.
     */
    private BlinkController blinkTimer;
    /**
     * Last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a title may be overwritten, and it is saved in the bundle.
     */
    private String statusText;

    /**
     * Built with the no-argument constructor, so it posts to the thread that constructs the
     * activity, the main thread; showTrackInfo and onPrepareDialog use it to run dialog work
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Track index to play once both a playlist and the service are ready, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track info dialog, id 2, should be on screen; its OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Loader currently fetching track info; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask infoTask;
    /**
     * These strings fill the track info dialog's sections; a null or empty string hides that
     * section's heading, rule and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog for id 3 reads it to pick a loader, and
     * onSaveInstanceState keeps it so a recreated screen knows a fetch was under way.
     */
    AudioItem gettingItem;
    /**
     * lastFailedUrl is a URL recorded as giving unusable track info, which isNewUrl rejects. It is
     * kept across recreation in the bundle.
     */
    volatile String lastFailedUrl;

    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    //-----------------------------------------------------------------------//

    public Audio454339()
    {
        super();

        // The runnable applies blinkVisible and then flips it, so successive ticks alternate the
        // current-time text between visible and invisible. Example: blinkVisible false gives
        // INVISIBLE on this tick and VISIBLE on the next.
        blinkTimer = new BlinkController(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    //-----------------------------------------------------------------------//

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime WRITE_SETTINGS grant, so the answer stays true; from
        // API 23 Settings.System.canWrite decides.
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    //-----------------------------------------------------------------------//

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present, so only a device reporting
        // PHONE_TYPE_NONE is refused ringtones, both in setAsSound and in the context menu.
        boolean hasTelephony = false;

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            final int phoneType = tm.getPhoneType();

            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    //-----------------------------------------------------------------------//

    private void requestSettingsPermission(int requestCode, int index)
    {
        // The request is stored first so onActivityResult can resume it through
        // setSoundWithPermission after the user comes back from the system settings screen.
        pendingRequestCode = requestCode;
        pendingRequestArg = index;

        final String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system write-settings page for this package. Request code
                            // 50 is what onActivityResult matches, and the pending fields stay set
                            // for it.
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.garvalix.mp3.offline.sheikh.saud.shuraim"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Both buttons share this listener, so anything other than the positive
                        // button drops the pending request.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Dismissing the dialog without a button also drops the pending request.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showConfirmDialog(message, listener, onCancel);
    }

    //-----------------------------------------------------------------------//

    private void setSoundWithPermission(int requestCode, int index)
    {
        // Second gate after WRITE_SETTINGS: external storage write permission. With it granted the
        // sound is set at once; otherwise a rationale dialog or a direct system request follows,
        // and onRequestPermissionsResult finishes the job using pendingRequestArg.
        pendingRequestCode = requestCode;
        pendingRequestArg = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the request code is
                                // the one onRequestPermissionsResult expects to find pending.
                                ActivityCompat.requestPermissions(Audio454339.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(message, listener, onCancel);
            }
            else
            {
                // No rationale needed: the system prompt appears directly and its answer arrives
                // in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm types; any other
            // code sets nothing but still clears the pending fields below.
            switch (requestCode)
            {
                case 1:
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    //-----------------------------------------------------------------------//

    private void setAsSound(int index, int type)
    {
        // Checks run in order and the first failure shows a toast and stops: storage mounted,
        // playlist present, index valid, item not a live stream, and, for ringtones only,
        // telephony present. On success the work goes to SetRingtoneService, which reports back by
        // broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // isValidIndex guards getItem; an index of -1, the cleared pendingRequestArg
                // value, gives null here and so the error toast.
                final AudioItem selected = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (selected != null)
                {
                    if (selected.source.isLiveStream())
                    {
                        final String message;

                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager types; every caller in this file passes one of those.
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String message;

            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    //-----------------------------------------------------------------------//

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // The manager answers by local broadcast with PLAYLIST_LOADED, or with
        // PLAYLIST_NOT_LOADED, on which PlaylistManagerReceiver expands the resources instead. The
        // age limit is passed through unchanged: onCreate gives 0 when track info is involved and
        // a day otherwise, onRestart a day.
        final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.action.LOAD", null, this, Audio454339_PlaylistManager.class);

        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio454339_playlist.json");
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    //-----------------------------------------------------------------------//

    private void expandPlaylist()
    {
        // Uses the application context for the intent; the result comes back as PLAYLIST_EXPANDED
        // or as an ERROR broadcast carrying ERROR_EXPANDING.
        final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio454339_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);

        // A builder without withResources, using the same key and id as the one in onCreate, is
        // stored as the loaded playlist before the EXPAND request. The resource arrays named in
        // the intent supply the tracks.
        builder.key = "Audio454339/playlist_875122_391844_454339";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio454339_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454339_track_files);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454339_track_titles);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454339_track_descriptions);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454339_track_types);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio454339_playlist.json");
        // Asks the manager to write the expanded playlist to the same file; the PLAYLIST_EXPANDED
        // handler, unlike the PLAYLIST_LOADED one, does not call savePlaylist.
        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh progress stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    //-----------------------------------------------------------------------//

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is not found yet, so later comparisons and the
        // saved bundle still see the latest title.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    //-----------------------------------------------------------------------//

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    //-----------------------------------------------------------------------//

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    //-----------------------------------------------------------------------//

    private void resetSeekBar()
    {
        // Used when the player reports Stopped; the bar returns to the start and the current time
        // to 0:00, while the total time is left as it was.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    //-----------------------------------------------------------------------//

    private void playTrack(int index)
    {
        // The index is stored on this screen's playlist before anything else, so it moves even
        // when the service is unavailable and nothing plays.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter; without an adapter item or a service the call ends
        // after the index change.
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            // The service gets this playlist each time, with startIndex reset and autoplay off;
            // the track index travels in the play intent instead.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;

            // With the binding lost, a new bind is made with the same intent; otherwise the seek
            // bar is refreshed against the now-playing state at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    //-----------------------------------------------------------------------//

    private void setRepeatMode(RepeatMode mode, String message)
    {
        // Applies the mode to the service, this playlist and the indicator, then stores it;
        // getRepeatMode reads the preference first, so the stored value is what later reads and
        // menus see.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode right after this already sees
                // the new value.
                editor.commit();
            }
        }

        // Menu paths pass null and stay silent; the indicator button passes a message.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    //-----------------------------------------------------------------------//

    private void setPlaylistMode(ShuffleMode shuffleMode, String message)
    {
        // Only SHUFFLE reorders here, followed by a full list redraw; SEQUENTIAL only sets the
        // mode field on the playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        // The service may hold its own playlist object. It is shuffled separately unless it is the
        // very instance just shuffled above, so a shared instance, as set up in
        // onServiceConnected, is not shuffled twice.
        final Playlist plist = (audioService != null) ? audioService.getPlaylist() : null;

        if (plist != null)
        {
            plist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                boolean shuffle = false;

                if (playlist != null)
                {
                    if (!plist.isSameInstance(playlist))
                    {
                        shuffle = true;
                    }
                }
                else
                {
                    shuffle = true;
                }

                if (shuffle)
                {
                    plist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    //-----------------------------------------------------------------------//

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //-----------------------------------------------------------------------//

    private void updateRepeatIndicator(RepeatMode mode)
    {
        // OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in activeColor.
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            final int color;

            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    // color is final and unassigned on this path, so the tint is applied here and
                    // the method returns before the shared setColorFilter below.
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //-----------------------------------------------------------------------//

    private void updateShuffleIndicator(ShuffleMode mode)
    {
        // SEQUENTIAL, and any other unlisted value, resets the drawable and uses inactiveColor;
        // SHUFFLE keeps the current drawable and only changes the tint to activeColor.
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            final int color;

            switch (mode)
            {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //-----------------------------------------------------------------------//

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel)
    {
        // Both buttons get the same listener, so callers tell them apart by the which argument;
        // the cancel listener covers dismissal by back or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel).create().show();
    }

    //-----------------------------------------------------------------------//

    private void showRefreshAction()
    {
        // If the menu item exists it is expanded now; otherwise progressWhenReady records the wish
        // and onCreateOptionsMenu calls this again once the item has been found.
        boolean show = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            show = false;
        }

        progressWhenReady = show;
    }

    //-----------------------------------------------------------------------//

    private void hideRefreshAction()
    {
        // Clears progressWhenReady too, so a menu built later does not bring the progress back.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    //-----------------------------------------------------------------------//

    private void updatePlayPauseButtons(boolean playerActive)
    {
        // Pause is shown only while the service is active on this screen's playlist; in every
        // other case play is shown, and exactly one of the two is visible when both views exist.
        final boolean isPlaying = playerActive && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    //-----------------------------------------------------------------------//

    private void updateSeekBar()
    {
        // Looks the bar up every time instead of reusing the field, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Enabled only while the service plays this screen's playlist; otherwise the else
            // branch puts every control into the idle state.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Max is the service's duration, so progress and position are in the same
                    // units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only when no title view is known yet or the
                    // status shows the no_track text, so a title already set from a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    final int curPos = audioService.getCurrentPosition();

                    // A position of -1 is treated as unknown and shown as the start.
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormat.format(curPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();

                    setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progressUpdater loop, which keeps posting itself
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces the old one each call. Only user drags seek, and only
                // while this playlist is the one playing; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The play/pause pair follows the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled bar at 0, play button shown, zeroed times, no_track title,
                // blinking stopped and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //-----------------------------------------------------------------------//

    private boolean isNewUrl(String url)
    {
        // A null URL is never new. Example: with lastFailedUrl holding U, isNewUrl(U) is false and
        // isNewUrl of any other non-null URL is true.
        return (url != null && !url.equals(lastFailedUrl));
    }

    //-----------------------------------------------------------------------//

    private boolean isCacheFilePresent(String fileName)
    {
        // False unless the cache service is bound and the name is non-empty; only then is the file
        // at the service's path checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    //-----------------------------------------------------------------------//

    private String getSoundTypeName(int type)
    {
        // Maps the three RingtoneManager types to display strings for toasts; any other value
        // throws IllegalArgumentException.
        final int res;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    //-----------------------------------------------------------------------//

    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        // Fetch state is cleared at once; the dialog work itself is posted to the handler and so
        // runs on the main thread whatever thread calls this.
        infoTask = null;
        gettingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removes the progress dialog, id 3, before the info dialog, id 2, is shown.
                    removeDialog(3);

                    final String description;

                    // Null, or the very object TrackInfo.empty() returns, yields a title-only
                    // dialog without a stats section.
                    if (trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        final String newline = System.getProperty("line.separator");

                        // A non-empty info description is appended after a blank line. Example:
                        // title T and description D give T, newline, newline, D, using the
                        // platform line separator.
                        trackTitle = (trackInfo.getDescription().length() > 0) ? item.title + newline + newline + trackInfo.getDescription() : item.title;

                        final StringBuilder dbuilder;
                        // Any non-zero online value counts as online.
                        final int status = (trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        dbuilder = new StringBuilder();
                        dbuilder.append(getString(status)).append(newline);
                        dbuilder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newline);
                        dbuilder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(newline);
                        dbuilder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(newline);
                        dbuilder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        description = dbuilder.toString();
                    }
                    else
                    {
                        trackTitle = item.title;
                        description = "";
                    }

                    // The server stats fill the shoutcast section; artist, album and year are
                    // emptied so their sections hide, and the item's own description fills the
                    // last section.
                    trackShoutcast = description;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a restored one uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    //-----------------------------------------------------------------------//

    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the service's place in it. If the service
        // holds a playlist that is not contentEquals to this screen's and not matches newPlaylist, the
        // method returns without touching the service, so that other list keeps playing. If
        // audioService or newPlaylist is null, nothing happens.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.initialize();

                // When oldPlaylist.contentEquals(playlist) is true, the index recovery below is skipped.
                // Only the player state is copied, and newPlaylist keeps the index it already has.
                if (!oldPlaylist.contentEquals(playlist))
                {
                    if (!oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the current item is searched in newPlaylist, first as the same
                    // item and then by URI. Example: old index 4 no longer holds the playing item,
                    // which sits at 2 in newPlaylist, so 2 is used.
                    int newIndex = oldPlaylist.getCurrentIndex();

                    if (newIndex == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            newIndex = newPlaylist.indexOf(item);

                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copied whenever the service already had a playlist, including the case where
                // contentEquals skipped the index recovery.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // startIndex is reset to 0 whenever a playlist is handed over, as everywhere else in
            // this file.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //-----------------------------------------------------------------------//

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454339_activity_title);

        // The controls layout is inflated into the stub; setInflatedId(NO_ID) keeps the id given
        // in the music_controls layout itself rather than overriding it.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick; a button missing from the layout is simply
        // skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks from here on, so the layout has to contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes to the row data do not resize the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance; the share fallback passes it to ThemeHelper.getStationName.
        if (themeIndex == -1)
        {
            themeIndex = ThemeHelper.getThemeResId(this);
        }

        boolean hasTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Restores what onSaveInstanceState wrote under the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved gettingItem means a track info fetch was under way; like an open info
            // dialog, it forces a fresh playlist load below.
            if (gettingItem != null)
            {
                hasTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                // Puts the saved title back on screen before the service reconnects.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track to start. refreshList or onServiceConnected uses it once and then
            // resets it; a recreated screen has already played it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Figure out where to get the playlist
        if (!Audio454339_PlaylistManager.isLoadingOrExpanding(this))
        {
            // A new request is made only when the manager is idle. Expandable playlists go through
            // the manager; others are built from resources right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio454339_track_types, R.array.Audio454339_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: with the info dialog open or a fetch pending the age is 0, otherwise
                // DateUtils.DAY_IN_MILLIS, one day.
                final long maxPlaylistAge = (showingTrackInfo || hasTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays and shown at once. audioService is still null here, since binding starts
                // in onStart, so any autoplay waits for onServiceConnected.
                final Playlist.Builder builder = new Playlist.Builder(this);

                builder.key = "Audio454339/playlist_875122_391844_454339";

                final Playlist.Builder tracksBuilder = builder.withResources(this, R.array.Audio454339_track_files, R.array.Audio454339_track_titles, R.array.Audio454339_track_descriptions, R.array.Audio454339_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // The manager is busy: no new request is made, and the pending result arrives through
            // the receiver registered in onStart. A fresh start recomputes the flags; a recreated
            // screen keeps the bundle's values.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio454339_track_types, R.array.Audio454339_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows progress for an expansion that is already running.
            if (Audio454339_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take its colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    //-----------------------------------------------------------------------//

    private void applyToolbarTheme(int color)
    {
        // -1 means take the colour from the toolbar theme; if there is none, activeColor keeps its
        // previous value.
        if (color == -1)
        {
            final int toolbarTheme = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.themeColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor and becomes a secondary colour derived from it
        // when a toolbar theme exists.
        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        // Transport buttons, title and times take activeColor; shuffle and repeat start in
        // inactiveColor until their update methods retint them.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }

        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(activeColor);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null)
        {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null)
        {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null)
        {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(activeColor);
        }
    }

    //-----------------------------------------------------------------------//

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //-----------------------------------------------------------------------//

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //-----------------------------------------------------------------------//

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //-----------------------------------------------------------------------//

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    //-----------------------------------------------------------------------//

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        final LinearLayout layout;

        // A colour of -1 leaves the controls background unchanged, but the text colour is still
        // applied; a text colour of -1 falls back to the theme inside applyToolbarTheme.
        if (color != -1)
        {
            toolbarColor = color;
            layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    //-----------------------------------------------------------------------//

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio454339_activity_title);
    }

    //-----------------------------------------------------------------------//

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void onUserLeaveHint()
    {
    }

    //-----------------------------------------------------------------------//

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog id 3 is the progress dialog shown while track info loads; id 2 is the track info
        // dialog; other ids go to the superclass.
        switch (id)
        {
            case 3:
                {
                    final ProgressDialog dialog = new ProgressDialog(this);

                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // When a loader is running, cancelling the wait cancels it, clears the fetch
                    // state and removes the dialog so the next showDialog(3) builds it anew.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                gettingItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                    return dialog;
                }
            case 2:
                {
                    // The inflated view is kept so onPrepareDialog can fill it and
                    // onSaveInstanceState can read its scroll position.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                    return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog clears the flag, so a recreated screen does
                                // not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }
        }

        return super.onCreateDialog(id);
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showing of a managed dialog: for id 2 it fills the sections, for id 3
        // it starts the fetch.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    final String text = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);

                    title.setText(text);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section below follows one rule: non-empty text shows heading, rule and
                // text; otherwise all three are GONE.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutHeading != null)
                    {
                        shoutHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutLine != null)
                    {
                        shoutLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutText != null)
                    {
                        shoutText.setText(trackShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutHeading != null)
                    {
                        shoutHeading.setVisibility(View.GONE);
                    }

                    if (shoutLine != null)
                    {
                        shoutLine.setVisibility(View.GONE);
                    }

                    if (shoutText != null)
                    {
                        shoutText.setVisibility(View.GONE);
                    }
                }

                final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descHeading != null)
                    {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null)
                    {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if (descText != null)
                    {
                        descText.setText(trackDescription);
                        descText.setVisibility(View.VISIBLE);

                        // The scroll is restored in a post so it happens after the dialog has been
                        // laid out; only this branch restores it.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null)
                        {
                            scroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descHeading != null)
                    {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descLine != null)
                    {
                        descLine.setVisibility(View.GONE);
                    }

                    if (descText != null)
                    {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // A null gettingItem means there is nothing to fetch, and the error runnable is posted
            // instead.
            final AudioItem item = gettingItem;

            if (item != null)
            {
                // For a live stream, server stats are fetched from item.uri unless that URL is the
                // one recorded in lastFailedUrl. In that case empty info is shown at once.
                if (item.source.isLiveStream())
                {
                    if (isNewUrl(item.uri))
                    {
                        gettingItem = item;

                        // The listener is given this activity and the item; the loader receives
                        // the stream URL.
                        final TrackInfoLoader.Listener callback = new Audio454339StreamInfoListener(this, item);
                        final TrackInfoLoader task = new TrackInfoLoader(callback);

                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else
                {
                    // Non-live items have their tags read, from an asset file descriptor for
                    // bundled tracks or from the URI otherwise.
                    gettingItem = item;

                    final TrackTagsListener callback = new Audio454339TagsListener(this, item);

                    if (item.isAsset())
                    {
                        final TrackInfoFileLoader task = new TrackInfoFileLoader(callback);

                        infoTask = task;

                        try
                        {
                            // Asset paths are prefixed with the playlist folder when there is one.
                            // Example: folder audio and uri a.mp3 open audio/a.mp3.
                            String path = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }

                            final AssetFileDescriptor afd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException ioe)
                        {
                            // An asset that cannot be opened clears the fetch state and shows the
                            // item's own info through a posted runnable.
                            ioe.printStackTrace();

                            infoTask = null;
                            gettingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio454339ShowItemInfo(this, item));
                            }
                        }
                    }
                    else
                    {
                        final TrackInfoStreamLoader task = new TrackInfoStreamLoader(callback);

                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Audio454339ShowTrackInfoError(this));
                }
            }
        }
    }

    //-----------------------------------------------------------------------//

    private void savePlaylist()
    {
        // The playlist is published as the loaded one before the SAVE request goes out, so the
        // manager has it to write.
        final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.action.SAVE", null, this, Audio454339_PlaylistManager.class);

        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio454339_playlist.json");
        Audio454339_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    //-----------------------------------------------------------------------//

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //-----------------------------------------------------------------------//

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys here must match the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        // Written only while a fetch is under way; onCreate treats its presence as a pending
        // fetch.
        if (gettingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //-----------------------------------------------------------------------//

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //-----------------------------------------------------------------------//

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //-----------------------------------------------------------------------//

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity; doInBackground dereferences it, so it has to be set before execute.
         */
        Audio454339 activity;

        CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reconciles cache records with files on disk and with the player. Pinned items lose
            // the pin when caching is off or the file is gone; unpinned DOWNLOADED items are
            // pinned when the file exists and reset to NONE when not. The result tells
            // onPostExecute whether any record changed.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                final boolean hasCacheAccess = NetworkChecks.isCachingEnabled();
                final boolean autoDownloadEnabled = NetworkChecks.isDownloadingEnabled();

                if (activity.audioService != null)
                {
                    final boolean sameAsService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The playing item counts only when the service plays this screen's playlist;
                    // otherwise each item is compared against AudioItem.empty().
                    final AudioItem current = (sameAsService) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();

                    changed = false;

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            final String url = item.uri;
                            final boolean matches = item.matches(current);

                            if (activity.cacheService.hasItem(url))
                            {
                                final CacheItem result = activity.cacheService.getItem(url);

                                if (result.pinned)
                                {
                                    if (!(hasCacheAccess && activity.isCacheFilePresent(result.fileName)))
                                    {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (result.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (hasCacheAccess && activity.isCacheFilePresent(result.fileName))
                                    {
                                        activity.cacheService.setPinned(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState state = result.state;

                                // QUEUED records are enqueued again when automatic downloads are
                                // on, for cacheable items that are not live streams.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                    {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsService || !matches))
                                {
                                    // A PLAYING or STREAMING record for an item other than the one
                                    // the service is playing becomes STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record follows the player: playing while
                            // streaming gives STREAMING, playing otherwise PLAYING, paused PAUSED,
                            // and any other player state leaves the record alone through continue.
                            if (sameAsService && matches)
                            {
                                final CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pin reconciliation runs; player states in the
                    // records are left as they are.
                    final int size = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            final String url = item.uri;

                            if (activity.cacheService.hasItem(url))
                            {
                                final CacheItem result = activity.cacheService.getItem(url);

                                if (result.pinned)
                                {
                                    if (hasCacheAccess && activity.isCacheFilePresent(result.fileName))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setPinned(url, false);
                                }
                                else
                                {
                                    if (result.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (hasCacheAccess && activity.isCacheFilePresent(result.fileName))
                                    {
                                        activity.cacheService.setPinned(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean changed = (Boolean) result;

            // The list is redrawn only when the task was not cancelled and some record changed.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //-----------------------------------------------------------------------//

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service comes from the LocalBinder's reference. switchCache is called before
            // mergeAndDelete, with audio_cache.dat first and this screen's own file second.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio454339_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A disconnect drops pendingFetch as well.
            pendingFetch = null;
        }
    };

    //-----------------------------------------------------------------------//

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // audioService is read from the binder's reference and checked for null in the steps
            // below.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls reflect the service's state as soon as it is reachable.
            updateSeekBar();

            // A service found paused on this playlist brings back the blinking time display.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist plist = audioService.getPlaylist();

                // An empty service playlist counts as none.
                if (plist != null && plist.size() != 0)
                {
                    // When the service already holds a matching playlist, its instance is adopted
                    // here and in the adapter, so index, shuffle order and player state are
                    // shared. A non-matching service playlist is left alone and keeps playing.
                    if (playlist.matches(plist))
                    {
                        playlist = plist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(plist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so hand it this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over refreshPending; both are cleared so a later
                // reconnection does not start them again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the stored preferences once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    //-----------------------------------------------------------------------//

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are checked again on return. EXPANDED expands once more, and
        // SAVED reloads the saved file with a one-day limit.
        if (playlistExpandable)
        {
            AdLoader.refreshAd();

            final PlaylistStatus status = Audio454339_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; the flags stop a second bind while the first is pending or live.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            final Intent startIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // One receiver handles all five player broadcasts; it ignores them while the service
            // plays another playlist.
            final IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.STATE_CHANGED");

            filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Results from SetRingtoneService.
            final IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            final IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null, so the idle state shows until
        // onServiceConnected updates it.
        updateSeekBar();
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //-----------------------------------------------------------------------//

    private void savePlaylistState()
    {
        // Saves the first fully visible row, or 0 when none is fully visible; refreshList scrolls
        // back to it. The playlist's player state and current index go into the same per-activity
        // preferences.
        if (layoutManager != null)
        {
            final int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int index = (firstItem != -1) ? firstItem : 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on the way out unless the manager is already saving or
        // expanding.
        if (playlistExpandable)
        {
            if (!Audio454339_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset together so the next onStart binds again. A bind still waiting
        // for its connection, or whose service disconnected, is released too.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are registered only between onStart and onStop; each field is nulled so
        // onStart registers a fresh one next time.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so onStart and the setters look them up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is hidden when the screen stops.
        hideRefreshAction();
    }

    //-----------------------------------------------------------------------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when enabled and removed
        // otherwise.
        if (shareMenuEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; progress requested before the menu
        // existed is shown now that the item is there.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //-----------------------------------------------------------------------//

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the stored modes; any shuffle
        // mode other than SEQUENTIAL checks the on entry, and an unlisted repeat mode checks off.
        final MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (modeMenuItem != null)
        {
            final SubMenu submenu = modeMenuItem.getSubMenu();

            if (submenu != null)
            {
                final ShuffleMode mode = getShuffleMode();
                int menuItemId = 0;

                menuItemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                final MenuItem menuItem = submenu.findItem(menuItemId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null)
        {
            final SubMenu submenu = repeatModeMenuItem.getSubMenu();

            if (submenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int menuItemId = 0;

                switch (mode)
                {
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem menuItem = submenu.findItem(menuItemId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //-----------------------------------------------------------------------//

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handled items return true; when handled is false the superclass gets the item at the end
        // and decides.
        boolean handled = true;

        final int id = menuItem.getItemId();

        switch (id)
        {
            case R.id.share:
                {
                    // Text comes from the service's current track when it has one: its title,
                    // unless that is the no_track placeholder, then its web URL. Otherwise the
                    // local playlist's current item is formatted by buildNowPlayingText.
                    String nowPlayingText = "";
                    final Intent shareIntent;

                    if (audioService != null && audioService.hasTrack())
                    {
                        final String title = audioService.getTrackTitle();

                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }

                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null && item.hasWebUri())
                        {
                            if (nowPlayingText.length() > 0)
                            {
                                nowPlayingText += " ";
                            }

                            nowPlayingText += item.uri;
                        }
                    }
                    else
                    {
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                            final AudioItem item = playlist.getCurrentItem();

                            nowPlayingText = buildNowPlayingText(item);
                        }
                    }

                    // The fallback catches an empty result. Example: a service track whose title
                    // is the no_track text and which has no web URL leaves the text empty, so the
                    // station name is shared instead.
                    if (nowPlayingText.length() == 0)
                    {
                        final String name = ThemeHelper.getStationName(this, themeIndex);

                        nowPlayingText = getString(R.string.listening_to, name);
                    }

                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                    break;
                }
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
                }
            case R.id.refresh:
                {
                    // The list position is saved before the expansion replaces the list, so
                    // refreshList can scroll back to it.
                    savePlaylistState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
            // The repeat entries act only with a playlist loaded; without one they pass to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            // The shuffle mode changes, and handled stays false so the superclass also sees the
            // item and decides the return value.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                {
                    // Stop goes to the service as an intent; nothing happens without a service.
                    if (audioService != null)
                    {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;
                }
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(menuItem))
            {
                handled = false;
            }
            else
            {
                handled = true;
            }
        }

        return handled;
    }

    //-----------------------------------------------------------------------//

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu adds entries with the command as group id and the list position
        // as item id, so both are read back here; an item id of NO_ID goes to the superclass.
        final int listIndex = item.getItemId();

        if (listIndex == View.NO_ID)
        {
            return super.onContextItemSelected(item);
        }

        final int cmd = item.getGroupId();

        switch (cmd)
        {
            // Each sound entry checks WRITE_SETTINGS first; without it the settings dialog runs
            // and onActivityResult resumes with the same request code and index.
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, listIndex);
                    }
                    else
                    {
                        requestSettingsPermission(1, listIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, listIndex);
                    }
                    else
                    {
                        requestSettingsPermission(2, listIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, listIndex);
                    }
                    else
                    {
                        requestSettingsPermission(3, listIndex);
                    }
                }
                break;
            // Shares the chosen row's formatted text, falling back to the station name when that
            // text is empty.
            case 4: // share
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0)
                            {
                                final String name = ThemeHelper.getStationName(this, themeIndex);

                                nowPlayingText = getString(R.string.listening_to, name);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the row's item and shows the progress dialog; onPrepareDialog for id 3 then
            // starts the fetch.
            case 6: // track info
                if (playlist != null)
                {
                    final AudioItem selected = playlist.getItem(listIndex);

                    if (selected != null)
                    {
                        selected.source.isLiveStream();

                        gettingItem = selected;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PendingIntent for the audio service's play action is built and
            // handed to the download request as its autoplay intent. The play intent also carries
            // a PendingIntent that reloads this screen's playlist file through the manager.
            case 11: // download and play
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                    {
                        final int requestId = RequestIds.next();
                        final Playlist pl = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);

                        if (pl != null)
                        {
                            playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_MANAGER_PREFIX", Audio454339_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TITLE", title);
                        }

                        final Intent loadPLIntent = Audio454339_PlaylistManager.createLoadIntent(this, "Audio454339_playlist.json");

                        playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadPLIntent, 0));

                        final PendingIntent playPending = PendingIntent.getService(this, requestId, playIntent, 0);

                        // Without a play PendingIntent no download starts and an error toast
                        // shows.
                        if (playPending == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A direct call when the cache service is bound; otherwise an intent asks
                        // AudioCacheService to download with autoplay.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, playPending);
                        }
                        else
                        {
                            final Intent dlIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            dlIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY_INTENT", playPending);
                            startService(dlIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only: enqueued on the bound cache service, or sent as a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: // download
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            final Intent dlIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            dlIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && cacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: // play
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            // For the playing track the player also seeks to 0; for any other row only the cache's
            // stored progress is reset, which needs the cache service. The list is redrawn when
            // anything was reset.
            case 18: // reset position
                if (audioService != null && playlist != null)
                {
                    boolean positionReset = false;
                    final boolean editingPlayingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);

                    if (editingPlayingTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.uriAt(listIndex), 0);
                        }

                        positionReset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.uriAt(listIndex), 0);
                        positionReset = true;
                    }

                    if (positionReset)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete file
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null)
                    {
                        // Deletes directly through the bound cache service, or by a DELETE intent
                        // when it is not bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            final Intent deleteIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //-----------------------------------------------------------------------//

    private void refreshList()
    {
        final int index;

        // Without the list view there is nothing to show yet.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as selection and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454339);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Scrolls back to the row saved by savePlaylistState, or the top when none was saved.
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and the service; otherwise it waits for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean sameAsService = playlist.matches(audioService.getPlaylist());

                // Starts playback only when the service is stopped, or when it is paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is cleared even when nothing started. Example: the service already
                // playing this playlist keeps playing, and the request is dropped.
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                final boolean sameAsService = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                {
                    playTrack(0);
                }
            }
            else
            {
                // No autoplay request: refreshPending is already false, so the method returns
                // without touching it.
                return;
            }

            refreshPending = false;
        }
    }

    //-----------------------------------------------------------------------//

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Re-posts itself every 1000 ms while the service plays; the loop ends once it is not
            // playing, the service is gone or seekBar is null.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int curPos = audioService.getCurrentPosition();

                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormat.format(curPos));
                    }
                    else
                    {
                        // The -1 goes to setProgress as is; ProgressBar clamps it into its range,
                        // so the bar shows the start.
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //-----------------------------------------------------------------------//

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.STATE");

                intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);

                // The STATE extra has to be a PlayerState constant name for valueOf.
                final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState)
                {
                    // Preparing: the service's title shows, the pause button is offered, blinking
                    // stops and the position resets.
                    case Preparing:
                        if (audioService != null)
                        {
                            final String title = audioService.getTrackTitle();

                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Playing: updateSeekBar refreshes title, times and the progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button returns and the current time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped: position resets, and a real title is cleared to an empty string
                    // while the no_track placeholder is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seeks reported by the service move the bar and time label once seekBar has been
                // found.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

                return;
            }
            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows the no_track placeholder. While the player is stopped and a
                // real title is on screen, new text is replaced by an empty string.
                String playing = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.NOW_PLAYING_TEXT");

                if (playing == null || playing.length() == 0)
                {
                    playing = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    playing = "";
                }

                setTrackTitle(playing);
            }
            else if (!"com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.TRACK_CHANGED".equals(action)
                && "com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.ERROR".equals(action))
            {
                // Errors show their message in the title line; TRACK_CHANGED reaches none of these
                // branches and is ignored.
                final String error = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    //-----------------------------------------------------------------------//

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new playlist to the service if it is not playing another one.
                final boolean syncSuccess = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // syncSuccess above was computed against the playlist about to be replaced. Repeat
                // and shuffle come from preferences and override whatever the loaded file held.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio454339_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithServicePlaylist keeps the service's position; refreshList then
                    // rebuilds the rows and may autoplay.
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();

                    // The service is then pointed at this playlist if it had none or was on the
                    // replaced one.
                    if (syncSuccess)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls follow the new playlist, and a paused service playing it resumes
                    // the blinking.
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the playlist is built by expanding the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except the save; expandPlaylist already passed
                // SAVE_AFTER_EXPANDING.
                final boolean syncSuccess = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pl = Audio454339_PlaylistManager.getLoadedPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncSuccess)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress from expandPlaylist ends here, whether or not a playlist was published.
                hideRefreshAction();
            }
            else if (!"com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio454339.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes the screen, by hiding the refresh progress; saving
                // and loading errors are ignored, and PLAYLIST_SAVED reaches no branch.
                final String statusString = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name for valueOf.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------//

    private void stopBlinking()
    {
        // Stops only when the time view is known, and leaves it visible so blinking never ends
        // with the time hidden.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //-----------------------------------------------------------------------//

    private boolean isPlayingPlaylist()
    {
        // Compares with matches rather than by reference.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    //-----------------------------------------------------------------------//

    @Override
    public void onClick(View v)
    {
        // Transport and indicator buttons land here and are told apart by view id.
        if (v != null)
        {
            final int id = v.getId();

            if (id == R.id.play)
            {
                // Play hands this playlist to the service and plays its current index, or 0 with
                // no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on this playlist the previous action goes to it; otherwise only
                // this playlist's selection moves back and the rows are redrawn, with no playback.
                if (isPlayingPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Next mirrors prev: the service gets the next action when it plays this playlist,
                // otherwise only the local selection advances, as a manual move.
                if (isPlayingPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE with a matching toast.
                final ShuffleMode newMode;
                final ShuffleMode currentMode = getShuffleMode();
                final String message;

                if (currentMode == ShuffleMode.SEQUENTIAL)
                {
                    newMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(newMode, message);
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast;
                // an unlisted mode leaves everything as it is.
                final RepeatMode currentMode = getRepeatMode();
                final RepeatMode newMode;
                final String message;

                switch (currentMode)
                {
                    case OFF:
                        newMode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }

                setRepeatMode(newMode, message);
            }
        }
    }

    //-----------------------------------------------------------------------//

    private SharedPreferences getPrefs()
    {
        // A fixed preference file for shuffle and repeat, separate from the per-activity
        // getPreferences file that savePlaylistState and refreshList use.
        return getSharedPreferences("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioActivity", MODE_PRIVATE);
    }

    //-----------------------------------------------------------------------//

    private RepeatMode getRepeatMode()
    {
        // The stored name wins. Because OFF is the getString default, repeatMode stays null only
        // if prefs is null, and then playlist, service and OFF are tried in that order.
        final SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = null;

        if (prefs != null)
        {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    //-----------------------------------------------------------------------//

    private ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
        final SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = null;

        if (prefs != null)
        {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    //-----------------------------------------------------------------------//

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "title (album, artist, year)" from the non-empty parts. For example, title "T"
        // with album "A" and artist "B" gives "T (A, B)". With none of the three parts there are
        // no brackets. The URL is appended when hasWebUri() is true, and an item without a title
        // uses its URL alone. The result is always wrapped in listening_to, even for a null item.
        String nowPlayingText = "";

        // Example: title T with artist B and year Y gives T (B, Y); with only year Y it gives T
        // (Y). A web URI is then appended after one space.
        if (item != null)
        {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean shouldShowAlbum = (album != null && album.length() > 0);
                final boolean shouldShowArtist = (artist != null && artist.length() > 0);
                final boolean shouldShowYear = (year != null && year.length() > 0);

                if (shouldShowAlbum || shouldShowArtist || shouldShowYear)
                {
                    trackTitle += " (";

                    if (shouldShowAlbum)
                    {
                        trackTitle += album;

                        if (shouldShowArtist)
                        {
                            trackTitle += ", " + artist;
                        }

                        if (shouldShowYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (shouldShowArtist)
                    {
                        trackTitle += artist;

                        if (shouldShowYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (shouldShowYear)
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (item.hasWebUri())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                nowPlayingText = trackTitle;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlayingText = item.uri;
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    //-----------------------------------------------------------------------//

    private static String getEventName()
    {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    //-----------------------------------------------------------------------//

    @Override
    public void onItemSelected(int position)
    {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //-----------------------------------------------------------------------//

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the command as group id and the row position as item id, matching
        // onContextItemSelected. Track info is offered only for a real item, and the ringtone
        // entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //-----------------------------------------------------------------------//

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //-----------------------------------------------------------------------//

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //-----------------------------------------------------------------------//

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The row comes from pendingRequestArg; a denied or empty result sets nothing. The pending
        // fields are cleared in every case afterwards.
        switch (requestCode)
        {
            case 1:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
            case 2:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
            case 3:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch and drops the service reference, which
        // onServiceDisconnected leaves in place.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingItem = null;
        audioService = null;

        super.onDestroy();
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 returns from the write-settings page. The result code is not used:
        // canWriteSettings is asked again, and with the grant the stored request resumes through
        // setSoundWithPermission, which may still ask for storage permission.
        switch (requestCode)
        {
            case 50:
                {
                    if (canWriteSettings())
                    {
                        if (pendingRequestCode != -1 && pendingRequestArg != -1)
                        {
                            setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                        }
                    }
                    else
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }

                    break;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //-----------------------------------------------------------------------//
}
