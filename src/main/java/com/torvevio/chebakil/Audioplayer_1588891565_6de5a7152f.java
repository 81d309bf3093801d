package com.torvevio.chebakil;

import android.content.Intent;

/**
 * The player screen of the 6de5a7152f playlist manager: its playlist, its callbacks and its
 * track info, which shows the genre, the comment and the file.
 */
public class Audioplayer_1588891565_6de5a7152f extends Audioplayer_1588891565_a321a09e2a {

    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    boolean infoReady;

    @Override
    Class<?> getPlaylistManager() {
        return Audioplayer_1588891565_6de5a7152f_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1588891565_6de5a7152f_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588891565_6de5a7152f_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588891565_6de5a7152f_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1588891565_6de5a7152f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    ItemRequest.ItemCallback createItemCallback(AudioItem item) {
        return new Audioplayer_1588891565_6de5a7152f$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588891565_6de5a7152f$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1588891565_6de5a7152f$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1588891565_6de5a7152f$19(this);
    }

    @Override
    void updateTrackInfoset() {
        this.trackInfoset = getString(R.string.track_info_title, this.trackTitle) + "\n"
                + getString(R.string.track_info_artist, this.trackArtist) + "\n"
                + getString(R.string.track_info_album, this.trackAlbum) + "\n"
                + getString(R.string.track_info_genre, this.trackGenre) + "\n"
                + getString(R.string.track_info_comment, this.trackComment) + "\n"
                + getString(R.string.track_info_path, this.trackPath);
    }
}
