/*
 * Binder that hands a bound client the service object it was built with, typed by T.
 */
package com.ixbeto.faresabadquranmp3full;

import android.os.Binder;

/**
 * The binder that a bound client gets the service from.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
