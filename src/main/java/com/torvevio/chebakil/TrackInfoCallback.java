package com.torvevio.chebakil;

/**
 * Told the track info read from a track's file; null when the file holds none.
 */
interface TrackInfoCallback {
    /**
     * trackInfo may be null; check it before reading its fields.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
