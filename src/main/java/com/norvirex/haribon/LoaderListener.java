/*
 * Adapts CacheListener to the service's broadcastStatusChange, reaching the service through the
 * loader receiver's field.
 */
package com.norvirex.haribon;

/**
 * Broadcasts a loaded cache's status changes through the service of the receiver that loaded it.
 */
final class LoaderListener implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoaderListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        // Reads the receiver's service on each call, so it uses whatever service the receiver
        // holds at that moment.
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
