/*
 * Shows one playlist as a list with a playback panel and drives playback through a bound
 * AudioService, updating rows and controls from the service's local broadcasts. The playlist is
 * built from four parallel string-array resources or, when expandable, loaded or expanded by
 * Audio450647_PlaylistManager, which returns it through a static slot and broadcasts to
 * PlaylistManagerReceiver. Most controls act only while isPlayingCurrentPlaylist finds the service
 * on this playlist. onStart binds and registers receivers, and onStop saves, unbinds and
 * unregisters; autoplay waits for both service and playlist. Long-press menus set sounds through a
 * permission chain, share, cache and show track info.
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
import android.support.v7.app.AlertDialog;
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

import com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioService.PlayerState;
import com.garvalix.mp3.offline.sheikh.saud.shuraim.CacheItem.CacheState;
import com.garvalix.mp3.offline.sheikh.saud.shuraim.Playlist.RepeatMode;
import com.garvalix.mp3.offline.sheikh.saud.shuraim.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * An activity that displays the tracks of a playlist, where the user can tap on a row to start
 * playback through {@link AudioService}.  The activity also shows a set of playback controls
 * (play, pause, next, previous, shuffle and repeat) with a seek bar for the current track.
 */
public class Audio450647 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemSelectedListener, AudioListAdapter.ContextMenuListener
{

	private static boolean enabledByDefault = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background colour from the last toolbar swatch that was not -1; onToolbarSwatchReady also
	 * paints the music_controls panel with it.
	 */
	private int toolbarColor;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Intent extra keys
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Key for extra that holds the index of the track to auto-play.
	 */
	public static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Key for extra that indicates if the activity was started from a notification.
	 */
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Dialogs
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	/** Id for the track info dialog. */
	static final int DIALOG_TRACK_INFO = 2;

	/** Id for the getting track info dialog. */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Request codes
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	/** Request code for setting a track as the ringtone. */
	private static final int REQUEST_RINGTONE = 1;

	/** Request code for setting a track as the notification sound. */
	private static final int REQUEST_NOTIFICATION = 2;

	/** Request code for setting a track as the alarm sound. */
	private static final int REQUEST_ALARM = 3;

	/** Request code for the system screen that grants permission to write settings. */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 means not yet chosen; onCreate fills it from ThemeHelper.getThemeResId, and both share
	 * paths pass it to ThemeHelper.getStationName to build fallback text when no track text is
	 * available.
	 */
	int stationId = -1;

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// State variables
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Main playlist of audio items.
	 */
	private Playlist playlist;

	/**
	 * Cache load that is dropped when the cache service disconnects.
	 */
	private AudioCacheController pendingLoad;

	/**
	 * Reference to the {@link android.widget.SeekBar} that shows and changes the position within
	 * the current track.
	 */
	private SeekBar seekBar;
	/**
	 * Reference to a time indicator that displays the current position in the track.
	 */
	private TextView currentTimeView;

	/**
	 * Reference to a time indicator that displays the total length of the track.
	 */
	private TextView totalTimeView;

	/**
	 * Reference to a {@link android.widget.TextView} that displays the title of the track.
	 */
	private TextView trackTitleView;


	/**
	 * Reference to a {@link android.widget.ImageButton} to switch the track to the "Play" state.
	 */
	private ImageButton playButton;

	/**
	 * Reference to a {@link android.widget.ImageButton} to switch the track to the "Pause" state.
	 */
	private ImageButton pauseButton;


	/**
	 * Holds the request code for which a user permission is pending.  This will be one of the {@link #REQUEST_RINGTONE},
	 * {@link #REQUEST_NOTIFICATION}, and {@link #REQUEST_ALARM} constants.  Used because the activity
	 * needs to request uncommon permissions (WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE).
	 */
	private int pendingRequestCode = -1;

	/**
	 * Holds the pending ringtone track that the user wishes to set.  Used because the activity needs
	 * to request uncommon permissions (WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE).
	 */
	private int pendingRingtoneTrack = -1;

	/**
	 * Player type read from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and then reused, so a new message replaces the text of the one
	 * toast instead of queuing another.
	 */
	private Toast toast = null;

	/**
	 * Tints the play, pause, previous and next buttons, the title and time texts, and an active
	 * shuffle or repeat indicator; applyToolbarColors replaces this initial value.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for an inactive shuffle or repeat indicator; applyToolbarColors starts it from
	 * primaryColor and derives it from the toolbar theme when one is set.
	 */
	private int secondaryColor = 0xdfffffff;

	/** Flag indicating whether this activity is bound to {@link AudioService}. */
	private boolean serviceBound = false;
	/** Flag indicating whether this activity is currently waiting for {@link AudioService} to start. */
	private boolean serviceStarting = false;
	/** Flag indicating whether this activity is bound to {@link AudioCacheService}. */
	private boolean cacheBound;

	/** Flags enabling the context menu options for ringtone, notification sound, alarm sound and sharing. */
	private boolean ringtoneEnabled = true;
	/**
	 * Each of these flags is read twice: onCreateItemContextMenu omits the entry when it is false,
	 * and onContextItemSelected checks it again before acting on that group.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/** Flag indicating whether the share action is shown in the options menu. */
	private boolean shareMenuVisible = true;

	/** Rotation of the display when the activity was created. */
	private int lastRotation = -1;

	/**
	 * If non-negative, specifies the track to start playing once the audio service has been bound and the
	 * playlist set.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Specifies whether the first track should be played once the service has been bound and the playlist set.
	 */
	private boolean autoPlayFirst;

	/**
	 * Reference to an {@link AudioService} to use for all track playback functionality.
	 */
	private AudioService audioService;
	/**
	 * Reference to an {@link AudioCacheService} to use for local caching of Web audio resources.
	 */
	private AudioCacheService cacheService;

	/**
	 * Local broadcast manager to receive messages from the services.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Instance of a receiver to handle messages sent from {@link AudioService}.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Instance of a receiver to handle messages sent from {@link SetRingtoneService}.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Instance of a receiver to handle messages sent from {@link Audio450647_PlaylistManager}.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Task for synchronizing the current cache state with the contents of the playlist.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * View used to inflate the track info dialog.
	 */
	private View trackInfoView;

	/**
	 * Stored track info fields and scroll position so they can be recovered after an orientation change.
	 */
	int trackInfoScrollY;
	/**
	 * These fields are written by showTrackInfo and read by onPrepareDialog; an empty or null
	 * value hides that section's heading, line and text together.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Holds the listener and bitrate lines that showTrackInfo builds only from a TrackInfo other
	 * than null or TrackInfo.empty(); otherwise it is an empty string and its section is hidden.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * AudioItem for which the TrackInfo is currently being retrieved.
	 */
	AudioItem pendingTrackItem;


	/**
	 * Task for retrieving track info.
	 */
	MetadataTask currentTask;
	/**
	 * Address compared against a stream's address before its track info is retrieved.
	 */
	volatile String lastFailedUrl;

