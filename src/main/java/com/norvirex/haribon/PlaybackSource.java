/*
 * Playback sources; STREAM is the only one and the default that is stored.
 */
package com.norvirex.haribon;

public enum PlaybackSource {
    STREAM
}
