/*
 * Hands out increasing int codes from one atomic counter shared by all threads, seeded with the
 * low 32 bits of the millisecond clock.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes. Each call gives a new one; the count starts from the clock, so
 * codes handed out before a process restart are not given again.
 */
public final class RequestIds {

    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return lastId.incrementAndGet();
    }
}
