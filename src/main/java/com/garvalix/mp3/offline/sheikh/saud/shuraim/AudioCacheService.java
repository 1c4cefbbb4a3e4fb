/*
 * Runs as a started and bound Android service that holds a process-wide registry of named
 * AudioCacheMap instances, one of which is the working map, and drives separate services that
 * load, save, download and record audio files. Requests arrive as onStartCommand intents or as
 * direct calls on the bound instance; the service sends intents to AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater. Four inner receivers take their local
 * broadcasts back, update the working map and rebroadcast the results under AudioCache actions.
 * currentFile names the working map, and savingFile and loadingFile hold back a repeated save or
 * load of the same name. pendingDownloads and activeDownloads keep the foreground notification up
 * until the last download ends, and two timestamps decide whether a save is due. onCreate must run
 * first, since it sets broadcastManager and registers the receivers that every reply depends on.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	    /**
	     * Assigned only in onCreate; every broadcast helper and every receiver registration goes
	     * through it, so it is null until onCreate has run.
	     */
	    LocalBroadcastManager broadcastManager;
	    private NotificationManager notificationManager;
	    private NotificationCompat.Builder notificationBuilder;

	    /**
	     * The working map that items, statuses and downloads act on. The constructor creates one,
	     * onCreate replaces it if it is null or the shared emptyMap, and onDestroy sets it to
	     * null, which is why each public accessor checks for null.
	     */
	    AudioCacheMap cacheMap;

	    private FileDownloaderReceiver downloaderReceiver;
	    private AudioCacheSaverReceiver saverReceiver;
	    private AudioCacheLoaderReceiver loaderReceiver;
	    private AudioCacheUpdaterReceiver updaterReceiver;
	    /**
	     * Static, so the registry is shared by every instance of this service in the process and
	     * outlives any one of them. putCache creates it on first use. A ConcurrentHashMap cannot
	     * hold a null key or value, which is why a null map removes its entry instead of being
	     * stored.
	     */
	    private static Map<String,AudioCacheMap> caches;

	    /**
	     * Urls whose downloads are queued or running. Reset to null whenever it empties, so every
	     * reader checks for null first. isPending consults it so a repeated request for the same
	     * url returns early.
	     */
	    private Set<String> pendingDownloads;
	    /**
	     * Number of downloads holding the foreground notification. download raises it before
	     * startForeground, and finishDownload lowers it and clamps it at zero. For example, two
	     * downloads give 2; the first to end leaves 1 and the notification stays; the second
	     * brings 0, which saves a changed map and drops the notification.
	     */
	    private int activeDownloads;

	    /**
	     * Name under which the working map is registered and saved. An empty value means no file
	     * has been chosen yet, a case switchCache handles by adopting the working map for the new
	     * name.
	     */
	    private String currentFile = "";
	    /**
	     * Name of the file with an outstanding save request, or empty. startSaver sets it, the
	     * saver receiver clears it on SAVED, CANCELLED or ERROR, and onCreate and onDestroy reset
	     * it. Replies for any other name are ignored.
	     */
	    private String savingFile;
	    /**
	     * Name of the file with an outstanding load request, or empty. loadCache sets it and drops
	     * a second request for the same name until the loader receiver clears it.
	     */
	    private String loadingFile;
	    /**
	     * A file to load once the running save ends. Each of the three saver outcomes loads it
	     * when it is non-empty, and loadCache clears it when it starts the load of that same name.
	     */
	    private String pendingFile = "";

	    /**
	     * Set from saveStartTime, not from the time the reply arrives, so changes made while a
	     * save was running still count as unsaved.
	     */
	    private long lastSavedTime;
	    private long lastChangeTime;
	    /**
	     * Stamped when startSaver sends the save request, and copied into lastSavedTime only when
	     * the matching SAVED reply arrives.
	     */
	    private long saveStartTime;

	    private StatusListener externalListener;

	    private void markChanged()
	    {
	        // Called on every item status change and after a load or merge; isChanged compares it
	        // with lastSavedTime.
	        lastChangeTime = System.currentTimeMillis();
	    }

	    private void markSaved()
	    {
	        // Called only when the saver reports SAVED for savingFile. Using the start time means
	        // a change stamped after the save began still reads as changed.
	        lastSavedTime = saveStartTime;
	    }

	    /**
	     * Hands a finished download that belongs to another cache file to AudioCacheUpdater with
	     * the SET_DOWNLOADED action, so it is recorded in that file instead of the working map.
	     * Nothing is sent if any of the three strings is null or empty. All extras of the
	     * downloader's broadcast are copied first, then the file name, key and path are put on top
	     * and overwrite any keys with the same names.
	     */
	    private void updateDownloaded(String cacheFile, String originalUrl, String path, Intent intent)
	    {
	        if ( cacheFile == null || cacheFile.isEmpty() ||
	                originalUrl == null || originalUrl.isEmpty() ||
	                path == null || path.isEmpty() )
	            return;
	        Intent serviceIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
	        if ( intent != null )
	            serviceIntent.putExtras(intent.getExtras());
	        serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUDIO_CACHE_FILENAME", cacheFile);
	        serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.KEY", originalUrl);
	        serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PATH", path);
	        // ContextCompat uses startForegroundService on Android O and later and plain
	        // startService before that.
	        ContextCompat.startForegroundService(this, serviceIntent);
	    }


	    // Static map of caches by name
	    public static void putCache(String cacheFile, AudioCacheMap cache)
	    {
	        // A null or empty name is ignored, so nothing is ever registered under an empty key.
	        if ( cacheFile != null && cacheFile.length() > 0 )
	        {
	            if ( caches == null )
	                caches = new ConcurrentHashMap<String,AudioCacheMap>();
	            if ( caches != null )
	            {
	                // A null map removes the entry, since the concurrent map cannot store null.
	                if ( cache != null )
	                    caches.put(cacheFile, cache);
	                else
	                    caches.remove(cacheFile);
	            }
	        }
	    }

	    /**
	     * Returns null for a null or empty name, before putCache has created the registry, or when
	     * nothing is registered under the name.
	     */
	    public static AudioCacheMap getCache(String cacheFile)
	    {
	        if ( cacheFile != null && cacheFile.length() > 0 && caches != null )
	            return caches.get(cacheFile);
	        else
	            return null;
	    }


	    /**
	     * Saves the working map under currentFile only if a change is newer than the last
	     * acknowledged save. It runs when the last download ends and from onDestroy. An empty
	     * currentFile makes startSaver do nothing.
	     */
	    private void saveIfChanged()
	    {
	        if ( isChanged() )
	            saveCache(currentFile);
	    }

	    // Mark file as not found in shared preferences
	    private static void markNotFound(Context context, String cacheFile)
	    {
	        if ( cacheFile != null && cacheFile.length() > 0 )
	        {
	            // The flag lives in a private preferences file named after this class, under the
	            // key prefix plus the cache name. mergeAndDelete reads it to skip names already
	            // known to be missing. apply writes asynchronously, so the call returns before the
	            // flag reaches disk.
	            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
	            if ( prefs != null )
	            {
	                SharedPreferences.Editor prefsEditor = prefs.edit();
	                if ( prefsEditor != null )
	                {
	                    prefsEditor.putBoolean(PREF_NOT_FOUND_PREFIX + cacheFile, true);
	                    prefsEditor.apply();
	                }
	            }
	        }
	    }


	    /**
	     * Registers the map in the static registry under the name before starting the saver,
	     * because the intent carries only the name. Nothing happens for an empty name, a null map,
	     * or a name whose save is still outstanding. A different name replaces savingFile, so only
	     * the latest name's reply is then acknowledged.
	     */
	    private void startSaver(String cacheFile, AudioCacheMap cache)
	    {
	        if ( cacheFile != null && cacheFile.length() > 0 && cache != null && !cacheFile.equals(savingFile) )
	        {
	            Intent intent = new Intent(this, AudioCacheSaver.class);
	            putCache(cacheFile, cache);
	            intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME", cacheFile);
	            savingFile = cacheFile;
	            saveStartTime = System.currentTimeMillis();
	            ContextCompat.startForegroundService(this, intent);
	        }
	    }



	    /**
	     * When no map is registered under the name, a fresh empty map becomes the working map, or
	     * with merge set the working map is kept, and the file is loaded in the background; once
	     * loaded, the kept map is folded into it. Otherwise the
	     * listeners are reattached so callbacks reach this instance. With merge set, the working
	     * map is folded into the selected one before it takes over. currentFile changes in both
	     * cases.
	     */
	    private void selectCache(String cacheFile, boolean merge)
	    {
	        AudioCacheMap cache = getCache(cacheFile);
	        if ( cache == null )
	        {
	            if ( !merge || cacheMap == null )
	                cacheMap = new AudioCacheMap(deleteCallback);
	            cacheMap.statusListener = statusListener;
	            putCache(cacheFile, cacheMap);
	            // loadCache does nothing if this name is already loading. When the loader later
	            // reports LOADED for currentFile, the receiver calls this method again with merge
	            // set, so entries gathered meanwhile are folded into the loaded map.
	            loadCache(cacheFile);
	        }
	        else
	        {
	            // The registry is static, so a registered map can carry listeners from an earlier
	            // instance that onDestroy cleared; reattaching points its callbacks at this one.
	            cache.deleteListener = deleteCallback;
	            cache.statusListener = statusListener;
	            if ( merge && cacheMap != null && cache != cacheMap )
	                // Merge current cache into selected cache
	                cache.mergeFrom(cacheMap);
	            cacheMap = cache;
	        }
	        currentFile = cacheFile;
	    }

	    private boolean isChanged()
	    {
	        // Both stamps come from the wall clock in milliseconds; the saved stamp is the time the
	        // save was started. For example, a change at 1000 followed by a save started at 1005
	        // reads as unchanged once that save is acknowledged; a change at 1010, made while the
	        // save still runs, then reads as changed. Two stamps in the same millisecond count as
	        // unchanged.
	        return lastChangeTime > lastSavedTime;
	    }


	    /**
	     * Runs on a LOADED reply that carries the merge-and-delete flag. If a map is registered
	     * under the name and the name is not currentFile, the working map is folded into it. That
	     * map then becomes the working map, registered under currentFile. The file is deleted in
	     * the background, the name is flagged as not found and dropped from the registry, and true
	     * is returned so the receiver marks a change. It returns false when nothing is registered
	     * under the name.
	     */
	    private boolean mergeCache(String cacheFile)
	    {
	        if ( cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(currentFile) )
	        {
	            AudioCacheMap cache = getCache(cacheFile);
	            if ( cache != null )
	            {
	                if ( cache != null )
	                {
	                    cache.deleteListener = deleteCallback;
	                    cache.statusListener = statusListener;
	                    if ( cache != cacheMap && cacheMap != null )
	                        cache.mergeFrom(cacheMap);
	                    cacheMap = cache;
	                    // Re-registers under the current name so the registry entry for
	                    // currentFile points at the merged map rather than the old working map.
	                    putCache(currentFile, cacheMap);
	                }
	                // getFileStreamPath resolves the name inside the app's private files
	                // directory, the same place the saved cache is looked up.
	                File saveFile = getFileStreamPath(cacheFile);
	                final String filepath = saveFile.getAbsolutePath();
	                if ( saveFile.exists() )
	                {
	                    // Delete the merged cache file
	                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
	                        @Override
	                        public void onComplete(boolean success)
	                        {
	                        }
	                    });
	                    deleteTask.execute(filepath);
	                }
	                // Flagging the name stops a later mergeAndDelete from asking the loader for
	                // the same file again.
	                markNotFound(this, cacheFile);
	                if ( cacheFile != null && cacheFile.length() > 0 && caches != null )
	                    caches.remove(cacheFile);
	                return true;
	            }
	        }
	        return false;
	    }

	    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";
	    /**
	     * A resource id serves as the notification id, so startForeground and later notify calls
	     * replace one and the same notification.
	     */
	    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
	    /**
	     * Public so other code can refer to the channel; onCreate registers it on Android O and
	     * later, and the builder posts to it.
	     */
	    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	    /**
	     * Built once and reused; each caller sets content text and progress on the same builder
	     * before build. Ongoing and alert-once keep it from being swiped away or sounding again on
	     * each progress update.
	     */
	    private NotificationCompat.Builder getNotificationBuilder()
	    {
	        if ( notificationBuilder == null )
	        {
	            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
	                    .setContentTitle(getString(R.string.status_downloading))
	                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
	                    .setSmallIcon(android.R.drawable.stat_sys_download)
	                    .setTicker("")
	                    .setOnlyAlertOnce(true)
	                    .setOngoing(true)
	                    .setShowWhen(false);
	        }
	        return notificationBuilder;
	    }

	    /**
	     * Generic failure with an empty FILE extra and no ERROR_MESSAGE, unlike
	     * broadcastErrorMessage, which names the file and carries a text.
	     */
	    final void broadcastError()
	    {
	        Intent localIntent = new Intent();
	        localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.broadcast.ERROR");
	        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILE", "");
	        broadcastManager.sendBroadcast(localIntent);
	    }

	    /**
	     * Both setters delegate to the working map and do nothing once onDestroy has cleared it.
	     */
	    public final void setProgress(String originalUrl, int progress)
	    {
	        if ( cacheMap != null )
	            cacheMap.setProgress(originalUrl, progress);
	    }

	    public final void setStatus(String originalUrl, CacheItem.CacheState status)
	    {
	        if ( cacheMap != null )
	            cacheMap.setStatus(originalUrl, status);
	    }

	    // If the item status changes (e.g. downloading) broadcast a change
	    private StatusListener statusListener = new StatusListener()
	    {
	        @Override
	        public void onStatusChanged(String url, CacheItem.CacheState status)
	        {
	            // Every status change counts as an unsaved change. This is what lets
	            // finishDownload and onDestroy find something to save after downloads.
	            markChanged();
	            Intent localIntent = new Intent();
	            localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.broadcast.STATUS_CHANGE");
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.STATUS", status.name());
	            localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILE", url);
	            broadcastManager.sendBroadcast(localIntent);
	            if ( externalListener != null )
	                externalListener.onStatusChanged(url, status);
	        }
	    };

	    /**
	     * Passed to every map this service creates or adopts. A successful deletion inside the map
	     * becomes a DELETED broadcast; a failure becomes an error message that names the path.
	     */
	    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
	    {
	        @Override
	        public void onDelete(String url, String path, boolean success)
	        {
	            if ( success )
	                broadcastDeleted(url, path);
	            else
	                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
	        }
	    };

	    public AudioCacheService()
	    {
	        super();
	        // Creates a map before onCreate runs, so accessors never see null in between; onCreate
	        // attaches the status listener to it.
	        cacheMap = new AudioCacheMap(deleteCallback);
	    }

	    private void removePending(String url)
	    {
	        // A url that is not in the set is a no-op. Dropping the set when it empties keeps
	        // isPending a null check in the common idle case.
	        if (pendingDownloads != null)
	        {
	            pendingDownloads.remove(url);
	            if (pendingDownloads.isEmpty())
	                pendingDownloads = null;
	        }
	    }
	    private void finishDownload()
	    {
	        // The counter is decremented first and then tested. A spare call that drives it below
	        // zero is clamped back to zero, and the map save and stopForeground run again, which
	        // is harmless.
	        if ( --activeDownloads <= 0 )
	        {
	            activeDownloads = 0;
	            saveIfChanged();
	            stopForeground(true);
	        }
	    }

	    /**
	     * Keeps the text after the last '/', or after the last backslash if no '/' exists. For
	     * example, "/data/cache/a.mp3" gives "a.mp3", "C:\dir\b.mp3" gives "b.mp3", a name with no
	     * separator is returned unchanged, and null gives "".
	     */
	    private static String getFileName(String path)
	    {
	        if (path == null)
	            return "";
	        int pos = path.lastIndexOf('/');
	        if ( pos < 0 )
	            pos = path.lastIndexOf('\\');
	        if ( pos >= 0 )
	            path = path.substring(pos + 1);
	        return path;
	    }


	    /**
	     * Always saves the working map, whatever name is passed, so callers pass currentFile or
	     * the name the working map should be stored under.
	     */
	    private void saveCache(String cacheFile)
	    {
	        startSaver(cacheFile, cacheMap);
	    }

	    private void addPending(String url)
	    {
	        // Created lazily because removePending sets it back to null when it empties. Adding a
	        // url already present changes nothing.
	        if (pendingDownloads == null)
	            pendingDownloads = new ArraySet<String>();
	        pendingDownloads.add(url);
	    }

	    @Override
	    public IBinder onBind(Intent intent)
	    {
	        // Bound clients get this very instance through LocalBinder and call its public methods
	        // directly.
	        return new LocalBinder<AudioCacheService>(this);
	    }

	    @Override
	    public void onCreate()
	    {
	        super.onCreate();
	        broadcastManager = LocalBroadcastManager.getInstance(this);

	        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        // Register notification channel
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
	        {
	            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
	                    NotificationManager.IMPORTANCE_LOW);
	            notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
	            notificationChannel.setShowBadge(false);
	            notificationChannel.enableLights(false);
	            notificationChannel.enableVibration(false);
	            notificationManager.createNotificationChannel(notificationChannel );
	        }

	        // The shared AudioCacheMap.emptyMap is never used as the working map; a fresh map
	        // replaces it before the status listener is attached.
	        if ( cacheMap == null || cacheMap == AudioCacheMap.emptyMap )
	            cacheMap = new AudioCacheMap(deleteCallback);
	        cacheMap.statusListener = statusListener;


	        // Each receiver is registered once. The saver and loader registrations also reset
	        // savingFile and loadingFile so that no request left over from before can block new
	        // ones.
	        if ( downloaderReceiver == null )
	        {
	            IntentFilter downloaderFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.DOWNLOADED");
	            downloaderFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.DOWNLOADING");
	            downloaderFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.PROGRESS");
	            downloaderFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.CANCELLED");
	            downloaderFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.ERROR");
	            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	            downloaderReceiver = new FileDownloaderReceiver();
	            if ( downloaderReceiver != null )
	                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
	        }
	        if ( saverReceiver == null )
	        {
	            IntentFilter saverFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheSaver.broadcast.SAVED");
	            saverFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheSaver.broadcast.CANCELLED");
	            saverFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheSaver.broadcast.ERROR");
	            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	            saverReceiver = new AudioCacheSaverReceiver();
	            if ( saverReceiver != null )
	            {
	                broadcastManager.registerReceiver(saverReceiver, saverFilter);
	                savingFile = "";
	            }
	        }
	        if ( loaderReceiver == null )
	        {
	            IntentFilter loaderFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.LOADED");
	            loaderFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	            loaderFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.CANCELLED");
	            loaderFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.ERROR");
	            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	            loaderReceiver = new AudioCacheLoaderReceiver();
	            if ( loaderReceiver != null )
	            {
	                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
	                loadingFile = "";
	            }
	        }
	        if ( updaterReceiver == null )
	        {
	            IntentFilter updaterFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheUpdater.broadcast.SAVED");
	            updaterFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheUpdater.broadcast.CANCELLED");
	            updaterFilter.addAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheUpdater.broadcast.ERROR");
	            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
	            updaterReceiver = new AudioCacheUpdaterReceiver();
	            if ( updaterReceiver != null )
	                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
	        }
	    }

	    @Override
	    public void onDestroy()
	    {
	        // Receivers are unregistered before saveIfChanged, so the reply to this final save
	        // never reaches this instance. savingFile is already empty, so the save is not held
	        // back as a duplicate.
	        if ( downloaderReceiver != null )
	        {
	            broadcastManager.unregisterReceiver(downloaderReceiver);
	            downloaderReceiver = null;
	        }
	        if ( saverReceiver != null )
	        {
	            broadcastManager.unregisterReceiver(saverReceiver);
	            saverReceiver = null;
	            savingFile = "";
	        }
	        if ( loaderReceiver != null )
	        {
	            broadcastManager.unregisterReceiver(loaderReceiver);
	            loaderReceiver = null;
	            loadingFile = "";
	        }
	        if ( updaterReceiver != null )
	        {
	            broadcastManager.unregisterReceiver(updaterReceiver);
	            updaterReceiver = null;
	        }
	        saveIfChanged();
	        if ( cacheMap != null )
	        {
	            // The map may stay in the static registry, so its listeners are detached to stop
	            // callbacks into this destroyed instance.
	            cacheMap.statusListener = null;
	            cacheMap.deleteListener = null;
	        }
	        cacheMap = null;
	        super.onDestroy();
	    }

	    @Override
	    public void onLowMemory()
	    {
	        super.onLowMemory();
	    }

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId)
	    {
	        // Expects a non-null intent with an action. START_NOT_STICKY means the system does not
	        // restart the service with a null intent after killing it.
	        String action = intent.getAction();

	        if ( action.equals("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.START") )
	        {
	            // Do nothing - use to start the service
	        }
	        else if ( action.equals("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.SAVE_CACHE") )
	        {
	            String cacheFile = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME");
	            // A missing or empty file name falls back to currentFile. If both are empty,
	            // startSaver ignores the request.
	            if ((cacheFile == null || cacheFile.length() == 0) && currentFile != null && currentFile.length() > 0)
	                cacheFile = currentFile;
	            boolean onlyIfChanged = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.ONLY_IF_CHANGED", false);
	            // With ONLY_IF_CHANGED set, the save runs only if a status change is newer than
	            // the last acknowledged save; without it, the save always runs.
	            if ( !onlyIfChanged || isChanged() )
	                saveCache(cacheFile);
	        }
	        else if ( action.equals("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.LOAD_CACHE") )
	        {
	            String cacheFile = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME");
	            // Same fallback as for saving. loadCache ignores an empty name or a name that is
	            // already loading.
	            if ((cacheFile == null || cacheFile.length() == 0) && currentFile != null && currentFile.length() > 0)
	                cacheFile = currentFile;
	            loadCache(cacheFile);
	        }
	        else if ( !action.equals("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.SET_ITEM") )
	        {
	            if ( action.equals("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DOWNLOAD") )
	            {
	                String url = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI");
	                boolean overwrite = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.OVERWRITE", false);
	                boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY", false);
	                PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY_INTENT");
	                download(url, overwrite, autoplay, autoplayIntent);
	            }
	            else if ( action.equals("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.action.DELETE") )
	            {
	                String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI");
	                deleteItem(fromUri);
	            }
	        }
	        // Every request is handled right away, so the system is not asked to restart the
	        // service on its own.
	        return Service.START_NOT_STICKY;
	    }

	    @Override
	    public void onTaskRemoved(Intent rootIntent)
	    {
	        super.onTaskRemoved(rootIntent);
	    }

	    @Override
	    public boolean onUnbind(Intent intent)
	    {
	        // Returning true makes the system call onRebind with the next binding
	        return true;
	    }

	    final void loadCache(String cacheFile)
	    {
	        // Drops an empty name and a second request for a name that is still loading. The
	        // loader is started with startService, not as a foreground service. Its reply arrives
	        // at AudioCacheLoaderReceiver, which clears loadingFile.
	        if ( cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(loadingFile) )
	        {
	            Intent intent = new Intent(this, AudioCacheLoader.class);
	            intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME", cacheFile);
	            loadingFile = cacheFile;
	            startService(intent);
	            if ( cacheFile.equals(pendingFile) )
	                pendingFile = "";
	        }
	    }

	    /**
	     * Returns true at once for a url already pending, without touching the counter. Otherwise
	     * it raises activeDownloads and shows the foreground notification, then chooses a case.
	     * For a url cached on disk with overwrite off, it marks the item READY, broadcasts
	     * ALREADY_IN_CACHE, ends the download and returns true. When the network is up, it queues
	     * the url with FileDownloader and returns true, keeping the counter raised until a
	     * receiver ends it. In every other case, it ends the download and returns false.
	     */
	    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent)
	    {
	        if ( isPending(url) )
	            return true;
	        // Show the foreground notification before queueing the download
	        Notification notification = getNotificationBuilder()
	                .setContentText("")
	                .build();
	        // The increment must come before any path that calls finishDownload, so each call to
	        // download is matched by exactly one decrement.
	        activeDownloads++;
	        startForeground(NOTIFICATION_ID, notification);

	        if (cacheMap != null)
	        {
	            if (url != null && url.length() > 0)
	            {
	                if (!overwrite && cacheMap.isCached(url))
	                {
	                    String path = cacheMap.getPathName(url);
	                    File cachedFile = new File(path);
	                    // An item marked cached whose file is gone falls through and is downloaded
	                    // again.
	                    if ( cachedFile.exists() )
	                    {
	                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
	                        Intent localIntent = new Intent();
	                        localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.broadcast.ALREADY_IN_CACHE");
	                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", url);
	                        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TO_PATH", path);
	                        broadcastManager.sendBroadcast(localIntent);
	                        finishDownload();
	                        return true;
	                    }
	                }
	                if (NetworkChecks.isAvailable())
	                {
	                    cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
	                    File cacheDir = new File(cacheMap.getCacheDir());
	                    cacheDir.mkdirs();
	                    // Writes the map's derived file name into the item before getPathName is
	                    // read for the downloader's target path.
	                    cacheMap.setFilename(url, cacheMap.getFilename(url));
	                    // Start downloader service
	                    Intent intent = new Intent(this, FileDownloader.class);
	                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", url);
	                    String path = cacheMap.getPathName(url);
	                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TO_PATH", path);
	                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.ACCEPT_HEADER", "audio/*");
	                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY", autoplay);
	                    // Carries the cache file that started the download, so
	                    // FileDownloaderReceiver can tell whether a reply belongs to the working
	                    // map after a switch.
	                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUDIO_CACHE_FILENAME", currentFile);
	                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TIMESTAMP", System.currentTimeMillis());
	                    if ( autoPlayIntent != null )
	                        intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY_INTENT", autoPlayIntent);
	                    // The downloader is always told not to overwrite; the overwrite argument
	                    // only decides whether the cached-file shortcut above is skipped.
	                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.OVERWRITE", false);
	                    // Along with the audio Accept header, text/html is passed as a MIME type
	                    // the downloader should not accept.
	                    ArrayList<String> unacceptable = new ArrayList<String>();
	                    unacceptable.add("text/html");
	                    intent.putStringArrayListExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
	                    startService(intent);
	                    // Marked pending only after the downloader is started; the DOWNLOADING
	                    // reply adds the url again, which changes nothing.
	                    addPending(url);
	                    return true;
	                }
	            }
	        }
	        finishDownload();
	        return false;
	    }


	    /**
	     * Sent when a file is ready: from the downloader receiver for the current cache file, and
	     * from the updater receiver once another cache file has recorded the download.
	     */
	    final void broadcastDownloaded(String originalUrl, String path)
	    {
	        Intent localIntent = new Intent();
	        localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.broadcast.DOWNLOADED");
	        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", originalUrl);
	        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TO_PATH", path);
	        broadcastManager.sendBroadcast(localIntent);
	    }

	    /**
	     * Sent after a plain load of the current file and after a successful merge-and-delete.
	     */
	    final void broadcastLoaded(String file)
	    {
	        Intent localIntent = new Intent();
	        localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.broadcast.LOADED");
	        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME", file);
	        broadcastManager.sendBroadcast(localIntent);
	    }

	    /**
	     * Saver and loader cancellations share this one action and carry only the file name.
	     */
	    final void broadcastCancelled(String file)
	    {
	        Intent localIntent = new Intent();
	        localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.broadcast.CANCELLED");
	        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME", file);
	        broadcastManager.sendBroadcast(localIntent);
	    }

	    /**
	     * Sent by deleteItem's callback and by the map's delete listener, with the url and the
	     * path that was removed.
	     */
	    final void broadcastDeleted(String originalUrl, String path)
	    {
	        Intent localIntent = new Intent();
	        localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.broadcast.DELETED");
	        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", originalUrl);
	        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TO_PATH", path);
	        broadcastManager.sendBroadcast(localIntent);
	    }

	    /**
	     * Asks the loader to load another cache file with the merge-and-delete flag; the reply
	     * goes to mergeCache, or to markNotFound if the file is missing. The name must be
	     * non-null. An empty name, the current file, or a name flagged as not found is skipped.
	     * loadingFile is neither checked nor set, so this request never blocks a normal load.
	     */
	    public final void mergeAndDelete(String cacheFile)
	    {
	        if ( cacheFile.length() > 0 )
	        {
	            boolean notFound = false;
	            if ( cacheFile.length() > 0 )
	            {
	                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
	                if ( prefs != null )
	                    notFound = prefs.getBoolean(PREF_NOT_FOUND_PREFIX + cacheFile, false);
	            }
	            if ( !notFound && !cacheFile.equals(currentFile))
	            {
	                Intent intent = new Intent(this, AudioCacheLoader.class);
	                intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME", cacheFile);
	                intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.MERGE_AND_DELETE", true);
	                startService(intent);
	            }
	        }
	    }

	    /**
	     * Unlike broadcastError, this names the file or url and carries a readable message.
	     */
	    final void broadcastErrorMessage(String file, String message)
	    {
	        Intent localIntent = new Intent();
	        localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.broadcast.ERROR");
	        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.ERROR_MESSAGE", message);
	        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILE", file);
	        broadcastManager.sendBroadcast(localIntent);
	    }

	    /**
	     * The name must be non-null; an empty name is ignored, and the same name as currentFile
	     * returns at once. With no current file, the working map is adopted for the new name and
	     * merged into any map already registered. Otherwise the working map is registered and
	     * saved under its old name, then the new name is selected without merging, so its contents
	     * come from the registry or a fresh load.
	     */
	    public final void switchCache(String cacheFile)
	    {
	        if ( cacheFile.length() > 0 )
	        {
	            if ( cacheMap != null )
	            {
	                if ( cacheFile.equals(currentFile))
	                    return;
	                if ( currentFile == null || currentFile.length() <= 0 )
	                {
	                    selectCache(cacheFile, true);
	                    return;
	                }
	                // Registering before saving keeps the old map reachable by name after the
	                // working map is replaced.
	                putCache(currentFile, cacheMap);
	                saveCache(currentFile);
	            }
	            selectCache(cacheFile, false);
	        }
	    }

	    final boolean isPending(String url)
	    {
	        // Null-safe in both the set and the url.
	        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	    }

	    public final boolean enqueueDownload(String url)
	    {
	        // Same as download with no overwrite, no autoplay and no autoplay intent.
	        return download(url, false, false, null);
	    }



	    /**
	     * Only a url whose status is QUEUED or DOWNLOADING leads to a CANCEL request to
	     * FileDownloader. The counter is not lowered here; the downloader's CANCELLED reply does
	     * that through FileDownloaderReceiver.
	     */
	    public final void cancelDownload(String fromUri)
	    {
	        if ( cacheMap != null )
	        {
	            if ( fromUri != null && fromUri.length() > 0 )
	            {
	                CacheItem.CacheState status = cacheMap.getStatus(fromUri);
	                if ( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING )
	                {
	                    Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
	                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", fromUri);
	                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TIMESTAMP", System.currentTimeMillis());
	                    intent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUDIO_CACHE_FILENAME", currentFile);
	                    startService(intent);
	                }
	            }
	        }
	    }

	    /**
	     * Returns true when the url is cached in the working map, even if there was no path or the
	     * file was already gone, and false otherwise. An existing file is deleted in the
	     * background, and the callback later marks the item uncached and READY and broadcasts
	     * DELETED, or broadcasts an error. A missing file is marked uncached and READY at once,
	     * with no broadcast.
	     */
	    public final boolean deleteItem(String fromUri)
	    {
	        if ( cacheMap != null )
	        {
	            if ( fromUri != null && fromUri.length() > 0 )
	            {
	                if ( cacheMap.isCached(fromUri) )
	                {
	                    final String path = cacheMap.getPathName(fromUri);
	                    if ( path != null && path.length() > 0 )
	                    {
	                        File cachedFile = new File(path);
	                        if (cachedFile.exists())
	                        {
	                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
	                            {
	                                @Override
	                                public void onComplete(boolean success)
	                                {
	                                    if ( success )
	                                    {
	                                        cacheMap.markCached(fromUri, false);
	                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
	                                        broadcastDeleted(fromUri, path);
	                                    }
	                                    else
	                                    {
	                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
	                                    }
	                                }
	                            });
	                            deleteTask.execute(path);
	                            return true;
	                        }
	                        else
	                        {
	                            cacheMap.markCached(fromUri, false);
	                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
	                        }
	                    }
	                    return true;
	                }
	            }
	        }
	        return false;
	    }


	    public final CacheItem getItem(String url)
	    {
	        // After onDestroy has cleared the working map, the accessors return an empty item,
	        // false or an empty path instead of failing.
	        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.emptyItem();
	    }

	    public final boolean hasItem(String url)
	    {
	        return cacheMap != null && cacheMap.hasItem(url);
	    }

	    public final boolean isCached(String url)
	    {
	        return cacheMap != null && cacheMap.isCached(url);
	    }

	    public final void setPinned(String url, boolean isPinned)
	    {
	        // Pinning maps onto the map's cached flag; it is a no-op after onDestroy.
	        if ( cacheMap != null )
	            cacheMap.markCached(url, isPinned);
	    }

	    public final String getFilePath(String url)
	    {
	        return cacheMap != null ? cacheMap.getPathName(url) : "";
	    }

	    /**
	     * Handles the saver's three outcomes, but only for the name in savingFile; replies for an
	     * older save that was replaced are ignored. Only SAVED advances lastSavedTime. Every
	     * handled outcome clears savingFile and starts any pending load.
	     */
	    public class AudioCacheSaverReceiver extends BroadcastReceiver
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheSaver.broadcast.SAVED".equals(action))
	            {
	                String file = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME");
	                if ( file != null && file.equals(savingFile) )
	                {
	                    // Marks the save done before announcing it, so a listener that checks
	                    // isChanged on SAVED sees the new state.
	                    markSaved();
	                    Intent localIntent = new Intent();
	                    localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.broadcast.SAVED");
	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME", file);
	                    broadcastManager.sendBroadcast(localIntent);
	                    savingFile = "";
	                    if ( pendingFile != null && pendingFile.length() > 0 )
	                    {
	                        loadCache(pendingFile);
	                        pendingFile = "";
	                    }
	                }
	            }
	            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	            {
	                String file = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME");
	                if ( file != null && file.equals(savingFile) )
	                {
	                    broadcastCancelled(file);
	                    savingFile = "";
	                    if ( pendingFile != null && pendingFile.length() > 0 )
	                    {
	                        loadCache(pendingFile);
	                        pendingFile = "";
	                    }
	                }
	            }
	            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheSaver.broadcast.ERROR".equals(action))
	            {
	                String file = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME");
	                if ( file != null && file.equals(savingFile) )
	                {
	                    broadcastError();
	                    savingFile = "";
	                    if ( pendingFile != null && pendingFile.length() > 0 )
	                    {
	                        loadCache(pendingFile);
	                        pendingFile = "";
	                    }
	                }
	            }
	        }
	    }

	    /**
	     * A plain LOADED reply is applied only if the file is still currentFile; a load of a file
	     * switched away from is dropped. With the merge-and-delete flag, it goes to mergeCache
	     * instead. For flagged requests, FILE_NOT_FOUND records the name as missing and ERROR is
	     * ignored; unflagged failures are reported only for the name in loadingFile.
	     */
	    public class AudioCacheLoaderReceiver extends BroadcastReceiver
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.LOADED".equals(action))
	            {
	                String file = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME");
	                if ( file != null && file.length() > 0 )
	                {
	                    boolean mergeAndDelete = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.MERGE_AND_DELETE", false);
	                    if (mergeAndDelete)
	                    {
	                        if ( mergeCache(file) )
	                        {
	                            markChanged();
	                            broadcastLoaded(file);
	                        }
	                    }
	                    else if ( file.equals(currentFile) )
	                    {
	                        // With merge set, the entries gathered in the working map while the
	                        // load ran are folded into the map now registered under this name, if
	                        // there is one.
	                        selectCache(file, true);
	                        if ( file.equals(pendingFile) )
	                            pendingFile = "";
	                        markChanged();
	                        broadcastLoaded(file);
	                        loadingFile = "";
	                    }
	                }
	            }
	            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	            {
	                String file = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME");
	                if ( file != null && file.equals(loadingFile) )
	                {
	                    broadcastCancelled(file);
	                    loadingFile = "";
	                }
	            }
	            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
	            {
	                String file = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME");
	                boolean mergeAndDelete = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.MERGE_AND_DELETE", false);
	                if (mergeAndDelete)
	                    markNotFound(AudioCacheService.this, file);
	                else if ( file != null && file.equals(loadingFile) )
	                {
	                    broadcastError();
	                    loadingFile = "";
	                }
	            }
	            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.ERROR".equals(action))
	            {
	                String file = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME");
	                boolean mergeAndDelete = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.MERGE_AND_DELETE", false);
	                if ( !mergeAndDelete && file != null && file.equals(loadingFile) )
	                {
	                    broadcastError();
	                    loadingFile = "";
	                }
	            }
	        }
	    }

	    /**
	     * Handles replies from AudioCacheUpdater after a download was recorded in a cache file
	     * other than the current one. SAVED fires the autoplay intent if asked, announces the
	     * download, and ends it if the url was pending. CANCELLED and ERROR only end a pending
	     * download. Urls that were not pending just get the announcement, which keeps
	     * activeDownloads from dropping twice.
	     */
	    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            String fromUri;
	            String path;
	            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheUpdater.broadcast.SAVED".equals(action))
	            {
	                fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.KEY");
	                if ( fromUri != null && fromUri.length() > 0 )
	                {
	                    path = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PATH");
	                    boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY", false);
	                    if ( autoplay )
	                    {
	                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY_INTENT");
	                        if (autoPlayIntent != null)
	                        {
	                            // A cancelled autoplay intent is ignored; the download still
	                            // counts as done.
	                            try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
	                        }
	                    }
	                    if (isPending(fromUri))
	                    {
	                        removePending(fromUri);
	                        broadcastDownloaded(fromUri, path);
	                        finishDownload();
	                    }
	                    else
	                    {
	                        broadcastDownloaded(fromUri, path);
	                    }
	                }

	            }
	            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
	            {
	                fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.KEY");
	                if ( fromUri != null && fromUri.length() > 0 )
	                {
	                    if (isPending(fromUri))
	                    {
	                        removePending(fromUri);
	                        finishDownload();
	                    }
	                }
	            }
	            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheUpdater.broadcast.ERROR".equals(action))
	            {
	                fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.KEY");
	                if ( fromUri != null && fromUri.length() > 0 )
	                {
	                    if (isPending(fromUri))
	                    {
	                        removePending(fromUri);
	                        finishDownload();
	                    }
	                }
	            }
	        }
	    }

	    /**
	     * Each branch changes the working map only when the reply belongs to the current cache
	     * file or the map already holds the url. Replies for other cache files are passed to the
	     * updater or used only to end the download.
	     */
	    public class FileDownloaderReceiver extends BroadcastReceiver
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            String fromUri;
	            String file = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUDIO_CACHE_FILENAME");
	            // Compared with the AUDIO_CACHE_FILENAME that download put on the request, so a
	            // switch of currentFile after queueing makes the reply non-current.
	            boolean isCurrent = file != null && file.equals(currentFile);
	            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.DOWNLOADING".equals(action))
	            {
	                fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI");
	                if ( fromUri != null && fromUri.length() > 0 )
	                {
	                    if ( isCurrent || cacheMap.hasItem(fromUri) )
	                    {
	                        String path = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TO_PATH");
	                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
	                        // Marks the url pending even if this instance did not queue it, so a
	                        // new download request for it returns early.
	                        addPending(fromUri);
	                        Intent localIntent = new Intent();
	                        localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCache.broadcast.DOWNLOADING");
	                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI", fromUri);
	                        localIntent.putExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TO_PATH", path);
	                        broadcastManager.sendBroadcast(localIntent);
	                    }
	                }
	            }
	            if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.DOWNLOADED".equals(action))
	            {
	                fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI");
	                if ( fromUri != null && fromUri.length() > 0 )
	                {
	                    if ( isCurrent || cacheMap.hasItem(fromUri) )
	                    {
	                        String path = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TO_PATH");
	                        // Marked cached before the status changes, so the status listener and
	                        // its broadcast see an item that is already cached.
	                        cacheMap.markCached(fromUri, true);
	                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
	                        // A download of another cache file is announced and autoplayed by
	                        // AudioCacheUpdaterReceiver once it is recorded there, so only once.
	                        boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY", false);
	                        if ( autoplay && isCurrent )
	                        {
	                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY_INTENT");
	                            if (autoPlayIntent != null)
	                            {
	                                try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
	                            }

	                        }
	                        // A current-file download always ends one count, while any other
	                        // download ends one only if it is still pending. For example, a
	                        // download queued for file A, then a switch to B, is not current but
	                        // still pending, so the counter drops once and the updater reply later
	                        // finds it no longer pending.
	                        boolean wasPending = isCurrent || isPending(fromUri);
	                        removePending(fromUri);
	                        if ( isCurrent )
	                            broadcastDownloaded(fromUri, path);
	                        if ( wasPending )
	                            finishDownload();
	                    }
	                    // Not an else: a reply for another cache file is recorded there even when
	                    // the working map also holds the url.
	                    if ( !isCurrent )
	                    {
	                        // Record the download in the cache it was started from
	                        String path = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TO_PATH");
	                        updateDownloaded(file, fromUri, path, intent);
	                    }
	                }
	            }
	            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.PROGRESS".equals(action))
	            {
	                fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI");
	                if ( fromUri != null && fromUri.length() > 0 )
	                {
	                    if ( isCurrent || cacheMap.hasItem(fromUri) )
	                    {
	                        long progressBytes = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PROGRESS_BYTES", 0);
	                        long totalBytes = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TOTAL_BYTES", 0);
	                        String path = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.TO_PATH");
	                        String filename = null;
	                        // Only the file name, not the full path, is shown as the notification
	                        // text.
	                        if ( path != null )
	                            filename = getFileName(path);
	                        else
	                            filename = "";
	                        // The byte counts become the bar's maximum and position. Notifying
	                        // under the id given to startForeground updates the foreground
	                        // notification in place.
	                        Notification notification = getNotificationBuilder()
	                                .setContentText(filename)
	                                .setProgress((int) totalBytes, (int) progressBytes, false)
	                                .build();
	                        notificationManager.notify(NOTIFICATION_ID, notification);
	                    }
	                }
	            }
	            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.CANCELLED".equals(action))
	            {
	                fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI");
	                if ( fromUri != null && fromUri.length() > 0 )
	                {
	                    if ( isCurrent || cacheMap.hasItem(fromUri) )
	                    {
	                        // Status is set only for items the working map knows about; the
	                        // counter is handled below, independently of this.
	                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
	                    }
	                    // The counter is lowered only for the current cache file or a pending
	                    // url, matching the DOWNLOADED branch; a url of a cache file switched away
	                    // from still ends its download.
	                    if ( isCurrent || isPending(fromUri) )
	                    {
	                        removePending(fromUri);
	                        finishDownload();
	                    }
	                }
	            }
	            else if ("com.garvalix.mp3.offline.sheikh.saud.shuraim.FileDownloader.broadcast.ERROR".equals(action))
	            {
	                fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FROM_URI");
	                if ( fromUri != null && fromUri.length() > 0 )
	                {
	                    if ( isCurrent || cacheMap.hasItem(fromUri) )
	                    {
	                        // The item is marked ERROR before the error broadcast, so listeners
	                        // that look up the item see the failed state.
	                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
	                        String message = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.ERROR_MESSAGE");
	                        if ( message != null && message.length() > 0 )
	                        {
	                            // An empty message falls back to broadcastError.
	                            broadcastErrorMessage(fromUri, message);
	                        }
	                        else
	                        {
	                            broadcastError();
	                        }
	                    }
	                    if ( isCurrent || isPending(fromUri) )
	                    {
	                        removePending(fromUri);
	                        finishDownload();
	                    }
	                }
	            }
	        }
	    }
}
