/*
 * Mutable record of a playlist entry's title, artist, album, path and item list, tied to its
 * Playlist. The strings start as "" and the list starts empty, so none is null after construction.
 */
package com.norvirex.haribon;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {
    final Playlist owner;
    String title;
    String artist;
    String album;
    String path;
    List items;

    private TrackInfo(Playlist owner) {
        this.owner = owner;
        title = "";
        artist = "";
        album = "";
        path = "";
        items = new ArrayList();
    }

    /**
     * The only constructor open to package code; the byte is ignored.
     */
    TrackInfo(Playlist owner, byte ignored) {
        this(owner);
    }
}
