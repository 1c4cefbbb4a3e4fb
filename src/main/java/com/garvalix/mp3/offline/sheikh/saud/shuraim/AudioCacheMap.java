/*
 * The audio cache: a thread-safe map from url to CacheItem. Writers go through obtainItem, which
 * creates an entry on first use. Readers go through getItem, which never adds one and falls back
 * to CacheItem.emptyItem(). A status listener hears state changes, file names are either recorded
 * or derived from the url, and every file path is built under one fixed folder.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem per url. AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater read and write it in their file format. It holds no Context, so its folder
 * is fixed from the package name.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDelete(String url, String path, boolean success);
    }

    /**
     * One shared instance; it is mutable, so anything put into it is seen by every user of
     * emptyMap.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    private static final String CACHE_DIR = "/data/data/com.garvalix.mp3.offline.sheikh.saud.shuraim/files/audio_cache";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    // Items by url; the service's thread, the workers and the screens' tasks all use them
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    /**
     * The status listener is not set here; it is the public field set after construction.
     */
    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Write paths only. ConcurrentHashMap rejects null keys, so callers of the setters must pass a
     * non-null url.
     */
    private CacheItem obtainItem(String url)
    {
        CacheItem item = items.get(url);
        if ( item == null )
        {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Folds other in; where both hold a url, the item of other wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Copies references, so each CacheItem is then shared by both maps and a later change
        // through either is seen in both.
        items.putAll(other.items);
    }

    public void setStatus(String url, CacheItem.CacheState status)
    {
        CacheItem item = obtainItem(url);
        // The listener fires only on a real change; setting the same state twice notifies once.
        if ( item.state != status )
        {
            item.state = status;
            if ( statusListener != null )
                statusListener.onStatusChanged(url, status);
        }
    }

    public CacheItem.CacheState getStatus(String url)
    {
        // An unknown or null url reads the state of the empty item; the map is not changed.
        return getItem(url).state;
    }

    public void setProgress(String url, int position)
    {
        obtainItem(url).position = position;
    }

    public boolean isCached(String url)
    {
        // The pinned flag, not the download state, decides the answer.
        return getItem(url).pinned;
    }

    public void markCached(String url, boolean cached)
    {
        obtainItem(url).pinned = cached;
    }

    /**
     * The recorded file name, else a new one: the url's MD5 in hex.
     */
    public String getFilename(String url)
    {
        CacheItem item = getItem(url);
        if ( item.fileName != null && item.fileName.length() > 0 )
            return item.fileName;
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(Charset.forName("UTF-8")));
            // The name is not stored, but the same url always gives the same one. %032x keeps
            // leading zeros: a digest whose first byte is 0x00 still yields 32 hex digits, not 30.
            // For a url with no recorded name, url must not be null.
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void setFilename(String url, String name)
    {
        obtainItem(url).fileName = name;
    }

    /**
     * The cached file's path for a url of the map, or for a bare file name.
     */
    public String getPathName(String keyOrFileName)
    {
        // A key uses its recorded or derived name; anything else is taken as a bare name. For
        // example, "a.mp3" that is not a key gives CACHE_DIR + "/a.mp3".
        String name = hasItem(keyOrFileName) ? getFilename(keyOrFileName) : keyOrFileName;
        return CACHE_DIR + "/" + name;
    }

    public String getCacheDir()
    {
        return CACHE_DIR;
    }

    public CacheItem getItem(String url)
    {
        CacheItem item = url != null ? items.get(url) : null;
        // Never returns null, so callers can read fields without checking.
        return item != null ? item : CacheItem.emptyItem();
    }

    public boolean hasItem(String url)
    {
        return url != null && items.containsKey(url);
    }
}
