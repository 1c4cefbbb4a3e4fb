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
 * A background service that manages the operations of loading,
 * saving and expanding {@link Playlist}s
 */
public class Audio453979_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix() exposes it to other classes.
	 * Extras use EXTRA_PREFIX, which lacks "Audio453979.", so changing one prefix does not change
	 * the other.
	 */
	private static final String ACTION_PREFIX = "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.";

	/**
	 * The {@link android.content.Intent} action to load a {@link Playlist} from a
	 * file in internal storage
	 *
	 * The full action is "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.action.LOAD",
	 * and the following {@link android.content.Intent} extras must also be set:
	 * <ul>
	 *   <li>{@link #EXTRA_FILENAME}
	 *   <li>{@link #EXTRA_MAX_AGE_MILLISECS}
	 * </ul>
	 */
	private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";

	/**
	 * The {@link android.content.Intent} action to expand a {@link Playlist} that
	 * was previously loaded.
	 *
	 * The full action is "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.action.EXPAND",
	 * and the following {@link android.content.Intent} extras must also be set:
	 * <ul>
	 *   <li>{@link #EXTRA_FILES_RES_ID}
	 *   <li>{@link #EXTRA_TITLES_RES_ID}
	 *   <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}
	 *   <li>{@link #EXTRA_TRACK_TYPES_RES_ID}
	 * </ul>
	 *
	 * Additionally, if the previously-loaded {@link Playlist} is to be
	 * saved after expanding it, then the following optional
	 * {@link android.content.Intent} extras may also be set:
	 * <ul>
	 *   <li>{@link #EXTRA_SAVE_AFTER_EXPANDING}
	 *   <li>{@link #EXTRA_FILENAME}
	 * </ul>
	 *
	 * If the extra {@link #EXTRA_SAVE_AFTER_EXPANDING} is set to true,
	 * and if {@link #EXTRA_FILENAME} is a valid filename, then the
	 * previously-loaded {@link Playlist} will be saved to file if it
	 * was successfully expanded.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * The {@link android.content.Intent} action to save the current
	 * {@link Playlist} to a file in internal storage
	 *
	 * The full action is "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.action.SAVE",
	 * and the following {@link android.content.Intent} extras must be set:
	 * <ul>
	 *   <li>{@link #EXTRA_FILENAME}
	 * </ul>
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * The {@link android.content.Intent} action to cancel any load, save or expand operation
	 * that may be in progress.
	 *
	 * The full action is "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager.action.CANCEL"
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/*
	 * The name of the SharedPreferences and the key under which the status
	 * of the last Playlist operation is kept, so that it can be read through
	 * readStatus(ContextWrapper).
	 */
	private static final String SP_NAME = "com.garvalix.mp3.offline.sheikh.saud.shuraim.Audio453979.PlaylistManager";
	/**
	 * The status is persisted so that other components can read it with readStatus(). It is stored
	 * as the enum constant's name and read back with valueOf(), so renaming a PlaylistStatus
	 * constant makes an already stored value throw IllegalArgumentException.
	 */
	private static final String SP_KEY_STATUS = "STATUS";

	/**
	 * The prefix of the {@link android.content.Intent} extras used by this service.
	 */
	private static final String EXTRA_PREFIX = "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.";

	/**
	 * An {@link android.content.Intent} extra that should be set to control the maximum age,
	 * in milliseconds, of a loaded {@link Playlist} for it to still be considered "fresh".
	 * Only used when the action is {@link #ACTION_LOAD}.
	 *
	 * If it is zero or negative, no age check is made. If it is missing,
	 * {@link #DFLTVAL_MAX_AGE_MILLISECS} is used.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * The default value of {@link #EXTRA_MAX_AGE_MILLISECS}: one day.
	 */
	private static final long DFLTVAL_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * The filename of a {@link Playlist} stored in internal storage, that must be set
	 * using {@link android.content.Intent#putExtra(String, String)
	 * Intent.putExtra}, in
	 * {@link Audio453979_PlaylistManager#createLoadIntent(android.content.Context, String)}, when
	 * starting a {@link #ACTION_LOAD} operation.
	 *
	 * After a successful load, the broadcast {@link #PLAYLIST_LOADED_BROADCAST}
	 * will be sent, with this extra included in it.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * The id of a {@link Playlist}, broadcast as an {@link android.content.Intent} extra
	 * with the loaded, expanded and error broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The ids of the string-array resources that are required when
	 * starting an operation with the {@link #ACTION_EXPAND} action.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * This one is package-visible, unlike the other resource-id extras.
	 */
	static final String EXTRA_FILES_RES_ID = "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * An optional {@link android.content.Intent} extra that can be set on an expand
	 * action, so that the service will save the {@link Playlist} as soon as it
	 * finishes expanding it, if the expansion was successful and
	 * {@link #EXTRA_FILENAME} is a valid filename
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.mp3.offline.sheikh.saud.shuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The {@link android.content.Intent} action of the broadcast that must be sent after
	 * a successful load of a {@link Playlist}.
	 */
	static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * The {@link android.content.Intent} action of the broadcast that must be sent if
	 * the load of a {@link Playlist} failed. The field {@link #EXTRA_STATUS} can be used
	 * to get the error details
	 */
	static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The {@link android.content.Intent} action of the broadcast that must be sent after
	 * a successful save of a {@link Playlist}.
	 */
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * The {@link android.content.Intent} action of the broadcast that must be sent after
	 * a {@link Playlist} was expanded successfully.
	 */
	static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The {@link android.content.Intent} action of the broadcast that must be sent if any
	 * of the actions {@link #ACTION_LOAD}, {@link #ACTION_SAVE} or {@link #ACTION_EXPAND}
	 * fails.
	 *
	 * The error type is specified as a string in the {@link android.content.Intent}
	 * in the String extra named {@link #EXTRA_STATUS}.
	 */
	static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * An {@link android.content.Intent} extra holding the name of the status of a
	 * {@link Playlist}-related operation, sent with the {@link #ERROR_BROADCAST} and
	 * {@link #PLAYLIST_NOT_LOADED_BROADCAST} broadcasts, so that the receiver can know
	 * why the operation did not succeed.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The current {@link Playlist} provided by this {@link android.app.Service}.
	 */
	private static Playlist currentPlaylist;

	/**
	 * This is set on the main thread in onStartCommand() and read on the worker thread in
	 * onHandleIntent(). Once set, it stays true for this service instance, so later intents it
	 * handles also end as cancelled.
	 */
	private volatile boolean cancelled;

	/*
	 * The loader is created by load(String, long) and save(Playlist, String),
	 * which run in the worker thread of onHandleIntent(Intent). It is volatile
	 * so that onStartCommand and onDestroy can stop it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/*
	 * The expander is instantiated as soon as the operation begins,
	 * and then its methods are called on it as part of the lifecycle
	 * of this service's onHandleIntent(Intent) method
	 */
	private volatile Playlist.PlaylistExpander expander;

	/*
	 * The status of the current or last operation, or UNKNOWN
	 * before the first one
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is set in onCreate(), which runs before any intent is handled. All broadcasts stay
	 * inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name is used for the worker thread.
	 */
	public Audio453979_PlaylistManager() {
		super("Audio453979_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the age check off, so a load started from this intent never ends as
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio453979_PlaylistManager.class);
		intent.putExtra(Audio453979_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, not found, fails to read, or its read was cancelled
	 * or interrupted. In that last case no status is saved here, so the status stays LOADING; a
	 * read that fails without an exception saves ERROR_LOADING.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the read, so time spent reading does not count toward
				// the age.
				long msecsNow = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadDate = loader.timestamp;
					long age = msecsNow - loadDate;
					// For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// now, the age 90000000 exceeds the limit and the playlist is STALE. A
					// timestamp in the future gives a negative age, which is also STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						saveStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.createPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent() sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved. It reads the last persisted value, so any
	 * Context can call it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(SP_KEY_STATUS)) {
			value = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return value;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The playlist is held in a static field, so it is shared across service instances.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
	 * Reusing the loader field lets onDestroy() see the write, which it leaves running while the
	 * status is SAVING.
	 */
	private void save(Playlist playlist, String filename) {
		String savedFilename = filename;

		if (playlist != null && savedFilename != null && !"".equals(savedFilename)) {
			saveStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, savedFilename);
				saveStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, savedFilename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savedFilename, null);
	}

	/**
	 * Updates both the field used for EXTRA_STATUS in broadcasts and the persisted copy. commit()
	 * writes synchronously, so readStatus() sees the new value as soon as this returns.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status, so saveStatus() must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Initialise what needs to be created only once for this Service, such
	 * as the {@link android.support.v4.content.LocalBroadcastManager LocalBroadcastManager}
	 * to send broadcasts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * <p>If this Service is being destroyed while a {@link Playlist.PlaylistLoader} or a
	 * {@link Playlist.PlaylistExpander} is still working on a {@link Playlist}, it is
	 * stopped.</p>
	 *
	 * <p>If a {@link Playlist} was being saved then its {@link Playlist.PlaylistLoader}
	 * is not stopped.</p>
	 */
	@Override
	public void onDestroy() {
		// A loader is flagged cancelled only when the status is not SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * <p>This method executes in a background thread, so that loading, saving and
	 * updating the {@link Playlist} remains transparent to the user.</p>
	 *
	 * <p>The {@link android.content.Intent} action that must be set will determine
	 * the Playlist-related operation to be executed, which is either
	 * loading the {@link Playlist} from a file ({@link #ACTION_LOAD}),
	 * expanding a {@link Playlist} that was previously loaded ({@link #ACTION_EXPAND}),
	 * or saving the {@link Playlist} that was previously loaded and, optionally,
	 * expanded as well ({@link #ACTION_SAVE})</p>
	 *
	 * <p>The {@link android.content.Intent} extras that must set depend on the action.</p>
	 *
	 * @param intent  the Intent describing the operation to be executed; nothing is
	 * done if it is null.
	 *
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is saved before the filename is checked, so an empty filename goes
				// LOADING, then ERROR_LOADING.
				saveStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Audio453979_PlaylistManager.EXTRA_FILENAME);
				// When the extra is missing, the limit defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DFLTVAL_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = load(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was returned. A cancelled expander left by an earlier
					// intent also counts.
					if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {
						// The status is whatever load() left it as: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING.
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);

					} else {
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers calling getCurrentPlaylist()
						// find the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				// Works on the shared static playlist. If none was loaded, the result is
				// ERROR_EXPANDING with neither a filename nor an id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					Playlist expanded = null;

					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio453979_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this check. save() then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] types;

						if (res != null) {
							// The expanded playlist keeps the source's id, name and metadata.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								types = res.getStringArray(typesResId);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								expanded = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// Cancellation is checked before the result is used.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

					} else if (expanded != null) {
						saveStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save.
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}

						// The status then goes EXPANDED, SAVING, and finally SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							save(expanded, filename);
						}

					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				// Saves the shared static playlist. If it is null, the result is ERROR_SAVING.
				save(currentPlaylist, intent.getStringExtra(Audio453979_PlaylistManager.EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String cmd = intent.getAction();
			// This runs on the main thread before the intent is queued, so the cancel reaches a
			// running loader or expander without waiting for queued work.
			if (ACTION_CANCEL.equals(cmd)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() ignores start ids, so intents still queued may never be handled.
				// onDestroy() then stops any running work.
				stopSelf();
			}
		}

		// The super call queues every intent, including cancel, which onHandleIntent() ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
