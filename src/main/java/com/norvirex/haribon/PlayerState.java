/*
 * States the player reports; PlaylistAdapter shows the name on the current row.
 */
package com.norvirex.haribon;

/**
 * Player state of AudioService, sent by name in its STATE_CHANGED broadcasts.
 */
public enum PlayerState {
    Preparing,
    Stopped,
    Playing,
    Paused
}
