package com.meldetec.musikinstrumenindia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind: the client reads the service from the weak
 * reference, so a held binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
