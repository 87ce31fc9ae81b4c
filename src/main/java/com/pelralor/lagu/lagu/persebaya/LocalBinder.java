package com.pelralor.lagu.lagu.persebaya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process, through which they reach the bound service itself.
 */
public class LocalBinder<T> extends Binder {

    /**
     * Weak, so a client holding the binder does not keep a destroyed service alive.
     */
    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // Once the service is collected, get() on the reference returns null, and clients must
        // allow for that.
        serviceReference = new WeakReference<T>(service);
    }
}
