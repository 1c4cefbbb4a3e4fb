/*
 * Gives fixed answers about network availability, caching and downloading: each method returns
 * true on every call and reads no state.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

/**
 * No Context reaches these checks, so they answer yes: a download that can't reach the network
 * comes back as a FileDownloader ERROR.
 */
public final class NetworkChecks
{
    public static boolean isAvailable()
    {
        return true;
    }

    // False would unpin the cached items
    public static boolean isCachingEnabled()
    {
        return true;
    }

    // True queues the QUEUED items again
    public static boolean isDownloadingEnabled()
    {
        return true;
    }
}
