/*
 * Ordering choice for PlaylistBuilder; AUTOMATIC is its only value and its default.
 */
package com.norvirex.haribon;

public enum PlaylistOrder {
    AUTOMATIC
}
