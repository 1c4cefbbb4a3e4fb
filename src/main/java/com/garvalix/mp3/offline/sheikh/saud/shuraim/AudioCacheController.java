package com.garvalix.mp3.offline.sheikh.saud.shuraim;

/**
 * The cache service as the screens see it; AudioCacheService implements it.
 */
public interface AudioCacheController
{
}