	/**
	 * Variable indicating whether playlist is to be expanded rather than loaded.
	 */
	private boolean playlistExpandable;

	/**
	 * Variable indicating that the activity is being re-created due to a configuration change.
	 */
	private boolean retainingConfig;

	/**
	 * Text currently shown as the track title.
	 */
	private String statusText;

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// GUI elements
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	/** Reference to a {@link RecyclerView} used to display the list of tracks. */
	protected RecyclerView recyclerView;

	/** Layout manager for the {@link #recyclerView}. */
	protected LinearLayoutManager layoutManager;

	/**
	 * Reference to the refresh {@link MenuItem} whose action view shows the progress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Variable indicating that the progress should start once the
	 * action item has been retrieved.  Only ever true if <code>refreshMenuItem</code>
	 * is <code>null</code>.
	 */
	private boolean refreshSpinning;

	/**
	 * Variable indicating whether the refresh option is relevant to the current activity.
	 */
	private boolean needRefresh;

	/**
	 * Variable indicating that the user has requested that the current track info be shown.
	 */
	boolean showingTrackInfo;


    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Blinking and progress updates
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	/** Handler used to post updates of the track info dialogs. */
	private final Handler handler = new Handler();

	/**
	 * Flag indicating whether the time display is currently visible.  Toggled to make the time
	 * display blink while playback is paused.
	 */
	private boolean timeVisible = false;

