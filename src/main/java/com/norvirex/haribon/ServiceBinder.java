/*
 * Binder for in-process clients, which get the service object from getService().
 */
package com.norvirex.haribon;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder of AudioService and AudioCacheService: it hands the bound service itself over.
 */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    /**
     * Returns the instance passed to the constructor.
     */
    Service getService() {
        return service;
    }
}
