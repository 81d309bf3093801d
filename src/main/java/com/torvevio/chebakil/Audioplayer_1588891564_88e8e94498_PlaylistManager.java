/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. A
 * load reads a file through Playlist.PlaylistLoader and may reject it by age, an expand builds a
 * new playlist from four string-array resources through Playlist.PlaylistExpander, and a save
 * writes the current playlist back through the loader. Each step records a PlaylistStatus both in
 * a field and in shared preferences, so static helpers can read progress from any context. The
 * last loaded or expanded playlist is kept in a static field shared with other classes, and
 * AudioService is told of each new one before the broadcast goes out.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Audioplayer_1588891564_88e8e94498_PlaylistManager extends IntentService {
	/**
	 * Request actions are CLASS_NAME plus ".action.", broadcasts are CLASS_NAME plus
	 * ".broadcast.", and the extra keys use their own fixed prefix; receivers must match these
	 * exact strings.
	 */
	private static final String CLASS_NAME = "com.torvevio.chebakil.Audioplayer_1588891564_88e8e94498.PlaylistManager";
	private static final String ACTION_PREFIX = CLASS_NAME + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.torvevio.chebakil.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.torvevio.chebakil.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvevio.chebakil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvevio.chebakil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.torvevio.chebakil.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = "com.torvevio.chebakil.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_ACTION_PREFIX = CLASS_NAME + ".broadcast.";
	/**
	 * The broadcast actions are public so receivers can register for them; every broadcast sent
	 * here also carries CATEGORY_DEFAULT.
	 */
	public	static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * The preferences file is named after CLASS_NAME, and the status enum name is stored under the
	 * STATUS key.
	 */
	private static final String	PREF_SETTINGS = CLASS_NAME;
	private static final String	PREF_SETTINGS_STATUS = "STATUS";

	/**
	 * Set in onCreate, which runs before any intent is handled, so the broadcast methods can use
	 * it directly.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are written on the worker thread and read or cancelled from
	 * onStartCommand and onDestroy on the main thread. Each request replaces the loader or
	 * expander object rather than reusing it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private	volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; it is checked after a load and before an
	 * expand, and nothing here clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist; a save always writes this playlist.
	 */
	private static Playlist currentPlaylist;


	public Audioplayer_1588891564_88e8e94498_PlaylistManager() {
		super("Audioplayer_1588891564_88e8e94498_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the age check in loadPlaylist, so a playlist that reads without
	 * failing is accepted however old. The 24 hour default applies only to load intents that omit
	 * the extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1588891564_88e8e94498_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

    /**
     * Returns a Playlist only on the fresh path. It returns null when the read is cancelled or
     * fails inside the loader (the status then stays as the caller set it), or when the file is
     * stale, missing or throws IOException.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // Holds the start time at first and is turned into the file's age below, so age is
                // measured from before the read. Example: a start of 1000 with a timestamp of 400
                // gives an age of 600 ms.
                long duration = System.currentTimeMillis();
                playlistLoader.read(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					duration = duration - playlistLoader.timestamp;

					// Negative age means timestamp is later than now; with maxAgeMillis above zero
					// that is treated as stale, as is age beyond the limit. Example: loaded 25 h
					// ago with the 24 h default gives STALE.
					if ((maxAgeMillis > 0) && ((duration < 0) || (duration > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

	/**
	 * Success sets SAVED, sends ACTION_PLAYLIST_SAVED and returns early. A null playlist, a null
	 * or empty filename, or an IOException from write all fall through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * Carries the status name so receivers can tell which step failed, such as ERROR_SAVING or
	 * CANCELLED_EXPANDING; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_SETTINGS_STATUS, newStatus);
	}

	private void saveStatus(String field, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREF_SETTINGS, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(field, status.name());
				// commit writes synchronously on this worker thread, so the new status is stored
				// before the next step or broadcast runs.
				editor.commit();
			}
		}
	}

    /**
     * Reads the persisted status, so callers see the last recorded step even when no service
     * instance is running; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_SETTINGS, MODE_PRIVATE);

        if ((settings != null) && settings.contains(PREF_SETTINGS_STATUS)) {
            // The stored string is always a status name written by saveStatus, so valueOf maps it
            // back to the same constant.
            status = PlaylistStatus.valueOf(settings.getString(PREF_SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone so the save is not marked
		// cancelled; otherwise a pending or running loader is flagged CANCELLED directly.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time, so load, expand and save never
	 * overlap within one service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);
                Intent broadcastIntent;

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// Cancellation from onStartCommand, a cancelled loader or a cancelled
				// expander all end the load as CANCELLED_LOADING.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	  			} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// AudioService is notified before currentPlaylist changes and before the
						// broadcast, so receivers of ACTION_PLAYLIST_LOADED find the service
						// already holding the new playlist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when loadPlaylist returned null without a cancel. The status extra
					// tells receivers why, for example STALE, NOT_FOUND, ERROR_LOADING or a
					// LOADING left by a failed read.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the static current playlist, so a load must have succeeded or
				// setCurrentPlaylist must have been called first; otherwise the request ends with
				// ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
					playlistId = playlist.id;
				} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

                // An id left at its default of 0 is not a valid resource id, so getStringArray
                // below throws Resources.NotFoundException for any array the intent omits.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding is off for an empty filename. A null filename still
				// passes here and then ends in ERROR_SAVING inside savePlaylist.
				final boolean saveAfterExpanding = ("").equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Intent broadcastIntent;
				Resources resources = null;

				// A cancel that arrived before this point stops the expand before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					newPlaylist = null;
					return;
				} else if (playlist != null) {
					resources = getResources();

					if (resources != null) {
						String[] filenames;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;

						// The expander starts from the current playlist's id and title and copies
						// its description, artwork, artist and category, so only the track list
						// changes.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (playlistExpander != null) {
							filenames = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.artwork = playlist.artwork;
							playlistExpander.artist = playlist.artist;
							playlistExpander.category = playlist.category;
							newPlaylist =
									playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that reaches the expander during addTracks or build wins over the built
                // result, so newPlaylist is discarded even when non-null.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
                } else if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// The status becomes EXPANDED before the broadcast. If a save follows, it then
					// moves on to SAVING and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports its own outcome; if currentPlaylist
				// is null the result is ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
            }
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * loader or expander that the worker thread is still using. The cancel intent is still passed
	 * on to the queue, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the system to stop the service; onDestroy then cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only while the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts expanding as loading, so it is true for both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * True for SAVING or EXPANDING; a load in progress does not count as busy.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Lets other classes replace the playlist that expand and save work on, with no broadcast or
     * status change.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Exposes the request-action prefix so other classes can recognise actions meant for this
     * service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
