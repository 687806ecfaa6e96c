/*
 * Lets the clients of a bound service reach it through a weak reference.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a bound service hands to its clients; it holds the service weakly so a client that keeps
 * the binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been garbage collected, so a client checks the
     * result before each use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
