/*
 * A client in the same process casts the IBinder it receives to this class and calls getService to
 * reach the service object.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.os.Binder;

/**
 * Hands the bound service itself to clients in the same process.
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
