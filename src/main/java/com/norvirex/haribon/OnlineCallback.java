package com.norvirex.haribon;

/**
 * Receives a live stream's status page. SKELETON: issue C writes it.
 */
final class OnlineCallback {
    final Audio68335 activity;
    final AudioItem item;

    OnlineCallback(Audio68335 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
