/*
 * IntentService that saves one registered cache map to its file. The map is looked up in
 * AudioCacheService's registry under the requested name and written as JSON with writeCache. The
 * result is sent as a local broadcast. writeCache is also used by AudioCacheUpdater, and its
 * format must stay in step with AudioCacheLoader.readCache, which reads it back.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file of the
 * app's files folder and tells SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * The same key string as in AudioCacheLoader and AudioCacheUpdater, so the receivers read
     * FILENAME alike.
     */
    private static final String EXTRA_FILENAME = "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME";
    // Not the service's download notification, which this one must not replace or remove
    private static final int NOTIFICATION_ID = 2001;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The file format that AudioCacheLoader reads.
     */
    static void writeCache(Context context, String cacheFile, AudioCacheMap cache) throws IOException, JSONException
    {
        JSONArray entries = new JSONArray();
        // The items are iterated live; a ConcurrentHashMap iterator does not throw when another
        // thread changes the map, but it may or may not see those changes.
        for ( Map.Entry<String, CacheItem> entry : cache.items.entrySet() )
        {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject()
                    .put("url", entry.getKey())
                    .put("file", item.fileName != null ? item.fileName : "")
                    .put("pinned", item.pinned)
                    .put("state", item.state.name())
                    .put("position", item.position));
        }
        // MODE_PRIVATE replaces any earlier content of the file. A null fileName is written as "",
        // which getFilename treats as no recorded name. Every item needs a non-null state, since
        // state.name() is called on it.
        OutputStream out = context.openFileOutput(cacheFile, Context.MODE_PRIVATE);
        try
        {
            out.write(entries.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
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
        String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
        // Saving works only for a map that was registered under this name.
        AudioCacheMap cache = AudioCacheService.getCache(cacheFile);
        String action = "com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheSaver.broadcast.SAVED";
        try
        {
            // A missing map takes the same ERROR path as a failed write.
            if ( cache == null )
                throw new IOException("No cache named " + cacheFile);
            writeCache(this, cacheFile, cache);
        }
        catch (IOException | JSONException e)
        {
            action = "com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheSaver.broadcast.ERROR";
        }
        // SAVED is sent only when the write completed; any caught failure switched the action to
        // ERROR first.
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, cacheFile);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
