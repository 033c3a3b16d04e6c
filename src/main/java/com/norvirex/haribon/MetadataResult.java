/*
 * Immutable set of six tag strings; the getters return them as stored, and empty() returns one
 * shared instance with every tag null.
 */
package com.norvirex.haribon;

/**
 * Tags read from a track; a tag that the file lacks is null.
 */
final class MetadataResult {
    /**
     * One instance serves every empty() call, so comparing a result with == to empty() spots only
     * results that came from empty(), not an all-null build.
     */
    private static final MetadataResult EMPTY = new MetadataResult(null, null, null, null, null, null);

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    MetadataResult(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    static MetadataResult empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getDuration() {
        return duration;
    }

    String getGenre() {
        return genre;
    }
}
