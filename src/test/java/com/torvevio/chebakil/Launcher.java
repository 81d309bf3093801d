package com.torvevio.chebakil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Starts the app under Robolectric and does the host's part: serves two generated tracks from a
 * loopback HTTP server, saves a playlist naming them, starts the launcher activity, runs the
 * services it starts or binds, taps a track and long-taps it, and prints what the screen shows
 * (and saves target/screen.png where Robolectric's native graphics run). The screen is the one
 * named by -Dscreen, the a321a09e2a player when it is not given.
 * Run with: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** A second of a sine tone as a 16-bit mono WAV file. */
    static byte[] tone(int hertz) {
        int rate = 8000;
        // One second at 8000 samples per second, two bytes a sample: 44 header bytes plus 16000
        // data bytes, 16044 in all.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size is the file length minus 8 (36 + 16000 = 16036), a
        // 16-byte fmt chunk, PCM format 1, one channel, 8000 samples per second, byte rate 16000,
        // block align 2, 16 bits, then the data size.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * rate).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * rate);
        for (int i = 0; i < rate; i++) {
            // Amplitude 8000 of a possible 32767 stays well clear of clipping; at 220 Hz the
            // second holds 220 full cycles.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return wav.array();
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        String low = host.serve("/low_tone.wav", "audio/x-wav", tone(220), 0);
        String high = host.serve("/high_tone.wav", "audio/x-wav", tone(880), 0);
        // The arrays run in parallel: index i of each describes track i.
        Playlist playlist = new Playlist.PlaylistExpander("tones", "Tones").addTracks(
                new String[] {low, high}, new String[] {"Low tone", "High tone"},
                new String[] {"220 Hz", "880 Hz"}, new String[] {"music", "music"}).build();
        new Playlist.PlaylistLoader(playlist).write(host.app, Audioplayer_1588891565_a321a09e2a.PLAYLIST_FILE);

        // Binding is set up before the activity starts, so the activity's bindService receives the
        // cache.
        host.bindAudioCache();
        String name = System.getProperty("screen", "Audioplayer_1588891565_a321a09e2a");
        // The named screen must be in this package and extend the default screen, or the lookup or
        // cast throws.
        Audioplayer_1588891565_a321a09e2a screen = Robolectric.buildActivity(Class.forName(
                "com.torvevio.chebakil." + name).asSubclass(Audioplayer_1588891565_a321a09e2a.class)).setup().get();
        // Lets the services the activity started finish, so the grid holds the tracks before it is
        // read.
        host.run();
        RecyclerView grid = screen.findViewById(R.id.tracks);
        System.out.println("Grid:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  [" + ((TextView) grid.getChildAt(i)).getText() + "]");
        }

        grid.getChildAt(1).performClick();
        host.run();
        System.out.println("After a tap on the second track:");
        System.out.println("  " + ((TextView) screen.findViewById(R.id.control_item)).getText());

        // The device's media framework reads these tags from the file
        DataSource file = DataSource.toDataSource(screen.audioCache.getFilePath(high));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chebakil Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // The tags were registered under the cached file of the high tone, so the tap must hit
        // that same track, the second.
        grid.getChildAt(1).performLongClick();
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Track info dialog:");
        System.out.println("  " + ((TextView) dialog.findViewById(R.id.track_info_text)).getText()
                .toString().replace("\n", "\n  "));
        // Null when no toast has been shown.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        save(screen.getWindow().getDecorView());
        host.stop();
    }

    private static void save(View view) {
        try {
            // Idling settles pending layout so width and height are real; a zero size makes
            // createBitmap throw, which ends up in the catch below.
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                out.write(png.toByteArray());
            }
            System.out.println("Saved target/screen.png");
        } catch (Exception | LinkageError e) {
            System.out.println("No PNG: " + e);
        }
    }
}
