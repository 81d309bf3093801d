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

/**
 * {@link ContextWrapper} inherits all methods from {@link Context}, we can get {@link SharedPreferences} using {@link ContextWrapper#getSharedPreferences(String, int)}
 * {@link IntentService} - handles asynchronous request (expressed as Intent) on demand
 */
public class Audioplayer_1588891565_a321a09e2a_PlaylistManager extends IntentService {

    /**
     * Playlist Manager could be instructed to LOAD the playlist from a file, EXPAND the current playlist,
     * SAVE the current playlist in a file, or CANCEL the work in progress
     */

    private static final String ACTION_LOAD = "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts from this object
     */
    private static final String BROADCAST_LOADED = "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED = "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_NOT_LOADED = "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager.broadcast.ERROR";

    /**
     * Accept these extras with the corresponding methods
     */
    private static final String EXTRA_FILENAME = "com.torvevio.chebakil.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.torvevio.chebakil.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.torvevio.chebakil.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.torvevio.chebakil.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvevio.chebakil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences in which the status is stored
     */
    private static final String PREFERENCES_NAME = "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static Playlist lastPlaylist; // Current playlist or last playlist that could be shared
    private volatile boolean cancelled = false; // Loading or export was cancelled
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader; // Helper class used during loading AND saving
    private volatile Playlist.PlaylistExpander expander; // Helper class used during expanding
    private LocalBroadcastManager broadcastManager; // For broadcasting event data

    /**
     * Constructor
     */
    public Audioplayer_1588891565_a321a09e2a_PlaylistManager() {
        super(Audioplayer_1588891565_a321a09e2a_PlaylistManager.class.getSimpleName());
    }

    /**
     * Prefix of the actions and broadcasts of this manager
     */
    public static String getActionPrefix() {
        return "com.torvevio.chebakil.Audioplayer_1588891565_a321a09e2a.PlaylistManager.";
    }

