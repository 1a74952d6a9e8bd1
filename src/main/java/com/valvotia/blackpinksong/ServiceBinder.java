package com.valvotia.blackpinksong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; the weak reference lets the service be collected once it is
 * destroyed even if a client still holds the binder.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Once the service has been collected, get() returns null, so clients must check it before
     * each use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
