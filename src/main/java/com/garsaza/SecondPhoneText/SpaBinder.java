package com.garsaza.SecondPhoneText;

import android.os.Binder;

/**
 * The local binder a service returns from onBind, giving its clients the service itself.
 */
public class SpaBinder<T> extends Binder {

    private final T service;

    public SpaBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
