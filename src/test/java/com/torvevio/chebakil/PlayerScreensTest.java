/*
 * Drives the two player activities through Host, as the app runs under Robolectric. Each test
 * saves a playlist file or relies on the bundled one, opens a screen, taps or long-taps list
 * cells, and reads the control text, the track info dialog or the latest toast. State spreads
 * across the Host's services and loopback server and Robolectric's shadow registries for dialogs,
 * toasts and media metadata. The @After method stops the host, destroying its services,
 * unregistering its receivers and stopping its server.
 */
package com.torvevio.chebakil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own Host, services
     * and server.
     */
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    private <T extends Audioplayer_1588891565_a321a09e2a> T open(Class<T> screen) {
        // The cache is bound before setup so that a bindService call made while the activity is
        // set up receives the cache's binder. Host.run afterwards hands the started services their
        // intents and drains each IntentService before returning.
        host.bindAudioCache();
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    /** Saves a playlist of two tracks served here, as the app's own playlist file. */
    private void savePlaylist() throws IOException {
        // Both URLs serve the same bytes, so the two tracks differ only in URL, title and
        // description.
        String first = host.serve("/first.wav", "audio/x-wav", AudioCacheServiceTest.AUDIO, 0);
        String second = host.serve("/second.wav", "audio/x-wav", AudioCacheServiceTest.AUDIO, 0);
        Playlist playlist = new Playlist.PlaylistExpander("served", "Served").addTracks(
                new String[] {first, second}, new String[] {"First", "Second"},
                new String[] {"one", "two"}, new String[] {"music", "music"}).build();
        // Written under the activity's own playlist file name before any screen is opened, so the
        // screen opened afterwards can read it.
        new Playlist.PlaylistLoader(playlist).write(host.app, Audioplayer_1588891565_a321a09e2a.PLAYLIST_FILE);
    }

    private static TextView cell(Audioplayer_1588891565_a321a09e2a screen, int position) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        // Idling the main looper lets pending layout run, because findViewByPosition returns null
        // for a position that has not been laid out yet.
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) list.getLayoutManager().findViewByPosition(position);
    }

    private String longTap(Audioplayer_1588891565_a321a09e2a screen, int position) {
        cell(screen, position).performLongClick();
        // A dialog must already be showing right after the long tap, before any service has run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView info = dialog.findViewById(R.id.track_info_text);
        // After the services run, the latest dialog may be a different one or may have closed.
        // Null means no showing dialog holds track_info_text, as when reading the tags fails and a
        // toast appears instead.
        return dialog.isShowing() && info != null ? info.getText().toString() : null;
    }

    @Test
    public void homeScreenListsBothPlayers() {
        // Only activities of this package that answer the launcher intent are counted, and a set
        // ignores their order.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Set<String> screens = new HashSet<>();
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(home, 0)) {
            screens.add(entry.activityInfo.name);
        }
        assertEquals(new HashSet<>(Arrays.asList(Audioplayer_1588891565_a321a09e2a.class.getName(),
                Audioplayer_1588891565_6de5a7152f.class.getName())), screens);
    }

    @Test
    public void launcherShowsTheBundledPlaylistAndSavesIt() {
        // No playlist file is saved first, so the list shows the bundled resource arrays and the
        // screen writes its playlist file.
        Audioplayer_1588891565_a321a09e2a screen = open(Audioplayer_1588891565_a321a09e2a.class);

        String[] titles = screen.getResources().getStringArray(R.array.playlist_titles);
        RecyclerView list = screen.findViewById(R.id.tracks);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[1], cell(screen, 1).getText().toString());
        assertTrue(screen.getFileStreamPath(Audioplayer_1588891565_a321a09e2a.PLAYLIST_FILE).exists());
    }

    @Test
    public void tapFetchesTheTrackAndLongTapShowsItsTrackInfo() throws IOException {
        savePlaylist();
        Audioplayer_1588891565_a321a09e2a screen = open(Audioplayer_1588891565_a321a09e2a.class);
        // The first track is read from the screen's playlist so it can be compared with
        // controlItem after the tap.
        AudioItem first = screen.getCurrentPlaylist().tracks.get(0);

        // No track has been fetched yet, so only playlist fields fill the dialog and artist, album
        // and year stay empty.
        assertEquals("No file yet", "Title: Second\nArtist: \nAlbum: \nYear: \nDescription: \nPlaylist: served",
                longTap(screen, 1));

        cell(screen, 0).performClick();
        host.run();
        assertEquals(first, screen.controlItem);
        // The control text names the track's title and the local path the cache holds for its URL.
        String path = screen.audioCache.getFilePath(first.path);
        assertEquals("Now playing: First\n" + path, ((TextView) screen.findViewById(R.id.control_item)).getText());

        // Tags are registered against the cached file's path, which is where the retriever will
        // read them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tides");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertEquals("Title: First\nArtist: Ana\nAlbum: Tides\nYear: 2024\nDescription: \nPlaylist: served",
                longTap(screen, 0));

        // From now on reading this file throws. The open info dialog is dismissed, so the long tap
        // below opens a new dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        ShadowDialog.getLatestDialog().dismiss();
        longTap(screen, 0);
        // The failed read shows this toast instead of track info.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadIsRecorded() throws IOException {
        // A served HTML page stands in as a track, so the fetch after the tap gives no playable
        // audio.
        String page = host.serve("/page", "text/html", "<html/>".getBytes(), 0);
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("web", "Web").addTracks(new String[] {page},
                new String[] {"Page"}, new String[] {""}, new String[] {"music"}).build())
                .write(host.app, Audioplayer_1588891565_a321a09e2a.PLAYLIST_FILE);
        Audioplayer_1588891565_a321a09e2a screen = open(Audioplayer_1588891565_a321a09e2a.class);

        cell(screen, 0).performClick();
        host.run();

        // The screen records the failed URL and sets no current item.
        assertEquals(page, screen.failedItemId);
        assertEquals(null, screen.controlItem);
    }

    @Test
    public void otherScreenRunsItsOwnManagerAndCallbacks() throws IOException {
        savePlaylist();
        // This screen's dialog lists genre, comment and the track's URL as file, and its playlist
        // comes from its own manager's shared playlist.
        Audioplayer_1588891565_6de5a7152f screen = open(Audioplayer_1588891565_6de5a7152f.class);
        AudioItem second = screen.getCurrentPlaylist().tracks.get(1);
        assertEquals(Audioplayer_1588891565_6de5a7152f_PlaylistManager.getSharedPlaylist(), screen.getCurrentPlaylist());

        assertEquals("Title: Second\nArtist: \nAlbum: \nGenre: \nComment: \nFile: " + second.path,
                longTap(screen, 1));

        cell(screen, 1).performClick();
        host.run();
        assertEquals(second, screen.controlItem);
        String path = screen.audioCache.getFilePath(second.path);
        // Only the genre is tagged, so only that field fills in among the file's tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        assertEquals("Title: Second\nArtist: \nAlbum: \nGenre: Jazz\nComment: \nFile: " + second.path,
                longTap(screen, 1));

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        ShadowDialog.getLatestDialog().dismiss();
        longTap(screen, 1);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
