/*
 * CacheListener that forwards each status change to the service it was built with.
 */
package com.norvirex.haribon;

/**
 * Broadcasts the cache's status changes through the service.
 */
final class ServiceListener implements CacheListener {
    final AudioCacheService service;

    ServiceListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);
    }
}
