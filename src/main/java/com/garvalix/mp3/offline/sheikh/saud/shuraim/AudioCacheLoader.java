/*
 * IntentService that loads one named cache file on its worker thread. Each intent names a file;
 * its content goes through readCache into a new AudioCacheMap, which is handed to
 * AudioCacheService.putCache under that same name. The outcome is sent as a local broadcast whose
 * action says which case happened. The map is registered before LOADED is sent, so a receiver can
 * look it up at once. Intents are handled one at a time.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files folder into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache and then tells LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * The same key string as in AudioCacheSaver, so one key reads the file name from both
     * services' broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garvalix.mp3.offline.sheikh.saud.shuraim.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        // The name only labels the worker thread.
        super("AudioCacheLoader");
    }

    /**
     * The cache file is a JSON array with one object per url (written by AudioCacheSaver).
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readCache(Context context, String cacheFile) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput opens the file in the app's private files folder; the name must not
        // contain path separators.
        InputStream in = context.openFileInput(cacheFile);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end, which ends the loop; the whole file is held in memory
            // before parsing.
            while ( (count = in.read(buffer)) > 0 )
                bytes.write(buffer, 0, count);
        }
        finally
        {
            in.close();
        }
        // The new map starts with no delete listener.
        AudioCacheMap cache = new AudioCacheMap(null);
        JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
        for ( int i = 0; i < entries.length(); i++ )
        {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("file");
            item.pinned = entry.getBoolean("pinned");
            // An unknown state name makes valueOf throw IllegalArgumentException, and a missing
            // key makes a getter throw JSONException; onHandleIntent maps both to ERROR.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.position = entry.getInt("position");
            // If the same url appears twice, the later entry replaces the earlier one.
            cache.items.put(entry.getString("url"), item);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try
        {
            // Nothing is registered when reading fails, so a failed load leaves the registry as it
            // was.
            AudioCacheService.putCache(cacheFile, readCache(this, cacheFile));
            action = "com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            // Caught before IOException, since FileNotFoundException is a subclass; a missing file
            // gets its own action instead of ERROR.
            action = "com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            // Covers read failures, malformed JSON and unknown state names.
            action = "com.garvalix.mp3.offline.sheikh.saud.shuraim.AudioCacheLoader.broadcast.ERROR";
        }
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, cacheFile);
        // Passed through unchanged, defaulting to false, so the receiver knows what the request
        // asked for.
        localIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