    /**
     * Create an Intent to instruct the Playlist Manager to load (open or load) a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        /**
         * create intent for this service
         */
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588891565_a321a09e2a_PlaylistManager.class); // specifics of intent defined

        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age passed here turns off the staleness check in loadPlaylist, whereas
        // onHandleIntent falls back to one day only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0l); // 0 = no maximum age

        return intent;
    }

    /**
     * Load the playlist in filename unless it is older than maxAgeMilliseconds
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // The loader is kept in a field so that onStartCommand and onDestroy can mark it CANCELLED
        // while read() is still running on the worker thread.
        playlistLoader = new Playlist.PlaylistLoader(); // New loader

        if (playlistLoader != null) {
            try {
                /**
                 * compute age of file
                 */
                long nowInMillis = System.currentTimeMillis(); // record time
                playlistLoader.read(this, filename); // read file

                // Is the age OK?
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Nothing usable was read

                } else {
                    // The time is taken before read(), so the age is measured from the start of
                    // reading rather than from its end.
                    long ageMilliseconds = nowInMillis - playlistLoader.timestamp; // age of the stored playlist
                    // The check runs only when a maximum is set. A negative age means the stored
                    // timestamp is in the future and is treated as stale too. Example: a max of
                    // 86400000 with an age of 90000000 gives STALE.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) { // if maxAge set and ageMilliseconds not within threshold
                        setStatus(PlaylistStatus.STALE); // Stale, so needs reloading

                    } else {
                        /**
                         * parse the loaded file into playlist
                         */
                        playlist = playlistLoader.getPlaylist(this);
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

    /**
     * Store this status
     */
    private void setStatus(PlaylistStatus statusValue) {
        status = statusValue;
        // The status is persisted as well as held in memory, because the static checks below read
        // it from preferences rather than from this instance.
        putStatus(KEY_STATUS, status);
    }

    /**
     * Put new setting
     */
    private void putStatus(String key, PlaylistStatus statusValue) {
        /**
         * initiate shared preferences using file, storing value
         */
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit(); // now edit file in which status is recorded (created if doesnt exist)
            if (editor != null) {
                editor.putString(key, statusValue.name()); // store key-value pair
                // commit() writes synchronously, so readStatus from another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Read the current status from the shared settings
     *
     * @return the current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        /**
         * get file for shared preference. check validity. get stored value. store status
         */
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE); // get file
        if ((sharedPref != null) && sharedPref.contains(KEY_STATUS)) { // if sP set and file has right key
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant, for
            // example after a constant is renamed.
            playlistStatus = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())); // retrieve the string and turn into PlaylistStatus
        }

        return playlistStatus;
    }

    /**
     * Report an error together with the current status
     */
    private void broadcastError(String playlistFileName, String expandPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name()); // include status it self
        if (playlistFileName != null) intent.putExtra(EXTRA_FILENAME, playlistFileName); // include the playlistFileName if appropriate
        if (expandPlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylistId); // include the expandPlaylistID if appropriate
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Report that the playlist has been saved
     */
    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName); // include the playlistFileName
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Return the current playlist or the last playlist that could be shared
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Replace the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Expanding is a special case
     */
    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Report whether the loading is currently active
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus statusCheck = readStatus(context);
        if ((statusCheck == PlaylistStatus.LOADING) || (statusCheck == PlaylistStatus.EXPANDING))
            isLoadingOrExpanding = true;

        return isLoadingOrExpanding;
    }

    /**
     * Report whether the export is currently active
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;

        PlaylistStatus statusCheck = readStatus(context);
        if ((statusCheck == PlaylistStatus.SAVING) || (statusCheck == PlaylistStatus.EXPANDING))
            isSavingOrExpanding = true;

        return isSavingOrExpanding;
    }

    /**
     * Save the currentPlaylist in filename, store status & broadcast result
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // An empty filename, a null filename and a missing playlist all fall through to
        // ERROR_SAVING with an error broadcast.
        if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) { // if well initiated

            /**
             * saving playlist
             */
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // This return skips the error path below. An IOException from write() falls
                    // through to it instead.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Action to take upon the Manager being created
     */
    @Override
    public void onCreate() {
        super.onCreate();

        /**
         * Initialize the broadcast manager
         */
        broadcastManager = LocalBroadcastManager.getInstance(this); // get broadcasts manager
    }

    /**
     * Action to take upon the Manager being destroyed
     */
    @Override
    public void onDestroy() {
        // If some work is currently being done, try to cancel it
        if (status != PlaylistStatus.SAVING) { // don't interrupt saving
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        /**
         * finish the destruction operation
         */
        super.onDestroy();
    }

    /**
     * Action to take upon an intent passed from the creator
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing. Intents from
                // createLoadIntent carry 0, which means no age limit.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24 * 3600 * 1000); // default is one day
                if ((filename != null) && !"".equals(filename)) {
                    /**
                     * load new playlist
                     */
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation can come from the flag set in onStartCommand or from the
                    // loader's own state, and any of these discards the loaded result.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {

                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                /**
                                 * if new playlist loaded create intent for broadcast
                                 */
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                AudioService.onPlaylistLoaded(loadedPlaylist);
                                lastPlaylist = loadedPlaylist; // Loaded, so cache it
                                newIntent.putExtra(EXTRA_FILENAME, filename); // include the filename
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id); // include the playlist ID
                                broadcastManager.sendBroadcast(newIntent); // broadcast new playlist
                            }

                            return;
                        } else { // Could not load playlist
                            /**
                             * Expose failure to load
                             */
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING, set inside loadPlaylist.
                            newIntent.putExtra(EXTRA_STATUS, status.name()); // include status name
                            newIntent.putExtra(EXTRA_FILENAME, filename); // include the filename
                            broadcastManager.sendBroadcast(newIntent);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return; // cancelled loading
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; // filename is nothing
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String expandPlaylistId = currentPlaylist.id;
                Playlist expandedPlaylist = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); //default
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, so savePlaylist is what rejects it.
                boolean persistExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // save the expanded playlist only if requested and the filename is not empty

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandPlaylistId);
                    return;

                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        /**
                         * extract resources required for expanding the playlist
                         */
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title); // initialise playlist expander object

                        if (expander != null) {
                            // A resource id of 0, the default when an extra is missing, makes
                            // getStringArray throw.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.artist = currentPlaylist.artist;
                            expander.category = currentPlaylist.category;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build(); // expand and build the playlist
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandPlaylistId);
                    return;

                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            /**
                             * create and execute intent to broadcast
                             */
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            lastPlaylist = expandedPlaylist; // Expanded, so store it
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); // include the playlist ID (unlikely to have changed but OK)
                            broadcastManager.sendBroadcast(newIntent);
                        }

                        if (persistExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                            // Broadcast is done by savePlaylist()
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    }
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
                return;
            }
        }
    }

    /**
     * Action to take upon a start request
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /**
         * stop service on cancellation request
         */
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) { // if cancellation intent
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker
            // thread, so this flag and the loader state are how cancellation reaches work already
            // in progress.
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf ends the service once the queued intents are handled, and onDestroy then
            // cancels any remaining work.
            stopSelf();
        }

        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
