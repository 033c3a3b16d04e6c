/*
 * Reads the playback source from the default shared preferences.
 */
package com.norvirex.haribon;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored source name, STREAM when none is stored.
     */
    static PlaybackSource getPlaybackSource(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("playback_source", PlaybackSource.STREAM.name()));
    }
}
