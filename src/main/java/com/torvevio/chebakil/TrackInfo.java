package com.torvevio.chebakil;

/**
 * The tags of a track's file.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;
    /**
     * year is kept as text, not a number.
     */
    final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
