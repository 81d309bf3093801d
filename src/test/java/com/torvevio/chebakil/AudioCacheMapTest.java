package com.torvevio.chebakil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addingPastCapacityEvictsTheEldestAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records the evicted name and its downloaded flag.
        AudioCacheMap cache = new AudioCacheMap(2, (name, path, done) -> deleted.add(name + " " + done));
        File first = folder.newFile("first");
        // Both calls on "a" make one item, so "a" and "b" fill the cache.
        cache.setPath("a", first.getPath());
        cache.setDownloaded("a", true);
        cache.setStatus("b", CacheItem.Status.QUEUED);
        assertTrue(deleted.isEmpty());

        // The third key evicts "a", the eldest, and deletes its file.
        cache.setStatus("c", CacheItem.Status.QUEUED);

        assertEquals(List.of("a true"), deleted);
        assertFalse(first.exists());
        assertFalse(cache.contains("a"));
        assertTrue(cache.contains("b") && cache.contains("c"));
    }

    @Test
    public void mergeTakesTheOtherCachesItemsOverItsOwn() {
        // Capacity 10 holds every key, so no eviction takes part.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setSize("kept", 1);
        cache.setSize("both", 2);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setSizeAndStatus("both", 20, CacheItem.Status.DOWNLOADED);
        other.setDownloaded("new", true);

        cache.merge(other);

        // Keys only here stay; keys in both take the other's size and status.
        assertEquals(1, cache.getItem("kept").size);
        assertEquals(20, cache.getItem("both").size);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus("both"));
        assertTrue(cache.isDownloaded("new"));
    }

    @Test
    public void listenerHearsEachStatusChangeOnce() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.statusListener = (key, status) -> changes.add(key + " " + status);

        cache.setStatus("a", CacheItem.Status.QUEUED);
        // The same status again is not reported; setSizeAndStatus reports only its status change.
        cache.setStatus("a", CacheItem.Status.QUEUED);
        cache.setSizeAndStatus("a", 5, CacheItem.Status.DOWNLOADED);

        assertEquals(List.of("a QUEUED", "a DOWNLOADED"), changes);
    }
}
