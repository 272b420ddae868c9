package com.mivorio.dev622020.app1028221;

import android.os.Binder;

/**
 * Hands what a service gives in onBind to the client that binds.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Every client gets the same object back and casts it to T itself.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
