package com.torvevio.chebakil;

/**
 * Holds the playlist the app serves; the playlist managers hand it over when they load or expand
 * one.
 */
final class AudioService {

    /**
     * Volatile, so readers see the latest playlist handed over from any thread.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