	/**
	 * Each run flips the time display. timeVisible holds the visibility to apply on the next run,
	 * and a null view leaves the state unchanged.
	 */
	private BlinkController blinker = new BlinkController(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					// timeVisible starts false, so the first run hides the time, the second shows
					// it again, and so on.
					currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		}
	);

	/**
	 * Runnable invoked at regular intervals to update the progress bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00 in the time text instead of being
					// formatted.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// Rescheduling only while the service plays ends the one-second loop on pause
					// or stop; refreshSeekBarAndControls posts it again when it next sees
					// playback.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Method implementations
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	private static String getEventAction()
	{
		return "Audio".toLowerCase()+"_event";
	}

	private void schedulePlaylistLoad(long maxAgeMillis)
	{
		// maxAgeMillis is passed on to the manager. Callers use one day or 0.
		Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.action.LOAD", null, this, Audio450647_PlaylistManager.class);
		intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio450647_playlist.json");
		intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// The manager replies by local broadcast: PlaylistManagerReceiver adopts a PLAYLIST_LOADED
		// result and falls back to expandPlaylist on PLAYLIST_NOT_LOADED.
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.action.SAVE", null, Audio450647.this, Audio450647_PlaylistManager.class);
		intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio450647_playlist.json");
		// The playlist travels through the manager's static current-playlist slot, not the intent,
		// so it is placed there before the service is started; the file name matches the one
		// schedulePlaylistLoad reads.
		Audio450647_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Installs or refreshes the list adapter, scrolls back to the row stored by savePlaybackState,
	 * then consumes any pending autoplay request. It is called from onCreate and after each loaded
	 * or expanded playlist arrives.
	 */
	private void refreshPlaylistAdapter()
	{
		// Without the list view nothing happens, including the autoplay check below.
		if (recyclerView == null)
		{
			return;
		}

		// Create a new adapter only if there isn't one set already; otherwise, just hand the
		// current adapter the playlist in case it was replaced with an updated copy.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450647));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved position in the list.
		int listIndex = 0;
		// This is the activity's own preferences file, separate from getPrefs; the listIndex key
		// is written by savePlaybackState, and 0 is used when none was stored.
		SharedPreferences statePrefs = getPreferences(MODE_PRIVATE);
		if (statePrefs != null)
		{
			listIndex = statePrefs.getInt("listIndex", listIndex);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Now that the playlist has been initialized, check to see if a track should start playing.
		if ((playlist != null) && (audioService != null))
		{
			// An autoPlayTrack of 0 or more wins over autoPlayFirst, and both flags are cleared
			// whether or not playback starts, so a request runs at most once.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isCurrentPlaylist = playlist.matches(servicePlaylist);

				// Playback starts only on a stopped service, or one paused on another playlist; a
				// playing service is left alone. For example, autoPlayTrack 3 with the service
				// paused on this playlist plays nothing, and the request is dropped.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist)))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isCurrentPlaylist = playlist.matches(servicePlaylist);
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist)))
				{
					playTrackAt(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the audio service, keeping the service's current
	 * track selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no playlist in the service, newPlaylist is handed over unchanged, keeping its
			// own current index and player state.
			if (servicePlaylist != null)
			{
				Playlist.initialize();
				// When the service copy already has the same content as the activity's playlist
				// field, the index search is skipped and only the player state is copied below.
				if (!servicePlaylist.contentEquals(playlist))
				{
					// A service holding an unrelated playlist keeps it: this return skips both the
					// player-state copy and the setPlaylist handover.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's own current index is trusted only if the item there is still
					// the one the service reports as current; otherwise the new copy is searched
					// by item, then by uri.
					int newCurrentIndex = servicePlaylist.getCurrentIndex();
					if ((newCurrentIndex == -1) ||
						(!AudioItem.isSameItem(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newCurrentIndex = newPlaylist.indexOf(currentItem);
							if (newCurrentIndex == -1)
							{
								newCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newCurrentIndex = -1;
						}
					}

					// An index that stays -1 or falls outside newPlaylist leaves the new copy's
					// current index as it was.
					if (newPlaylist.isValidIndex(newCurrentIndex))
					{
						newPlaylist.setCurrentIndex(newCurrentIndex);
					}
				}

				// The new copy carries the service's player state, which savePlaybackState later
				// stores under playerState.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// startIndex is reset on every handover, so playback started from this copy begins
			// at the start of the track.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, stores it under
	 * PLAYLIST_MODE in getPrefs, updates the indicator and optionally shows a toast. With neither
	 * playlist present only the indicator and the preference change.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needToShuffle = true;
				// A service playlist that is the same object as the activity's was already
				// shuffled above, for example after onServiceConnected adopted the service copy,
				// so it is not shuffled a second time.
				if ((playlist != null) && (servicePlaylist.isSameInstance(playlist)))
				{
					needToShuffle = false;
				}

				if (needToShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// getShuffleMode reads this back with ShuffleMode.valueOf, so the stored text must
				// stay an enum constant name; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The SHUFFLE case keeps whatever drawable the button already has and only tints it
	 * primaryColor; SEQUENTIAL and any other mode reset the drawable and tint it secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service receives the mode through setRepeatMode rather than a field on
	 * its playlist; the mode is stored under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
	 * drawable and differ in tint, secondaryColor versus primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null)
		{
			switch (mode)
			{
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both buttons report to the same listener, which must tell them apart by its which argument;
	 * BUTTON_POSITIVE is the only confirming value, and dismissing with back goes to onCancel
	 * instead.
	 */
	private void showConfirmDialog(
		String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this).setMessage(message).
			setPositiveButton(android.R.string.ok, onClick).
			setNegativeButton(android.R.string.cancel, onClick).
			setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Shows exactly one of play or pause. A playing service on another playlist counts as not
	 * playing, so this screen then offers Play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = ((isPlaying) && (isPlayingCurrentPlaylist()));

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Utility methods
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	/** Gets the text shown to the user describing the audio being played. */
	private String listeningText(AudioItem item)
	{
		// Combine all track details to get the listening text.
		String songName = "";
		// A null item leaves songName empty, so the listening_to text is formatted with an empty
		// name.
		if (item != null)
		{
		    if ((item.title != null) && (item.title.length() > 0))
		    {
		    	String album = item.album;
		    	String artist = item.artist;
		    	String year = item.year;

		        boolean hasAlbum = ((album != null) && (album.length() > 0));
		        boolean hasArtist = ((artist != null) && (artist.length() > 0));
		        boolean hasYear = ((year != null) && (year.length() > 0));

		        // The detail part lists album, artist and year in that order, without the
		        // empty ones. For example, title "A", album "B" and artist "C" give "A (B, C)". A
		        // web uri follows after a space.
		        songName = item.title;
		        if ((hasAlbum) || (hasArtist) || (hasYear))
		        {
		            songName += " (";
		            if (hasAlbum)
		            {
		                songName += album;
		                if (hasArtist)
		                {
		                    songName += ", " + artist;
		                }
		            	if (hasYear)
			            {
			                songName += ", " + year;
			            }
		            }
		            else if (hasArtist)
		            {
		                // Without an album the list starts at the artist; for example title A,
		                // artist C and year Y give A (C, Y).
		                songName += artist;
		                if (hasYear)
		                {
		                    songName += ", " + year;
		                }
		            }
		            else if (hasYear)
		            {
		                // A year alone gives A (Y).
		                songName += year;
		            }
		            songName += ")";
		        }

		        if (item.hasWebUri())
		        {
		            if (songName.length() > 0)
		            {
		                songName += " ";
		            }
		            songName += item.uri;
		        }
		    }
			else
			{
				// With no title, the raw uri is the whole name, whether or not it is a web uri,
				// and album, artist and year are ignored.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					songName = item.uri;
				}
			}
		}
	    return getString(R.string.listening_to, songName);
	}

	/**
	 * Selects the track in the activity's playlist, hands that whole playlist to the service and
	 * asks it, through a play intent carrying the index, to start the track. Used by row taps, the
	 * two play context groups and autoplay.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			// The current index changes even if no adapter item or service is found below, so the
			// list shows the selection without playback.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
	    if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes refreshSeekBarAndControls treat the title as
			// stale and replace it with the service's track title on its next run.
			trackTitleView = null;

			// If AudioService isn't yet connected, bind to it; the service was started above.
			if (!serviceBound)
			{
				// audioService may still be set after onServiceDisconnected cleared serviceBound;
				// binding with the same play intent reconnects, and serviceStarting stops onStart
				// from binding a second time.
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshSeekBarAndControls();
			}
	    }
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named file, apart from the getPreferences file
		// that holds list position and player state.
		return getSharedPreferences("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Writes the first fully visible row, the playlist's player state and its current index to the
	 * activity's preferences; nothing is written when there is no layout manager.
	 */
	private void savePlaybackState()
	{
		int listIndex = 0;
		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// 0.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences statePrefs = getPreferences(MODE_PRIVATE);
			if (statePrefs != null)
			{
				SharedPreferences.Editor stateEditor = statePrefs.edit();
				if (stateEditor != null)
				{
					stateEditor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						stateEditor.putString("playerState", playlist.playerState.name());
						stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					stateEditor.commit();
				}
			}
		}
	}

	/**
	 * Since the preference default is SEQUENTIAL, a non-null preferences object always yields a
	 * mode, and the playlist and service fallbacks run only when getSharedPreferences returns
	 * null. A stored name that is no ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Resolves like getShuffleMode, with OFF as the preference default; the same valueOf rule
	 * applies to the stored REPEAT_MODE name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void showToast(String message)
	{
		// Null and empty messages are ignored, which lets callers pass a null toastMessage to
		// change a mode silently.
		if ((message != null) && (message.length() > 0))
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

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException. setRingtone is only called with the three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Before Android M (API 23) there is no runtime check for writing system settings, so true is
	 * returned; from M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean hasSettingsPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasSettingsPermission = Settings.System.canWrite(this);
		}
		return hasSettingsPermission;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
		// device without a phone, which hides the ringtone entry and blocks setting a ringtone.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the sound type and track so onActivityResult, on return from the system screen, can
	 * continue with requestSoundPermission; a negative button or cancel clears both.
	 */
	private void requestWriteSettingsPermission(int soundType, final int trackIndex)
	{
		// Writing system settings is granted on a system settings screen, so the user is sent
		// there after confirming the dialog.
		pendingRequestCode = soundType;
		pendingRingtoneTrack = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: uri points the system screen at this application's
							// entry.
							intent.setData(Uri.parse("package:" + PACKAGE));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						default:
							pendingRequestCode = -1;
							pendingRingtoneTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneTrack = -1;
				}
			}
		);
	}

	/**
	 * Second step of the sound chain: makes sure WRITE_EXTERNAL_STORAGE is granted, then calls
	 * setRingtone. The sound type doubles as the permission request code, so
	 * onRequestPermissionsResult can tell the three sound types apart and reads the track from
	 * pendingRingtoneTrack.
	 */
	private void requestSoundPermission(int soundType, final int trackIndex)
	{
		pendingRequestCode = soundType;
		pendingRingtoneTrack = trackIndex;

		boolean needsPermission = (ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED);
		if (needsPermission)
		{
			// When the user denied before, a confirm dialog explains the need first; only its
			// positive button goes on to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode still holds soundType here, so the result
									// comes back with one of the REQUEST_ codes.
									ActivityCompat.requestPermissions(Audio450647.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingRingtoneTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneTrack = -1;
						}
					}
				);
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
				return;
			}
		}

		// If we reach this point, we have the WRITE_EXTERNAL_STORAGE permission.
		switch (soundType)
		{
			// The REQUEST_ codes are this class's own numbers, not RingtoneManager types, so each
			// is mapped here; an unknown code sets nothing.
			case REQUEST_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// The request is complete, so the pending pair goes back to -1.
		pendingRequestCode = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * Checks, in order, that external storage is mounted, the index is valid, the item is no live
	 * stream and, for TYPE_RINGTONE only, that the device has telephony; each failure shows a long
	 * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem selectedItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					selectedItem = playlist.getItem(trackIndex);
				}

				if (selectedItem != null)
				{
					if (selectedItem.source.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG
						).show();
					}
					else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// For example, on a device without a phone a notification or alarm sound
						// can still be set; only the ringtone type is refused.
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.AUDIO_ITEM", selectedItem);
						// The playlist folder is sent along; onPrepareDialog also prefixes it to
						// asset uris when opening a track file.
						intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG
			).show();
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Helper methods for text that must be set in named subviews
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	private void setTrackTitle(String newTitle)
	{
		// statusText is updated even when the view cannot be found; it is saved across recreation
		// and compared with the no_track text by refreshSeekBarAndControls and the audio receiver.
		statusText = newTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(newTitle);
		}
	}

	private void setCurrentTimeText(String newTime)
	{
		// Looked up once and then cached; unlike trackTitleView and seekBar, onStop does not drop
		// this reference.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(newTime);
		}
	}

	private void setTotalTimeText(String newTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(newTime);
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Refresh and progress animations
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	private void refreshSeekBarAndControls()
	{
		// Rebuilds the panel from the service. The seek bar is looked up again on every call, so a
		// reference dropped by onStop is restored. With this playlist in the service the bar is
		// enabled and filled; otherwise everything resets to no track.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean isActiveService = false;
			if (audioService != null)
			{
				isActiveService = isPlayingCurrentPlaylist();
			}

			if (isActiveService)
			{
				seekBar.setEnabled(true);

				int trackLength = -1;
				// Without a loaded track the bar only goes back to 0; its maximum, the title and
				// the times keep their earlier values.
				if (audioService.hasTrack())
				{
					trackLength = audioService.getDuration();
					seekBar.setMax(trackLength);

					// The title is replaced only when it is stale: the view was cleared by
					// playTrackAt or onStop, nothing was shown yet, or it shows the no_track text.
					// A title set by a NOW_PLAYING_TEXT_CHANGED broadcast otherwise stays.
					if ((trackTitleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					// Update the progress for the first time.
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 is shown as 0:00.
					trackLength = audioService.getDuration();
					setTotalTimeText(trackLength != -1 ? TimeFormat.format(trackLength) : "0:00");

					// The one-second progress loop is started only while playing; progressUpdater
					// stops posting itself once playback ends.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each refresh. Only user drags count, and
				// they seek only if the service is still on this playlist at drag time, though the
				// time text always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Intentionally blank
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Intentionally blank
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if ((fromUser) && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * This stops the blinker and forces the time display visible. Blinking itself is started
	 * only through blinker.start() when playback pauses.
	 */
	private void stopTimeBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This always clears refreshSpinning, so a call deferred by startRefreshAnimation is dropped
	 * when the expansion has already finished.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * refreshSpinning is also saved in onSaveInstanceState and restored in onCreate, so a spinner
	 * requested before the menu exists survives recreation and onCreateOptionsMenu can replay it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Playlist expansion
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	/** Expands the playlist using the Audio450647_PlaylistManager service. */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio450647_PlaylistManager.class);

		// The manager starts from an empty shell carrying the name, modes and id. The resource
		// arrays must be the same parallel arrays that onCreate passes to withResources.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio450647/playlist_875122_391844_450647";
		builder.source = (Playlist.PlaylistSource.AUTOMATIC);
		builder.shuffleMode = (getShuffleMode());
		builder.repeatMode = (getRepeatMode());
		// The class name is the playlist id, as for the resource-built playlist in onCreate;
		// playItem sends playlist.id to the audio service as PLAYLIST_ID.
		builder.id = (getClass().getName());
		Audio450647_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450647_track_files);
		expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450647_track_titles);
		expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450647_track_descriptions);
		expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450647_track_types);
		expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILENAME", "Audio450647_playlist.json");
		// With SAVE_AFTER_EXPANDING set here, the PLAYLIST_EXPANDED branch, unlike
		// PLAYLIST_LOADED, does not call savePlaylist itself.
		expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner starts after the request is sent and runs until the receiver stops it.
		startRefreshAnimation();
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Static state
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	private static final String PACKAGE = "com.garvalix.mp3.offline.sheikh.saud.shuraim";

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; each value written under a key is
	 * read back under the same key.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Stores lastFailedUrl.
	 */
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";

	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Stores refreshSpinning, so a spinner still waiting for the menu is replayed after
	 * recreation.
	 */
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";


	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * Mirrors AudioService broadcasts in the panel. Registered in onStart and removed in onStop,
	 * so it runs only while this screen is started, and acts only for the playlist this screen
	 * shows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/** Handles a broadcast message (based on the Intent) passed to the receiver. */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				// Ignore messages from the player if it is handling a playlist
				// other than the one currently being viewed.
				return;
			}

			if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.STATE");
				intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlayerState constant; a null or unknown name makes
				// valueOf throw.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state)
				{
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopTimeBlinking();

						// A stopped player shows an empty title rather than the no_track text; the
						// no_track text itself, or a null statusText, is left as it is.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

					case Paused:
						// Pausing shows Play and starts the blinking time; Preparing, Playing and
						// Stopped all stop the blinking.
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}
						break;

					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						// Preparing already counts as playing for the buttons, so Pause shows
						// while the track loads, and the bar and time restart at zero.
						updatePlayPauseButtons(true);
						stopTimeBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// A full refresh sets the bar's maximum and restarts the one-second
						// progress loop for the new track.
						refreshSeekBarAndControls();
						updatePlayPauseButtons(true);
						stopTimeBlinking();

						break;

					default:
						break;
				}

				// Every state change redraws all rows, whatever the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions are applied only once the seek bar reference exists.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.NOW_PLAYING_TEXT");
				// An empty text turns into no_track. A real text is blanked while the player is
				// stopped and a real title is shown; for example a stopped player showing Song A
				// gets an empty title, not the new text.
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					PlayerState state = audioService.getPlayerState();
					if ((state == PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.ERROR_MESSAGE");
				// The error message replaces the title; a broadcast without one leaves it.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Results of setting a ringtone are not shown to the user.
			String action = intent.getAction();
			if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies results from Audio450647_PlaylistManager: a loaded or expanded playlist replaces the
	 * activity's, a missing one triggers expansion, and an expansion error ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced below, so it compares the service with the
				// old playlist: false without a service or when the service plays another list,
				// true when the service has no list or the old one. For example, a service on this
				// screen's earlier copy gives true.
				boolean playNewCopy = !((audioService == null) ||
						((audioService.getPlaylist() != null) &&
						(!audioService.getPlaylist().matches(playlist))));

				// Set the repeat and shuffle modes from the saved preferences, because the loaded
				// playlist may predate user updates.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The new playlist is taken from the manager's static slot, not from the
				// broadcast.
				Playlist loadedPlaylist = Audio450647_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The stored modes override whatever the file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the loaded playlist back to the JSON file.
					savePlaylist();

					// This handover follows the match computed above, not syncServicePlaylist's
					// own test, so a service on the old copy receives the new one with startIndex
					// reset.
					if (playNewCopy)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshSeekBarAndControls();

					if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
						(audioService.getPlayerState() == PlayerState.Paused))
					{
						// Resume blinking if music is currently paused
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Since the playlist couldn't be loaded, expand it instead.
				expandPlaylist();
			}
			else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as PLAYLIST_LOADED, except that savePlaylist, the panel refresh
				// and the blink restart are not done here.
				boolean playNewCopy = !((audioService == null) ||
						((audioService.getPlaylist() != null) &&
						(!audioService.getPlaylist().matches(playlist))));

				// Set the repeat and shuffle modes from the saved preferences, because the expanded
				// playlist may predate user updates.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio450647_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playNewCopy)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// An expansion ends here, on success or on ERROR_EXPANDING. This clears the
				// refreshSpinning flag that expandPlaylist set through startRefreshAnimation.
				stopRefreshAnimation();
			}
			else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant, or valueOf throws; only
				// ERROR_EXPANDING has an effect, ending the spinner.
				String status = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Cache synchronization
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The owning activity; every step reads the playlist and services through this reference.
		 */
		Audio450647 activity;

		/**
		 * True only with a bound cache service, a non-empty file name and an existing file at the
		 * cache service's path for it.
		 */
		private boolean downloadExists(String fileName)
		{
			return ((activity.cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				(new File(activity.cacheService.getFilePath(fileName)).exists()));
		}

		/**
		 * Runs off the main thread and reconciles each playlist item's cache entry with the files
		 * on disk, the caching and download switches, and the live player. Returns a Boolean that
		 * is true when any row may need redrawing; cancellation ends the loop before the next
		 * item.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean repaintNeeded = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean enableCaching = NetworkChecks.isCachingEnabled();
				boolean enableDownloads = NetworkChecks.isDownloadingEnabled();

				if (activity.audioService != null)
				{
					boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist plays, the comparison item is AudioItem.empty(), and
					// the playing-state block below is skipped because isPlayingCurrentPlaylist is
					// false.
					AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);

							if (activity.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.pinned)
								{
									// A pin needs both caching enabled and the file present;
									// missing either unpins the entry.
									if (!((enableCaching) && (downloadExists(cacheItem.fileName))))
									{
										activity.cacheService.setPinned(fromUri, false);
										repaintNeeded = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// A finished, unpinned download is pinned when its file exists
									// with caching on; otherwise its state goes back to NONE. Both
									// cases ask for a repaint.
									if ((enableCaching) && (downloadExists(cacheItem.fileName)))
									{
										activity.cacheService.setPinned(fromUri, true);
									}
									else
									{
										activity.cacheService.setStatus(fromUri, CacheState.NONE);
									}
									repaintNeeded = true;
								}

								CacheState cacheState = cacheItem.state;
								// Queued entries are handed to the download queue only when
								// downloads are enabled and the item is cacheable and not a live
								// stream.
								if ((enableDownloads) && (cacheState == CacheState.QUEUED))
								{
									if ((item.isCacheable()) && (!item.source.isLiveStream()))
									{
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
								{
									// Any entry left PLAYING or STREAMING that is not the current
									// track of this playlist is marked STOPPED.
									if ((!isPlayingCurrentPlaylist) || (!isCurrentTrack))
									{
										activity.cacheService.setStatus(fromUri, CacheState.STOPPED);
										repaintNeeded = true;
									}
								}
							}

							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused, and no change when stopped.
							if ((isPlayingCurrentPlaylist) && (isCurrentTrack))
							{
								CacheState status = null;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										status = CacheState.STREAMING;
									}
									else
									{
										status = CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									status = CacheState.PAUSED;
								}

								if (status != null)
								{
									activity.cacheService.setStatus(fromUri, status);
									repaintNeeded = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the pin and download reconciliation runs;
					// queued downloads and playback states are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (activity.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.pinned)
								{
									if (!((enableCaching) && (downloadExists(cacheItem.fileName))))
									{
										activity.cacheService.setPinned(fromUri, false);
										repaintNeeded = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									if ((enableCaching) && (downloadExists(cacheItem.fileName)))
									{
										activity.cacheService.setPinned(fromUri, true);
									}
									else
									{
										activity.cacheService.setStatus(fromUri, CacheState.NONE);
									}
									repaintNeeded = true;
								}
							}
						}
					}
				}
			}
			return repaintNeeded;
		}

		/**
		 * Runs on the main thread after doInBackground; a cancelled task or one without changes
		 * leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean repaintNeeded = (Boolean)result;
			if ((!isCancelled()) && (repaintNeeded.booleanValue()))
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Service connections
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	/** Defines callbacks for connections to the {@link AudioService}. */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		/**
		 * Connects to the {@link AudioService} once it has been bound to the
		 * activity.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service object comes from the binder's serviceReference; the null checks below
			// allow for it being absent, although serviceBound is set either way.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			// serviceStarting stays true after connecting; onStop clears both flags before the
			// next onStart.
			serviceBound = true;

			// Now that the AudioService is connected, the UI can be updated to the correct state.
			refreshSeekBarAndControls();
			if (audioService != null)
			{
				if ((isPlayingCurrentPlaylist()) && (audioService.getPlayerState() == PlayerState.Paused))
				{
					// Blink the time display if the player is paused
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					boolean offerToUpdate = false;

					// A service with a non-empty playlist keeps it, and the activity adopts that
					// copy only if it matches. A service on another playlist keeps playing, and
					// this screen shows its own list as inactive.
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						offerToUpdate = playlist.matches(servicePlaylist);
					}
					else
					{
						// The audio service has no playlist; hand it the UI playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						audioService.setAutoPlay(false);
					}

					if (offerToUpdate)
					{
						// The service holds the same playlist; use its copy.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioListAdapter != null)
						{
							audioListAdapter.setPlaylist(servicePlaylist);
						}
					}

					// Unlike refreshPlaylistAdapter, autoplay here ignores the player state and
					// starts the requested track whatever the service is doing. On a fresh start
					// the playlist may still be loading; then this block is skipped and
					// refreshPlaylistAdapter handles the request later.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst)
					{
						playTrackAt(0);
						autoPlayFirst = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * Called when the connection to the {@link AudioService} is lost.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference, and playTrackAt rebinds
			// when it sees serviceBound false.
			serviceBound = false;
		}
	};

	/** Defines callbacks for connections to the {@link AudioCacheService}. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/**
		 * Connects to the {@link AudioCacheService} once it has been bound to the
		 * activity.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;

			// switchCache runs before mergeAndDelete on each connection, naming the shared cache
			// file first and this screen's own file second.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio450647_cache.dat");
		}

		/**
		 * Called when the connection to the {@link AudioCacheService} is lost.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingLoad = null;
		}
	};

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implementation of the list adapter callbacks
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onItemSelected(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row: each entry's group id names the action and its item
	 * id is the row position, which onContextItemSelected decodes. A row without an item gets a
	 * generic header and no track info entry, but keeps the sound and share entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || (!playlist.isValidIndex(position)))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, matching the check in setRingtone.
		if ((ringtoneEnabled) && hasTelephony())
		{
			menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes the entry built by onCreateItemContextMenu: the item id is the track index and the
	 * group id the action. For example, Share on row 5 arrives with group 4 and id 5. Every group
	 * this switch names returns true, whether or not it acted; unknown groups and NO_TRACK go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		// NO_TRACK marks an item that is not tied to a track, so it goes to the superclass.
		if (trackIndex != NO_TRACK)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioItem.source.isLiveStream();
							// pendingTrackItem must be set before showDialog, because
							// onPrepareDialog for DIALOG_GETTING_TRACK_INFO starts loading from
							// it.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						// Without system-settings write access the user is first sent to the
						// settings screen; with it, the storage permission is checked next, and
						// both paths end in setRingtone.
						if (canWriteSettings())
						{
							requestSoundPermission(REQUEST_RINGTONE, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
						}
						return true;
					}
					break;

				case GROUP_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(REQUEST_NOTIFICATION, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
						}
						return true;
					}
					break;

				case GROUP_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(REQUEST_ALARM, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
						}
						return true;
					}
					break;

				case GROUP_SHARE:
					if (shareEnabled)
					{
						Intent intent = null;
						int msgResId = -1;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								// The share text is the listening text for the pressed row; the
								// station-name fallback applies only to an empty message.
								String message = listeningText(audioItem);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, ThemeHelper.getStationName(this, stationId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								msgResId = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							msgResId = R.string.error_no_playlist;
						}

						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
						else
						{
							Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case GROUP_PLAY_FROM_CACHE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Only cacheable items that are not live streams can be played from cache;
						// playItem asks the cache service to download the item and passes it a
						// PendingIntent for playback.
						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLiveStream()))
						{
							playItem(audioItem, trackIndex);
						}
					}
					break;

				case GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLiveStream()))
						{
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent starts the service with autoplay off.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri);
								return true;
							}

							Intent cacheIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI",
								audioItem.uri);
							cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY",
								false);
							startService(cacheIntent);
							return true;
						}
					}
					break;

				case GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; without one nothing happens, though
					// true is still returned.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				// Both groups start playback of the track.
				case 14:
				case 15:
					playTrackAt(trackIndex);
					getEventAction();
					getActivityTitleForAnalytics();
					return true;

				case GROUP_CANCEL_PLAYBACK:
					if ((audioService != null) && (playlist != null))
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						// Pause applies only when this row is the current track of the playlist
						// the service is playing.
						if ((playlist.matches(servicePlaylist)) && (playlist.isCurrentIndex(trackIndex)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;

				case GROUP_STOP_PLAYBACK:
					if ((audioService != null) && (playlist != null))
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if ((playlist.matches(servicePlaylist)) && (playlist.isCurrentIndex(trackIndex)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;

				case GROUP_REVERT_TO_STOP:
					if ((audioService != null) && (playlist != null))
					{
						boolean isHandled = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						// The current track of the playlist in the service is rewound to 0 and its
						// cached progress reset; any other track only has its cached progress
						// reset, which needs a bound cache service.
						if ((playlist.matches(servicePlaylist)) && (playlist.isCurrentIndex(trackIndex)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								String itemId = playlist.uriAt(trackIndex);
								cacheService.setProgress(itemId, 0);
							}
							isHandled = true;
						}
						else if (cacheService != null)
						{
							String itemId = playlist.uriAt(trackIndex);
							cacheService.setProgress(itemId, 0);
							isHandled = true;
						}

						if (isHandled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				case GROUP_DELETE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							// A bound cache service deletes the cached item directly; otherwise a
							// DELETE intent carries the uri to the service.
							if (cacheService != null)
							{
								cacheService.deleteItem(uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", uri);
								startService(cacheIntent);
							}
							return true;
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Asks the cache service to download the item and then start playback through a PendingIntent
	 * to AudioService. The play intent carries the track index, playlist id, the manager's action
	 * prefix, the title and a nested PendingIntent that reloads the playlist file.
	 */
	private void playItem(AudioItem audioItem, int trackIndex)
	{
		// With flags 0, a matching PendingIntent that already exists is returned with its old
		// extras, so fresh request codes from RequestIds.next() keep each call's track index and
		// title.
		final int playRequestId = RequestIds.next();

		String itemTitle = audioItem.title;

		// Set up the intent that the cache service uses to start playback once the item is downloaded.
		Intent playIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.audio.action.PLAY", null, this, AudioService.class);
		playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);
		if (playlist != null)
		{
			playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_MANAGER_PREFIX", Audio450647_PlaylistManager.getActionPrefix());

		if ((itemTitle != null) && (!itemTitle.isEmpty()))
		{
			playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TITLE", itemTitle);
		}
		Intent loadPlaylistIntent = Audio450647_PlaylistManager.createLoadIntent(this, "Audio450647_playlist.json");
		playIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(this, RequestIds.next(), loadPlaylistIntent, 0));
		PendingIntent playIntentPending = PendingIntent.getService(this, playRequestId, playIntent, 0);
		if (playIntentPending != null)
		{
			if (cacheService != null)
			{
				cacheService.download(audioItem.uri, false, true, playIntentPending);
			}
			else
			{
				Intent cacheIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI",
					audioItem.uri);
				cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY",
					true);
				cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY_INTENT",
					playIntentPending);
				startService(cacheIntent);
			}
			getEventAction();
			getActivityTitleForAnalytics();
		}
		else
		{
			Toast.makeText(this, R.string.error_unable_to_start_audio_service,
				Toast.LENGTH_LONG).show();
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implementation of Activity
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio450647_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Wires the panel and list, restores state saved across recreation, reads any autoplay
	 * request, then builds, loads or waits for the playlist depending on whether it is expandable
	 * and whether the manager is busy. Binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// The local showingTrackInfo and the field get the same restored value; the local one,
		// with alreadyGettingTrackInfo, chooses the load age below.
		boolean showingTrackInfo = false, alreadyGettingTrackInfo = false;

		// Set the toolbar title.
		setToolbarTitle(R.string.Audio450647_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View view = controlsStub.inflate();
			if (view == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		if (stationId == -1)
		{
			stationId = ThemeHelper.getThemeResId(this);
		}

		// Restore the state saved when the configuration last changed.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;

			lastFailedUrl = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			// A pending item means a track info request was running when the state was saved.
			alreadyGettingTrackInfo = (pendingTrackItem != null);

			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// A track index from the launching intent is kept until the service and playlist are
			// both ready. -1 means no autoplay. A recreated screen has already played it.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Autoplay of the first track is switched off on creation; only an explicit track index
		// can start playback from here.
		autoPlayFirst = false;

		// While the manager is busy no new load is started; its result reaches
		// PlaylistManagerReceiver once onStart has registered it.
		if (!Audio450647_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio450647_track_types,
				R.array.Audio450647_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// A playlist up to one day old is accepted. While track info is shown or pending,
				// 0 accepts one of any age.
				schedulePlaylistLoad((!showingTrackInfo && !alreadyGettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// If no refresh is required, build the playlist immediately and attach it to the adapter.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio450647/playlist_875122_391844_450647";
				builder = builder.withResources(this,
					R.array.Audio450647_track_files, R.array.Audio450647_track_titles,
					R.array.Audio450647_track_descriptions, R.array.Audio450647_track_types);
				builder.source = (Playlist.PlaylistSource.AUTOMATIC);
				builder.shuffleMode = (getShuffleMode());
				builder.repeatMode = (getRepeatMode());
				builder.id = (getClass().getName());
				playlist = builder.build();

				// On a fresh start audioService is still null here, because binding begins in
				// onStart, so any autoplay request waits for onServiceConnected.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Expandability is recomputed only on first creation; after recreation the
				// restored flag is kept.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio450647_track_types,
					R.array.Audio450647_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio450647_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Allow the user to use the device's hardware volume rocker to control music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad view.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 means no swatch text colour yet, so the toolbar theme supplies primaryColor.
		applyToolbarColors(-1);
	}


    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// State methods
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save the activity's state so that it can be recovered after
		// an orientation change or other activity lifecycle change.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(BUNDLE_LAST_BAD7_HTML, lastFailedUrl);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is saved only while the info dialog shows; otherwise the key is absent
		// and onCreate restores 0.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on restart: an EXPANDED status starts a fresh
		// expansion, SAVED reloads a file up to a day old, and any other status leaves the
		// playlist as it is.
		if (playlistExpandable)
		{
			AdLoader.refreshAd();

			PlaylistStatus playlistStatus = Audio450647_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				// A saved playlist up to one day old is reloaded.
				schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the list position for the next creation.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here and cleared again in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not consulted; write access is checked again directly, and the chain
		// resumes only when both pending values were kept.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRingtoneTrack != -1))
				{
					requestSoundPermission(pendingRequestCode, pendingRingtoneTrack);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Empty grantResults count as denied. The pending pair is cleared after every result,
	 * including request codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * Binds to AudioService with a START action, registers the three receivers, then refreshes the
	 * panel. serviceStarting keeps a second onStart from binding again before the connection
	 * arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Connect to the AudioService that manages playback.
		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceStarting))
		{
			serviceStarting = true;
			Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers to handle state changes sent by the services.
		if (audioReceiver == null)
		{
			// Each receiver is created once per start and removed in onStop, so a null field means
			// it is not registered.
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.SetRingtoneService.RINGTONE_SET");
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
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio450647.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Force an update of all UI components that depend on the track
		refreshSeekBarAndControls();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBg, int swatchText)
	{
		// A swatchBg of -1 means no background colour; the panel keeps its current background, but
		// the text colours are still applied.
		if (swatchBg != -1)
		{
			toolbarColor = swatchBg;

			LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
			if (panel != null)
			{
				panel.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(swatchText);
	}

	/**
	 * Sets primaryColor from the swatch text colour, or for -1 from the toolbar theme; with
	 * neither, the previous primaryColor stays. secondaryColor is derived from primaryColor, then
	 * both tint the panel; the indicators keep secondaryColor until updateShuffleIndicator or
	 * updateRepeatIndicator next run.
	 */
	private void applyToolbarColors(int swatchText)
	{
		if (swatchText == -1)
		{
			int toolbarTheme = ThemeUtils.getToolbarThemeRes(Audio450647.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				swatchText = ThemeUtils.themeColor(ThemeUtils.obtainTheme(Audio450647.this, toolbarTheme));

				primaryColor = swatchText;
			}
		}
		else
		{
			primaryColor = swatchText;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getToolbarThemeRes(Audio450647.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(Audio450647.this, toolbarTheme), primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Saves an expandable playlist when the manager is idle, cancels cache syncing, unbinds the
	 * audio service, unregisters the receivers and drops cached views, so onStart can set
	 * everything up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if it can be expanded and the Audio450647_PlaylistManager is not busy with it
		if (playlistExpandable)
		{
			if (!Audio450647_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			// cancel(true) makes doInBackground stop at its next isCancelled check and keeps
			// onPostExecute from redrawing.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting)
		{
			// A bind still waiting for its connection, or one whose service disconnected, is
			// released too. Unbinding here and resetting serviceStarting lets onStart bind again
			// after a restart.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Drop view references so they are looked up again when the activity restarts.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;

		// The service reference is dropped after onStop has already unbound.
		audioService = null;

		super.onDestroy();
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implementation of AndromoActivity
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Initialize the ad view.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implementation of Android Menu Functions
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			// Keep a reference to the refresh item so its progress can be shown.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// This replays a startRefreshAnimation call that arrived before the menu existed, for
			// example from onCreate while the manager was still expanding.
			if (refreshSpinning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes: any shuffle mode but SEQUENTIAL
		// checks on, and any repeat mode but ONE_TRACK or ALL_TRACKS checks off.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				int selectedId = R.id.shuffle_mode_on;
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					selectedId = R.id.shuffle_mode_off;
				}

				MenuItem selectedItem = subMenu.findItem(selectedId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				int selectedId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem selectedItem = subMenu.findItem(selectedId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the playlist, so
				// refreshPlaylistAdapter can restore it.
				savePlaybackState();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case R.id.shuffle_mode_on:
			{
				// handled stays false here, so after the mode changes the item also goes to
				// super.onOptionsItemSelected.
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
				// Repeat items need a loaded playlist; without one nothing changes and the item
				// goes to the superclass.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.share:
				String title = "";

				// The share text prefers the service's track title, adding its web uri; then the
				// current item's listening text; then the station name. For example, a service
				// track titled with the no_track text and without a web uri falls through to the
				// station name.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String audioTrackTitle = audioService.getTrackTitle();

					if ((audioTrackTitle != null) && (audioTrackTitle.length() > 0) &&
						(!audioTrackTitle.equals(getString(R.string.no_track))))
					{
						title = getString(R.string.listening_to, audioTrackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.hasWebUri()))
					{
						if (title.length() > 0)
						{
							title += " ";
						}
						title += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Otherwise, build the listening text from the current item.
					AudioItem audioItem = playlist.getCurrentItem();
					title = listeningText(audioItem);
				}

				if (title.length() == 0)
				{
					title = getString(R.string.listening_to, ThemeHelper.getStationName(this, stationId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(sendIntent);

				handled = true;
				break;
		}

		if (handled)
		{
			return true;
		}
		else
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * False whenever the service or the playlist is missing, true when the playlist matches the
	 * service's. Most controls and receivers check this first.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isSame = false;
		if ((audioService != null) && (playlist != null))
		{
			isSame = (playlist.matches(audioService.getPlaylist()));
		}
		return isSame;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands this screen's playlist to the service, replacing any other, and plays its
			// current index, which may be -1 when nothing is selected; with no playlist the index
			// is 0.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventAction();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// With this playlist in the service, previous and next are sent to the service.
				// Otherwise only the selection in this playlist moves and the rows are redrawn,
				// without starting playback. isPlayingCurrentPlaylist being true implies
				// audioService is set.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				// Any mode but SEQUENTIAL switches back to SEQUENTIAL.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				RepeatMode repeatMode = getRepeatMode();
				// The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
				// a toast.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Dialogs
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Creates each managed dialog once; onPrepareDialog refills it on every showDialog.
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear showingTrackInfo, so the dialog is no
							// longer reported as showing in saved state.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling aborts the running loader and removes the dialog, so the next
						// request builds a fresh one; with no task running the dialog just closes.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each section, artist, album, year, the trackInfoShoutcast status and
				// description, shows its heading, line and text only when its field is non-empty.
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty title shows the track_has_no_title text instead of hiding the
						// row.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHead = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHead != null)
						{
							artistHead.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHead != null)
						{
							artistHead.setVisibility(View.GONE);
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

					View albumHead = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHead != null)
						{
							albumHead.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHead != null)
						{
							albumHead.setVisibility(View.GONE);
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

					View yearHead = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHead != null)
						{
							yearHead.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHead != null)
						{
							yearHead.setVisibility(View.GONE);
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

					View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHead != null)
						{
							shoutcastHead.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHead != null)
						{
							shoutcastHead.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descHead = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descHead != null)
						{
							descHead.setVisibility(View.VISIBLE);
						}
						if (descLine != null)
						{
							descLine.setVisibility(View.VISIBLE);
						}
						if (descText != null)
						{
							descText.setText(trackInfoDescription);
							descText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the text has been laid
								// out; it is restored only when a description is shown.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descHead != null)
						{
							descHead.setVisibility(View.GONE);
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
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Starts a background load chosen by source: a live stream goes to
				// TrackInfoLoader, an asset to TrackInfoFileLoader on an opened file descriptor,
				// and any other uri to TrackInfoStreamLoader. Each loader is kept in currentTask
				// so cancelling the dialog can stop it.
				if (pendingTrackItem != null)
				{
					final AudioItem audioItem = pendingTrackItem;
					if (audioItem.source.isLiveStream())
					{
						// A live stream is queried only when its uri differs from lastFailedUrl.
						// Otherwise empty info is shown at once.
						if (isNewUrl(audioItem.uri))
						{
							pendingTrackItem = audioItem;
							TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									showTrackInfo(audioItem, info);
								}
								// Only UNREADABLE and NO_STATUS_PAGE failures record the url, so a
								// later request for the same stream shows empty info at once;
								// other errors allow a retry.
								public void onError(String url, int code) { if (code == TrackInfoLoader.UNREADABLE || code == TrackInfoLoader.NO_STATUS_PAGE) lastFailedUrl = url; }
							};
							TrackInfoLoader loader = new TrackInfoLoader(listener);
							currentTask = loader;
							loader.execute(new String[] { audioItem.uri });
						}
						else
						{
							showTrackInfo(audioItem, TrackInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = audioItem;
						TrackTagsListener listener = new TrackTagsListener() {
							@Override
							public void onTagsRead(final TrackTags tags) {
								showTrackInfo(audioItem, TrackInfo.empty());
							}
						};
						if (audioItem.isAsset())
						{
							TrackInfoFileLoader fileLoader = new TrackInfoFileLoader(listener);
							currentTask = fileLoader;
							try {
								String trackUri = audioItem.uri;
								String playlistPath = playlist != null ? playlist.folder : null;
								// An asset path gets the playlist folder in front; for example
								// folder music and uri a.mp3 open music/a.mp3.
								if ((playlistPath != null) && (!"".equals(playlistPath)))
								{
									trackUri = playlistPath + "/" + trackUri;
								}

								AssetFileDescriptor afd = getAssets().openFd(trackUri);
								fileLoader.execute(afd);
							}
							catch (IOException e) {
								// A file that cannot be opened clears the pending state and, on
								// the next main-loop turn, removes the progress dialog and shows
								// an error naming the track.
								e.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											String details = getString(R.string.error_getting_track_info_details, audioItem.title);
											String message = getString(R.string.error_getting_track_info, details);
											Toast.makeText(Audio450647.this, message, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							TrackInfoStreamLoader streamLoader = new TrackInfoStreamLoader(listener);
							currentTask = streamLoader;
							streamLoader.execute(new String[] { audioItem.uri });
						}
					}
				}
				else if (handler != null)
				{
					// Without a pending item there is nothing to load; on the next main-loop turn
					// the dialog is removed and an error without a track title is shown.
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							String message = getString(R.string.error_getting_track_info, getString(R.string.track_has_no_title));
							Toast.makeText(Audio450647.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;

			default:
				break;
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Track info
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// Receives loader results, clears the task and pending item at once, and posts the dialog
		// update to the handler created on the main thread. Non-empty info adds its description to
		// the title and builds the status lines; otherwise only the item title is used.
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String status = "";
					if ((info != null) && (info != TrackInfo.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						// With a description the title becomes the item title, a blank line and
						// the description; for example title T and description D give T, two line
						// separators, then D.
						trackInfoTitle = (info.getDescription().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getDescription() : item.title;
						// An info.online other than 0 selects the online text; the listener counts
						// and the bitrate follow, one per line.
						status = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
				        status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
						status += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
				        status += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
						status += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * For example, with lastFailedUrl u, isNewUrl(u) is false and isNewUrl(v) is true.
	 */
	private boolean isNewUrl(String url)
	{
		// A null uri never counts as new. Any other uri is new unless it equals lastFailedUrl.
		return ((url != null) && (!url.equals(lastFailedUrl)));
	}

    /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Context menu groups
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	/** Menu item id that marks no track. */
	public static final int NO_TRACK = -1;

	/** Context menu group id for the ringtone set option. */
	public static final int GROUP_RINGTONE = 1;

	/** Context menu group id for the notification set option. */
	public static final int GROUP_NOTIFICATION = 2;

	/** Context menu group id for the alarm set option. */
	public static final int GROUP_ALARM = 3;

	/** Context menu group id for the share option. */
	public static final int GROUP_SHARE = 4;

	/** Context menu group id for the get track info option. */
	public static final int GROUP_TRACK_INFO = 6;

	/** Context menu group id for downloading and then playing a track. */
	public static final int GROUP_PLAY_FROM_CACHE = 11;

	/** Context menu group id for the download option. */
	public static final int GROUP_DOWNLOAD = 12;

	/** Context menu group id for canceling a download. */
	public static final int GROUP_CANCEL_DOWNLOAD = 13;

	/** Context menu group id for pausing playback. */
	public static final int GROUP_CANCEL_PLAYBACK = 16;

	/** Context menu group id for the stop playback option. */
	public static final int GROUP_STOP_PLAYBACK = 17;

	/** Context menu group id for rewinding a track to its start. */
	public static final int GROUP_REVERT_TO_STOP = 18;

	/** Context menu group id for the delete cached file option. */
	public static final int GROUP_DELETE = 19;
}
