/*
 * Reuses the base player screen with a different playlist manager and its own track info. Every
 * hook is overridden, so the playlist, load intent and action prefix come from that manager, and
 * the callbacks it hands out write to this screen's fields. Those callbacks take the title and
 * path from the playlist item and artist, album and genre from the file's tags. They then rebuild
 * trackInfoset and show dialog 2 after dismissing dialog 3. A failed lookup only dismisses dialog
 * 3 and shows a toast.
 */
package com.torvevio.chebakil;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of the 6de5a7152f playlist manager: its playlist, its callbacks and its
 * track info, which shows the genre, the comment and the file.
 */
public class Audioplayer_1588891565_6de5a7152f extends Audioplayer_1588891565_a321a09e2a {

    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    /**
     * Set to an empty string by both track info callbacks below.
     */
    String trackComment = "";
    /**
     * Filled from the playlist item's path, not from the cached file's path.
     */
    String trackPath = "";
    /**
     * Set true only after a callback has filled the fields and rebuilt trackInfoset.
     */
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
        // Asks the manager to load the base screen's playlist file, so both screens read and save
        // the same file name.
        return Audioplayer_1588891565_6de5a7152f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    ItemRequest.ItemCallback createItemCallback(AudioItem item) {
        // Each factory returns a listener that holds this screen and the item, so results land in
        // this screen's fields rather than the base ones.
        return new ItemListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoFailedRunnable(this);
    }

    @Override
    void updateTrackInfoset() {
        // Six lines in a fixed order, each from a format resource. Genre and comment take the
        // places of the base screen's year and description, and the file path takes the place of
        // the playlist id.
        this.trackInfoset = getString(R.string.track_info_title, this.trackTitle) + "\n"
                + getString(R.string.track_info_artist, this.trackArtist) + "\n"
                + getString(R.string.track_info_album, this.trackAlbum) + "\n"
                + getString(R.string.track_info_genre, this.trackGenre) + "\n"
                + getString(R.string.track_info_comment, this.trackComment) + "\n"
                + getString(R.string.track_info_path, this.trackPath);
    }

    /**
     * Forwards item results to the outer activity and records the failed item for two error ids.
     */
    static final class ItemListener implements ItemRequest.ItemCallback {
        final Audioplayer_1588891565_6de5a7152f outer;
        final AudioItem item;

        ItemListener(final Audioplayer_1588891565_6de5a7152f outer,
                     final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onItemLoaded(final LoadedItem result) {
            // Makes the item the current one and shows its title with the fetched file's path in
            // the control label.
            outer.setControlItem(item, result);
        }

        @Override
        public final void onItemError(final String itemId,
                                      final int errorId) {
            // Only ERROR_NOT_STARTED and ERROR_DOWNLOAD record the failed item; other errors are
            // dropped.
            if ((errorId == ItemRequest.ERROR_NOT_STARTED) || (errorId == ItemRequest.ERROR_DOWNLOAD)) {
                // Only the latest recorded failure is kept, because each new one overwrites the
                // last.
                outer.failedItemId = itemId;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1588891565_6de5a7152f outer;
        final AudioItem item;

        TrackInfoListener(final Audioplayer_1588891565_6de5a7152f outer,
                          final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
            // Dismisses the lookup dialog and clears the pending request, so onDestroy has no
            // finished task to cancel.
            outer.removeDialog(3);
            outer.finishTrackInfoRequest();
            outer.trackTitle = item.title;

            // A null trackInfo means the file had none of the four tags read, so all three fields
            // are blanked. The year tag is never used here.
            if (trackInfo != null) {
                outer.trackArtist = trackInfo.artist;
                outer.trackAlbum = trackInfo.album;
                outer.trackGenre = trackInfo.genre;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }

            outer.trackComment = "";
            outer.trackPath = item.path;
            outer.updateTrackInfoset();
            // updateLabels only reaches dialog 2 once it has been created; showDialog(2) then
            // creates it or prepares it, and preparing refreshes the label again.
            outer.infoReady = true;
            outer.updateLabels();
            outer.showDialog(2);
        }
    }

    static final class NoTrackInfoRunnable implements Runnable {
        final Audioplayer_1588891565_6de5a7152f outer;
        final AudioItem item;

        NoTrackInfoRunnable(final Audioplayer_1588891565_6de5a7152f outer,
                            final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs posted on the main thread when the cache is unbound or the file is not
            // downloaded, so only the playlist item's title and path are known.
            outer.removeDialog(3);
            outer.finishTrackInfoRequest();
            // The label refreshed here still holds the previous set; showDialog(2) below refreshes
            // it again through onPrepareDialog after the fields are filled.
            outer.updateLabels();
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackPath = item.path;
            outer.updateTrackInfoset();
            outer.infoReady = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailedRunnable implements Runnable {
        final Audioplayer_1588891565_6de5a7152f outer;

        TrackInfoFailedRunnable(final Audioplayer_1588891565_6de5a7152f outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Leaves the track fields, trackInfoset and dialog 2 as they were.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
