package com.torvevio.chebakil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String ACTION = "com.torvevio.chebakil.AudioCache.action.";
    static final String BROADCAST = "com.torvevio.chebakil.AudioCache.broadcast.";
    static final String EXTRA = "com.torvevio.chebakil.extra.";
    /**
     * 200,000 bytes need more than three 64 KiB reads, so the copy spans several chunks.
     */
    static final byte[] AUDIO = new byte[200_000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            // A pattern, not zeros, so bytes out of place or missing fail the compare.
            AUDIO[i] = (byte) (i * 7);
        }
    }

    private final Host host = new Host();
    /**
     * Listens from construction; PROGRESS, DOWNLOADING and STATUS_CHANGE are not among these, so
     * seen() never lists them.
     */
    private final List<Intent> broadcasts = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED");

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Drains the list, so each check sees only what came since the last one, without the prefix.
     */
    private List<String> seen() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        broadcasts.clear();
        return actions;
    }

    private AudioCacheService start(String cacheFile) {
        AudioCacheService cache = host.bindAudioCache();
        cache.switchCurrentFile(cacheFile);
        // Lets queued work finish; the broadcasts of choosing the file are dropped.
        host.run();
        broadcasts.clear();
        return cache;
    }

    @Test
    public void downloadStoresTheFileOnceAndRefusesHtml() throws IOException {
        AudioCacheService cache = start("download.cache");
        String url = host.serve("/track.wav", "audio/x-wav", AUDIO, 0);

        // Goes through onStartCommand as a sent intent would; later calls use download().
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        host.run();

        // The download is followed by a save of the cache file.
        assertEquals(List.of("DOWNLOADED", "SAVED"), seen());
        assertTrue(cache.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(cache.getFilePath(url).startsWith(cache.getCacheDirectory()));

        // A cached URL answers only ALREADY_IN_CACHE and needs no foreground notification.
        assertTrue(cache.download(url));
        host.run();
        assertEquals(List.of("ALREADY_IN_CACHE"), seen());
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // Parameters after ';' do not save an HTML page: it ends in ERROR, not downloaded.
        String page = host.serve("/login", "text/html; charset=utf-8", "<html/>".getBytes(), 0);
        cache.download(page);
        host.run();
        assertEquals(List.of("ERROR", "SAVED"), seen());
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertFalse(cache.isDownloaded(page));
    }

    @Test
    public void deleteRemovesTheFileAndCancelStopsADownload() throws IOException {
        AudioCacheService cache = start("delete.cache");
        String url = host.serve("/delete.wav", "audio/x-wav", AUDIO, 0);
        cache.download(url);
        host.run();
        seen();
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        host.run();
        assertEquals(List.of("DELETED"), seen());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));

        String slow = host.serve("/slow.wav", "audio/x-wav", AUDIO, 500);
        cache.download(slow);
        // Cancelled before any queued work runs; neither a full nor a partial file may remain.
        cache.cancelDownload(slow);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(slow).status);
        assertFalse(cache.isDownloaded(slow));
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void savedCacheLoadsBackMergesAndRecordsLateDownloads() throws IOException {
        // Items set before the first file is chosen are kept in it
        AudioCacheService cache = host.bindAudioCache();
        // Set before any file is chosen; start() must carry it into saved.cache.
        cache.setItemStatusAndSize("early", 3, CacheItem.Status.READY);
        cache = start("saved.cache");
        assertTrue(cache.hasItem("early"));
        String url = host.serve("/saved.wav", "audio/x-wav", AUDIO, 0);
        cache.download(url);
        host.run();
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 2);
        host.run();
        assertTrue(seen().contains("SAVED"));

        // A new service, with no cache of that file in memory, reads it back
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("saved.cache", null);
        cache = start("other.cache");
        // "other" goes into other.cache, so after the switch it is absent until merged.
        cache.setItemStatusAndSize("other", 3, CacheItem.Status.READY);
        cache.switchCurrentFile("saved.cache");
        host.run();
        assertTrue(seen().contains("LOADED"));
        assertTrue(cache.isDownloaded(url));
        // The path read back lies in this service's cache directory.
        assertEquals(cache.getCacheDirectory(), new File(cache.getFilePath(url)).getParent());

        // Another file's items are merged in and the file deleted
        assertFalse(cache.hasItem("other"));
        cache.mergeCacheFile("other.cache");
        host.run();
        assertTrue(cache.hasItem("other"));
        assertTrue(cache.isDownloaded(url));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());

        // A download that ends after a switch is recorded in its own file
        String late = host.serve("/late.wav", "audio/x-wav", AUDIO, 0);
        cache.download(late);
        // Switched before the download runs, so its result must land in saved.cache, not
        // next.cache.
        cache.switchCurrentFile("next.cache");
        host.run();
        assertFalse(cache.hasItem(late));
        // A separate map reads saved.cache from disk, so the check does not rely on the service's
        // memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(host.app.getFileStreamPath("saved.cache"));
        assertTrue(saved.isDownloaded(late));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getPath(late)).toPath()));
    }
}
