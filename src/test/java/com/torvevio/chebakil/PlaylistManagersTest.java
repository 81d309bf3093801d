/*
 * Runs the same tests against three playlist manager IntentServices, each given as a class, an
 * action prefix and static accessors for its status and current playlist. Before each test a local
 * receiver is registered for five broadcast actions and a fresh playlist with id "app" is set.
 * Each run call starts the manager with intents, lets Host drain its worker thread, and reduces
 * the caught broadcasts to strings such as "PLAYLIST_SAVED" or "ERROR:ERROR_LOADING". The current
 * playlist is reached only through static methods, so it is reset at the start of each test.
 */
package com.torvevio.chebakil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each playlist manager run as the app runs it: started with intents, handled on its worker
 * thread, results caught as local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys use this one prefix for all three managers, while actions and broadcasts use each
     * manager's own prefix.
     */
    static final String EXTRA = "com.torvevio.chebakil.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds a name used in the test names through {0}, the service class, its action
        // prefix, a status reader, a playlist setter and a playlist getter, in the constructor's
        // order.
        return Arrays.asList(new Object[][] {
                {"88e8e94498", Audioplayer_1588891564_88e8e94498_PlaylistManager.class,
                        Audioplayer_1588891564_88e8e94498_PlaylistManager.getActionPrefix(),
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1588891564_88e8e94498_PlaylistManager::getStatus,
                        (Consumer<Playlist>) Audioplayer_1588891564_88e8e94498_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1588891564_88e8e94498_PlaylistManager::getCurrentPlaylist},
                {"6de5a7152f", Audioplayer_1588891565_6de5a7152f_PlaylistManager.class,
                        Audioplayer_1588891565_6de5a7152f_PlaylistManager.getActionPrefix(),
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1588891565_6de5a7152f_PlaylistManager::readStatus,
                        (Consumer<Playlist>) Audioplayer_1588891565_6de5a7152f_PlaylistManager::setSharedPlaylist,
                        (Supplier<Playlist>) Audioplayer_1588891565_6de5a7152f_PlaylistManager::getSharedPlaylist},
                {"a321a09e2a", Audioplayer_1588891565_a321a09e2a_PlaylistManager.class,
                        Audioplayer_1588891565_a321a09e2a_PlaylistManager.getActionPrefix(),
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1588891565_a321a09e2a_PlaylistManager::readStatus,
                        (Consumer<Playlist>) Audioplayer_1588891565_a321a09e2a_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1588891565_a321a09e2a_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Host host = new Host();
    private final Application app = host.app;
    /**
     * Filled anew before each test and cleared at the start of every run call.
     */
    private List<Intent> broadcasts;

    public PlaylistManagersTest(String name, Class<? extends IntentService> manager, String prefix,
                                Function<ContextWrapper, PlaylistStatus> status,
                                Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        this.manager = manager;
        this.prefix = prefix;
        this.status = status;
        this.setCurrent = setCurrent;
        this.current = current;
    }

    @After
    public void stop() {
        host.stop();
    }

    @Before
    public void listen() {
        broadcasts = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The empty playlist's id "app" is what expanded tracks later carry as their
        // trackPlaylistId.
        setCurrent.accept(new Playlist.PlaylistExpander("app", "Chebakil").build());
    }

    private Intent request(String action, String filename) {
        // The action is prefix + "action." + the name. The filename may be null, as for CANCEL, or
        // empty, as in the error cases.
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Expand reads the four bundled resource arrays by id and asks for a save afterwards, so
        // one expand gives two broadcasts.
        return request("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager with these intents, as the app does, and lets it handle them. */
    private List<String> run(Intent... intents) {
        // Clearing first keeps broadcasts from earlier runs out of the result.
        broadcasts.clear();
        for (Intent intent : intents) {
            // setClass sends each intent explicitly to this manager. Host hands them over in the
            // order they were started, so a CANCEL started first reaches the service before the
            // jobs after it.
            app.startService(intent.setClass(app, manager));
        }
        host.run();
        List<String> seen = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Stripping prefix + "broadcast." leaves the action's name. A broadcast with a STATUS
            // extra of ERROR_LOADING on the ERROR action becomes "ERROR:ERROR_LOADING".
            String name = broadcast.getAction().substring((prefix + "broadcast.").length());
            String extraStatus = broadcast.getStringExtra(EXTRA + "STATUS");
            seen.add(extraStatus == null ? name : name + ":" + extraStatus);
        }
        return seen;
    }

    @Test
    public void expandSavesThenSaveAndLoadGiveTheSameTracksBack() {
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("expanded.json")));
        Playlist expanded = current.get();
        // Expanding also sets AudioService's static playlist to the same playlist.
        assertEquals(expanded, AudioService.playlist);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[2], expanded.tracks.get(2).path);
        // Tracks take the id of the playlist current when expanding, here the "app" set before
        // each test.
        assertEquals("app", expanded.tracks.get(2).trackPlaylistId);
        assertEquals(PlaylistStatus.SAVED, status.apply(app));

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(request("SAVE", "copy.json")));
        // Clearing the current playlist shows that the following load is what fills it again.
        setCurrent.accept(null);
        // A maximum age of 0 still loads the file just saved, unlike the 10 ms limit below, so 0
        // does not reject the file as stale here.
        List<String> loaded = run(request("LOAD", "copy.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), loaded);
        // The loaded broadcast carries the playlist's id as an extra.
        assertEquals("app", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        Playlist back = current.get();
        assertEquals(expanded.tracks.size(), back.tracks.size());
        for (int i = 0; i < back.tracks.size(); i++) {
            assertEquals(expanded.tracks.get(i).title, back.tracks.get(i).title);
            assertEquals(expanded.tracks.get(i).path, back.tracks.get(i).path);
            assertEquals(expanded.tracks.get(i).description, back.tracks.get(i).description);
            assertEquals(expanded.tracks.get(i).trackType, back.tracks.get(i).trackType);
        }
        assertEquals(back, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws InterruptedException {
        // A missing file gives a not-loaded broadcast, not an error, and the manager's status
        // reads NOT_FOUND afterwards.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(request("LOAD", "missing.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));

        run(request("SAVE", "old.json"));
        // Sleeping 20 ms makes the saved file older than the 10 ms limit below, so the load
        // reports it stale.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"),
                run(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));

        // An empty filename is an error broadcast, unlike the not-found case above.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), run(request("LOAD", "")));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutFilenameFail() {
        // With no current playlist, expanding fails and leaves the playlist null.
        setCurrent.accept(null);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run(expand("expanded.json")));
        assertNull(current.get());

        setCurrent.accept(new Playlist.PlaylistExpander("app", "Chebakil").build());
        // An empty filename fails the save, and ERROR_SAVING is also kept as the status.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(request("SAVE", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
    }

    @Test
    public void cancelBeforeQueuedJobsCancelsThem() {
        // Saving first means the load below would succeed if it were not cancelled.
        run(request("SAVE", "saved.json"));
        // A CANCEL started before the LOAD makes the load report only CANCELLED_LOADING.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"),
                run(request("CANCEL", null), request("LOAD", "saved.json")));
        Playlist before = current.get();
        // Only the first broadcast is checked, and the cancelled expand must leave the current
        // playlist as it was.
        assertEquals("ERROR:CANCELLED_EXPANDING", run(request("CANCEL", null), expand("expanded.json")).get(0));
        assertEquals(before, current.get());
    }
}
