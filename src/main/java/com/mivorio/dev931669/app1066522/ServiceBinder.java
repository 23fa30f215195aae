package com.mivorio.dev931669.app1066522;

import android.os.Binder;

import java.lang.ref.WeakReference;

// What AudioService and AudioCacheService hand to the screens that bind to them
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Weak, so a client holding the binder does not keep the service alive; get() may return
        // null.
        serviceReference = new WeakReference<>(service);
    }
}
