package com.norvirex.haribon;

/**
 * SKELETON: issue E writes it.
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
}
