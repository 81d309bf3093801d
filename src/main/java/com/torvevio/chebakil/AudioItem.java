package com.torvevio.chebakil;

/**
 * One track of a playlist: where to fetch it from and what to show for it.
 */
final class AudioItem {

    final String title;

    /**
     * The player also uses this as the track's key in the audio cache.
     */
    final String path;

    /**
     * Id of the playlist the track belongs to.
     */
    final String trackPlaylistId;

    final String description;

    final String trackType;

    AudioItem(String title, String path, String trackPlaylistId, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.trackPlaylistId = trackPlaylistId;
        this.description = description;
        this.trackType = trackType;
    }
}
