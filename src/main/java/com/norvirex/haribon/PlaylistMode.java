/*
 * Play order modes; Playlist rebuilds its order when SEQUENTIAL is set.
 */
package com.norvirex.haribon;

public enum PlaylistMode {
    SEQUENTIAL,
    SHUFFLE
}
