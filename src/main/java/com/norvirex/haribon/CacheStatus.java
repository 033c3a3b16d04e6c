/*
 * States a cache entry's status can take, as reported to CacheListener.
 */
package com.norvirex.haribon;

public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
