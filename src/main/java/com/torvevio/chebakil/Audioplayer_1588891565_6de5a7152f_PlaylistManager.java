/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can read the current state from
 * any Context without talking to a running instance. The playlist from the last successful load or
 * expand is kept in a static field, which expand and save then read, so those actions need a
 * loaded playlist first. Cancel requests are acted on in onStartCommand on the main thread, before
 * queuing, by flagging the running loader or expander.
 */
package com.torvevio.chebakil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588891565_6de5a7152f_PlaylistManager
    extends IntentService
{

    public static final String ACTION_PREFIX = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.torvevio.chebakil.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.torvevio.chebakil.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.torvevio.chebakil.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvevio.chebakil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.torvevio.chebakil.PlaylistManager.extra.STATUS";
    private static final String PREFS_NAME = "com.torvevio.chebakil.Audioplayer_1588891565_6de5a7152f.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with callers of the static
     * getter and setter.
     */
    private static Playlist sharedPlaylist;

    public Audioplayer_1588891565_6de5a7152f_PlaylistManager()
    {
        super("Audioplayer_1588891565_6de5a7152f_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(Audioplayer_1588891565_6de5a7152f_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
        Audioplayer_1588891565_6de5a7152f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1588891565_6de5a7152f_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1588891565_6de5a7152f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0l); // 0l = unlimited
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise it returns the name last written
     * by saveStatus, converted back to the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status =
                    PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving in these helpers, so a caller waiting on either
     * also waits while an expand is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancellation cannot wait in the intent queue behind the work it is meant to stop, so
            // it is handled here. The flag stays set for the rest of this instance's life, and any
            // load or expand that this instance handles later reports itself as cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still marked running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save reuses the loader field, so while the status is SAVING the loader is left alone
        // and the write can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist may be at most 86400000 ms (24 hours) old.
                // createLoadIntent passes 0 instead, which disables the limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so a playlist that loaded before the cancel
                // arrived is still reported as cancelled rather than as loaded.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null == playlist) {
                    final Intent msg = new Intent();
                    msg.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set by loadPlaylist (NOT_FOUND, STALE, ERROR_LOADING, or still
                    // LOADING after a cancelled or failed read) tells receivers why nothing was
                    // loaded.
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(msg);
                } else if (playlist != null) {
                    final Intent msg = new Intent();
                    msg.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The audio service is notified and the shared playlist is stored before the
                    // broadcast is sent, so a receiver that calls getSharedPlaylist gets this
                    // playlist.
                    AudioService.onPlaylistLoaded(playlist);
                    setSharedPlaylist(playlist);
                    msg.putExtra(EXTRA_FILENAME, filename);
                    msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(msg);
                }
                return;
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String loadedPlaylistId = playlist.id;
                // The four array resource IDs default to 0 when missing, so callers must supply
                // real IDs for getStringArray to resolve.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows the expand only when the flag is true and the filename is not
                // empty. A null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // A cancel that arrived before this intent was handled stops the expand before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is kept in a field so that onStartCommand or onDestroy can
                        // cancel it while addTracks or build is running.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.artist = playlist.artist;
                            expander.category = playlist.category;
                            expanded = expander.addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation takes precedence over a successfully built result, as it does for
                // loads.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later ACTION_SAVE_PLAYLIST writes
                        // the expanded version.
                        setSharedPlaylist(expanded);
                        msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(msg);
                    }
                    // The save runs on the same worker thread after the expanded broadcast, so the
                    // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
                return;
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently shared. If none is, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(getSharedPlaylist(), filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Returns null when the read was cancelled or failed, when the playlist is stale, when the
     * file is missing, and on any other IOException. Only a successful, fresh read sets FRESH.
     * After a cancelled or failed read the status stays as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in a field so that a cancel can mark this loader CANCELLED while read is still
        // running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading is not counted
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    final long age = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // a limit of 86400000 and a timestamp 90000000 ms earlier, age is 90000000,
                    // which is above the limit, so the result is STALE and null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the given playlist does the writing. Putting it in the shared loader
        // field is why onDestroy skips loader cancellation while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The field serves broadcasts from this instance. The preference serves the static
        // readStatus helpers, and commit writes synchronously, so the new value is visible as soon
        // as this returns.
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field, so each caller sets the error status before
        // calling this.
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            msg.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(msg);
    }
}
