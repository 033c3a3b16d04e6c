/*
 * Mutable record of one URI's cache state; empty() gives a fresh entry with status NONE and no
 * path.
 */
package com.norvirex.haribon;

/**
 * One cache entry. empty() stands for a URI that the cache doesn't hold.
 */
final class CacheItem {
    String path = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean available;

    static CacheItem empty() {
        return new CacheItem();
    }
}
