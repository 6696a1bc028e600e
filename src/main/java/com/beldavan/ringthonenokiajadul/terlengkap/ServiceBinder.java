package com.beldavan.ringthonenokiajadul.terlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service hands its clients on bind: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
