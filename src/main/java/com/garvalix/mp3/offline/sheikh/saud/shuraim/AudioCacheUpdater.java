/*
 * Foreground IntentService that records one finished download in a cache file. It uses the
 * registered map for the file, else loads the file, else starts an empty map. The key's entry gets
 * the downloaded file's name, is marked pinned and set to DOWNLOADED, and the whole map is written
 * back. A local broadcast reports the outcome, echoing the key. On success it also echoes path and
 * autoplay data so a receiver can start playback.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the service's working one: takes the map
 * registered under AUDIO_CACHE_FILENAME or loads that file, marks KEY cached and DOWNLOADED in
 * the file PATH names, saves it and tells SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR
 * (KEY). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA_KEY = "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.KEY";
    private static final String EXTRA_PATH = "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.AUDIO_CACHE_FILENAME";
    /**
     * Distinct from AudioCacheSaver's 2001, so each service has its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 2002;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped with no broadcast at all.
        if ( !"com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) )
            return;
        String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent localIntent = new Intent("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheUpdater.broadcast.SAVED");
        try
        {
            // A registered map is changed in place, so the change is visible in memory as well as
            // in the file.
            AudioCacheMap cache = AudioCacheService.getCache(cacheFile);
            if ( cache == null )
            {
                try
                {
                    // Only a missing file falls back to an empty map below; a corrupt file ends in
                    // ERROR.
                    cache = AudioCacheLoader.readCache(this, cacheFile);
                }
                catch (FileNotFoundException e)
                {
                    // First download for this file: the cache starts empty and is created by the
                    // write below.
                    cache = new AudioCacheMap(null);
                }
            }
            // Only the last path element is kept: "/a/b/track.mp3" is stored as "track.mp3". KEY
            // and PATH must be present, since a null key or path throws NullPointerException here,
            // and that exception is not caught.
            cache.setFilename(key, new File(path).getName());
            cache.markCached(key, true);
            // Reports to the map's status listener only if one is set and the state actually
            // changed.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is rewritten, not just this entry.
            AudioCacheSaver.writeCache(this, cacheFile, cache);
            // These extras are added only after the write succeeded; an ERROR broadcast carries
            // just the key.
            localIntent.putExtra(EXTRA_PATH, path);
            localIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            localIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            // The same intent object is reused; only its action changes.
            localIntent.setAction("com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheUpdater.broadcast.ERROR");
        }
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent in both cases, so a receiver can match the outcome to its request.
        localIntent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
