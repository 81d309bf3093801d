/*
 * Shows the playlist's tracks as a three-column grid and drives their fetching and track info
 * lookup. onCreate registers for the playlist manager's broadcasts, asks it to load the playlist
 * file and binds the cache service. A missing playlist is built from the app's resource arrays and
 * sent back to be expanded and saved; any other result shows the manager's current playlist. A tap
 * sends the track through an ItemRequest while the cache is bound. A long tap reads the cached
 * file's tags on a background task and hands the result to the callback hooks, which subclasses
 * replace together with the playlist hooks. The track fields, trackInfoset and the pending request
 * are shared state that those callbacks update on the main thread.
 */
package com.torvevio.chebakil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid; a tap fetches a track into the audio cache
 * and makes it the current item, a long tap shows its track info (dialog 2, with dialog 3 while
 * it is looked up).
 */
public class Audioplayer_1588891565_a321a09e2a extends Activity {

    /**
     * Given to the load intent, and given again as FILENAME when an expanded playlist is to be
     * saved, so both requests use one file.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * The cache file the service switches to each time the connection is made.
     */
    static final String CACHE_FILE = "audio.cache";
    /**
     * Prefix of every extra in the EXPAND request built by the receiver.
     */
    private static final String EXTRA = "com.torvevio.chebakil.PlaylistManager.extra.";

    /**
     * The 6de5a7152f screen's item callback stores here the id of a fetch that failed to start or
     * to download.
     */
    String failedItemId;
    /**
     * Inputs of this screen's updateTrackInfoset; the 6de5a7152f screen uses fields of its own
     * instead.
     */
    String trackInfoPlaylistId;
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoDescription = "";
    boolean trackInfoReady;

    /**
     * The lines dialog 2 shows, made from the track info fields by updateTrackInfoset().
     */
    String trackInfoset = "";

    /**
     * Null until the service connects and again after it disconnects; fetchTrack and
     * requestTrackInfo check it first.
     */
    AudioCacheController audioCache;
    AudioItem controlItem;
    /**
     * Starts empty, so the grid shows no cells until a playlist broadcast arrives.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private TextView trackInfoLabel;
    private TextView controlLabel;
    /**
     * The running tag lookup, cancelled in onDestroy and cleared by finishTrackInfoRequest.
     */
    private AsyncTask<?, ?, ?> trackInfoRequest;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The filter admits only the three actions built in onCreate, so anything other than
            // PLAYLIST_NOT_LOADED is LOADED or EXPANDED.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // No saved playlist: build the app's own from its arrays, and save it
                setCurrentPlaylist(new Playlist.PlaylistExpander("chebakil", getString(R.string.app_name)).build());
                // The arrays go by resource id so the manager reads them itself.
                // SAVE_AFTER_EXPANDING with FILENAME writes the result to the file the load intent
                // reads.
                startService(new Intent(getActionPrefix() + "action.EXPAND", null,
                        Audioplayer_1588891565_a321a09e2a.this, getPlaylistManager())
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // Shows whatever playlist the manager holds now, for both a loaded and an expanded
                // one.
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a LocalServiceBinder of the cache service; any other binder
            // throws ClassCastException here.
            audioCache = ((LocalServiceBinder<AudioCacheService>) binder).getService();
            audioCache.switchCurrentFile(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // From here on, taps fetch nothing and long taps show only what the playlist knows.
            audioCache = null;
        }
    };

    /* What the other player screens change */

    Class<?> getPlaylistManager() {
        return Audioplayer_1588891565_a321a09e2a_PlaylistManager.class;
    }

