/*
 * Callback interface that a cache store notifies whenever a URI's status changes.
 */
package com.norvirex.haribon;

/**
 * Told of every status change of a URI in a cache.
 */
interface CacheListener {
    void onStatusChanged(String fromUri, CacheStatus status);
}
