/*
 * Holds the service, URI and file path of one deletion, so DeleteTask can finish it on the main
 * thread.
 */
package com.norvirex.haribon;

/**
 * Finishes AudioCacheService.deleteItem once DeleteTask has removed the file: the entry ends as a
 * file found gone there does, unavailable and READY, and DELETED is broadcast.
 */
final class DeleteCallback {
    final AudioCacheService service;
    final String fromUri;
    final String path;

    DeleteCallback(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    /**
     * Runs only when the file was really deleted; a failed delete leaves the entry as it was.
     */
    void onDeleted() {
        service.setAvailable(fromUri, false);
        service.setStatus(fromUri, CacheStatus.READY);
        service.broadcastDeleted(fromUri, path);
    }
}