    String getActionPrefix() {
        // One prefix builds both the broadcast actions in onCreate and the EXPAND action, so a
        // subclass changing it keeps them matched.
        return Audioplayer_1588891565_a321a09e2a_PlaylistManager.getActionPrefix();
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_1588891565_a321a09e2a_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588891565_a321a09e2a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    Intent createLoadIntent() {
        return Audioplayer_1588891565_a321a09e2a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    ItemRequest.ItemCallback createItemCallback(AudioItem item) {
        return new ItemLoadListener(this, item);
    }

    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    void updateTrackInfoset() {
        // Six lines in a fixed order, each made by filling one format resource with one field.
        this.trackInfoset = getString(R.string.track_info_title, this.trackInfoTitle) + "\n"
                + getString(R.string.track_info_artist, this.trackInfoArtist) + "\n"
                + getString(R.string.track_info_album, this.trackInfoAlbum) + "\n"
                + getString(R.string.track_info_year, this.trackInfoYear) + "\n"
                + getString(R.string.track_info_description, this.trackInfoDescription) + "\n"
                + getString(R.string.track_info_playlist, this.trackInfoPlaylistId);
    }

    /* The screen */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        this.controlLabel = findViewById(R.id.control_item);
        RecyclerView list = findViewById(R.id.tracks);
        // Three columns per row.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        list.setAdapter(new TrackAdapter());

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, because LocalBroadcastManager only delivers to
        // receivers already registered and the result could otherwise be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        startService(createLoadIntent());

        // audioCache is set only later, in onServiceConnected, so taps made before then do
        // nothing.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        unbindService(this.cacheConnection);
        if (this.trackInfoRequest != null) {
            // Passes true so a running lookup thread is interrupted; onPostExecute is not called
            // for a cancelled task.
            this.trackInfoRequest.cancel(true);
        }
        super.onDestroy();
    }

    final void showPlaylist(Playlist playlist) {
        // A null playlist shows an empty grid instead of failing.
        this.tracks = (playlist != null) ? playlist.tracks : Collections.<AudioItem>emptyList();
        RecyclerView list = findViewById(R.id.tracks);
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Shows the fetched track as the current item.
     */
    final void setControlItem(AudioItem item, LoadedItem loadedItem) {
        this.controlItem = item;
        // Shows the path of the file that was fetched, not the playlist path.
        this.controlLabel.setText(getString(R.string.control_item, item.title, loadedItem.path));
    }

    final void fetchTrack(AudioItem item) {
        // With no bound cache a tap is ignored silently.
        if (this.audioCache != null) {
            // The callback comes from the hook, so a subclass's listener receives the result.
            new ItemRequest(this, this.audioCache, item, createItemCallback(item)).start();
        }
    }

    /**
     * Reads the track info of the item's cached file off the main thread; without a file, dialog 2
     * shows what the playlist knows.
     */
    final void requestTrackInfo(final AudioItem item) {
        // Dialog 3 is shown first, and each outcome below dismisses it with removeDialog(3).
        showDialog(3);
        // The track's playlist path is the cache key, both here and in getFilePath below.
        if ((this.audioCache == null) || !this.audioCache.isDownloaded(item.path)) {
            this.controlLabel.post(createNoTrackInfoRunnable(item));
            return;
        }
        // Read on the main thread before the task starts, so the background work touches only this
        // string.
        final String path = this.audioCache.getFilePath(item.path);
        this.trackInfoRequest = new AsyncTask<Void, Void, TrackInfo>() {
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(Void... nothing) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    // The order matters: tags 0 to 3 go to TrackInfo as artist, album, genre and
                    // year.
                    int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                            MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_YEAR};
                    String[] tags = new String[keys.length];
                    boolean tagged = false;
                    for (int i = 0; i < keys.length; i++) {
                        tags[i] = retriever.extractMetadata(keys[i]);
                        // One present tag is enough. For example, only genre "Jazz" gives
                        // TrackInfo("", "", "Jazz", ""), while no tags at all give null.
                        tagged |= tags[i] != null;
                        tags[i] = (tags[i] != null) ? tags[i] : "";
                    }
                    return tagged ? new TrackInfo(tags[0], tags[1], tags[2], tags[3]) : null;
                } catch (RuntimeException e) {
                    // A file the retriever cannot open or read ends here, and onPostExecute then
                    // shows the error toast instead of track info.
                    this.failed = true;
                    return null;
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        // Nothing more to release
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                // Runs on the main thread, where the callbacks may touch views and dialogs.
                if (this.failed) {
                    createTrackInfoErrorRunnable().run();
                } else {
                    createTrackInfoCallback(item).onTrackInfoLoaded(trackInfo);
                }
            }
        }.execute();
    }

    final void finishTrackInfoRequest() {
        // Called by the callbacks once a lookup has ended, so onDestroy does not cancel a finished
        // task.
        this.trackInfoRequest = null;
    }

    /**
     * Shows the track info set in dialog 2, when it is there.
     */
    final void updateLabels() {
        // The label exists only after dialog 2 has been created once.
        if (this.trackInfoLabel != null) {
            this.trackInfoLabel.setText(this.trackInfoset);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // onCreateDialog runs on the first show of an id, so the label is captured once and
            // onPrepareDialog refreshes it on later shows.
            View view = getLayoutInflater().inflate(R.layout.track_info, null);
            this.trackInfoLabel = view.findViewById(R.id.track_info_text);
            updateLabels();
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(view)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            // No buttons; it stays up until removeDialog(3) discards it, and the next lookup
            // builds a fresh one.
            return new AlertDialog.Builder(this).setMessage(R.string.looking_up_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateLabels();
        }
    }

    /**
     * A track a cell: a tap fetches it, a long tap shows its track info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each rebind sets new listeners, so a recycled cell acts on the track now at its
            // position.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> fetchTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                requestTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            // Counts the list set by showPlaylist, so notifyDataSetChanged there redraws the grid.
            return tracks.size();
        }
    }
}
