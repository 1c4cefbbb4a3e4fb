/*
 * A one-method callback that receives an item's URL and its new cache state.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

/**
 * Told by AudioCacheMap of every change of an item's state.
 */
public interface StatusListener
{
    void onStatusChanged(String url, CacheItem.CacheState status);
}
