/*
 * Generic over the service type, so each service's clients get it back typed without a cast; the
 * binder holds nothing but the weak reference.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind: a client in the same
 * process takes the service from it. The reference is weak, so a bound client never keeps a
 * destroyed service alive; get() may answer null.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
