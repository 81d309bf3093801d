package com.torvevio.chebakil;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks; {@link PlaylistLoader} keeps it in the app's private files and
 * {@link PlaylistExpander} builds it from string arrays.
 */
final class Playlist {

    final String id;
    final String title;
    final String description;
    final String artwork;
    final String artist;
    final String category;
    final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String artwork, String artist,
             String category, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.artist = artist;
        this.category = category;
        // A read-only view of the given list; build() hands in a fresh copy so later adds don't
        // show.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads a playlist from a file, or writes one to it, as JSON. The state may be set to
     * CANCELLED from another thread while it works.
     */
    static final class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * volatile, so a cancel set on another thread is seen by the thread reading or writing.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * When the playlist was written, in milliseconds.
         */
        long timestamp;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        final boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        final boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        final boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        final boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        /**
         * context is not used; null until a read succeeds on a loader made without a playlist.
         */
        final Playlist getPlaylist(Context context) {
            return this.playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        final void read(Context context, String filename) throws IOException {
            // A loader cancelled before it runs does nothing and throws nothing.
            if (!start()) {
                return;
            }
            try (FileInputStream in = context.openFileInput(filename)) {
                // Sized from the file, so readFully reads it whole or throws if it is shorter.
                byte[] bytes = new byte[(int) in.getChannel().size()];
                new DataInputStream(in).readFully(bytes);
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // All five track fields are required; one missing fails the whole read.
                    tracks.add(new AudioItem(item.getString("title"), item.getString("path"),
                            item.getString("trackPlaylistId"), item.getString("description"),
                            item.getString("trackType")));
                }
                this.timestamp = json.getLong("timestamp");
                // id and title are required; the other four become empty strings when absent.
                this.playlist = new Playlist(json.getString("id"), json.getString("title"),
                        json.optString("description"), json.optString("artwork"),
                        json.optString("artist"), json.optString("category"), tracks);
                // Only after the playlist is set; a cancel meanwhile leaves CANCELLED but the
                // playlist is kept.
                finish();
            } catch (IOException | JSONException | RuntimeException e) {
                // RuntimeException is caught too, so any failure leaves FAILED and reaches the
                // caller as an IOException.
                this.state = LoaderState.FAILED;
                // FileNotFoundException passes through unwrapped, as the javadoc says.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        final void write(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                JSONArray items = new JSONArray();
                // Needs a playlist, from the constructor or an earlier read.
                for (AudioItem track : this.playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("path", track.path)
                            .put("trackPlaylistId", track.trackPlaylistId)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // This value is stored in the file and is what read() sets it back to.
                this.timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", this.timestamp)
                        .put("id", this.playlist.id).put("title", this.playlist.title)
                        .put("description", this.playlist.description)
                        .put("artwork", this.playlist.artwork).put("artist", this.playlist.artist)
                        .put("category", this.playlist.category).put("tracks", items);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    // UTF-8 on both sides, so read() gets the same text back.
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish();
            } catch (IOException | JSONException e) {
                this.state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Moves a pending loader to RUNNING; false when it was cancelled before it started.
         */
        private boolean start() {
            // Only a cancel stops it; a loader already DONE or FAILED may run again.
            if (isCancelled()) {
                return false;
            }
            this.state = LoaderState.RUNNING;
            return true;
        }

        /**
         * A cancel that came in while running stays.
         */
        private void finish() {
            if (isRunning()) {
                this.state = LoaderState.DONE;
            }
        }
    }

    /**
     * Builds a playlist with the given id and title from arrays of track files, titles,
     * descriptions and types.
     */
    static final class PlaylistExpander {

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Shares LoaderState with PlaylistLoader; FAILED is never set here.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Optional, set directly before build(); null when left unset.
         */
        String description;
        String artwork;
        String artist;
        String category;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        final boolean isPending() {
            return this.state == PlaylistLoader.LoaderState.PENDING;
        }

        final boolean isRunning() {
            return this.state == PlaylistLoader.LoaderState.RUNNING;
        }

        final boolean isCancelled() {
            return this.state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * May be called from another thread; addTracks sees it before its next track.
         */
        final void cancel() {
            this.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Stops adding as soon as it is cancelled.
         */
        final PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            // Calls may repeat to append more tracks; each goes RUNNING and back to DONE.
            this.state = PlaylistLoader.LoaderState.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files; extra entries
            // are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Every track takes the playlist's id as its trackPlaylistId.
                this.tracks.add(new AudioItem(titles[i], files[i], this.id, descriptions[i], trackTypes[i]));
            }
            if (isRunning()) {
                this.state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * The playlist, or null when the expander was cancelled.
         */
        final Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // A copy, so tracks added after build() don't show in the result.
            return new Playlist(this.id, this.title, this.description, this.artwork, this.artist,
                    this.category, new ArrayList<>(this.tracks));
        }
    }
}
