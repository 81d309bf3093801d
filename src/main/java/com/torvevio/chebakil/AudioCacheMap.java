package com.torvevio.chebakil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URL to {@link CacheItem}, holding at most its capacity of items. Adding one
 * more evicts the eldest and deletes its file. Read from and written to a file as JSON.
 */
public class AudioCacheMap {

    /**
     * Told when the file of an evicted item has been deleted, or could not be.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String name, String filePath, boolean deleted);
    }

    /**
     * With capacity 0 every put is evicted at once, so EMPTY never holds items; reading or merging
     * items that have a path into it deletes their files.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheStatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion order, not access order: reading an item does not refresh it, and putting an
        // existing key keeps its place.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every put: with capacity 3, the fourth new key evicts the first
                // one put.
                if (size() <= capacity) {
                    return false;
                }
                // Runs inside put, so the delete listener is called while this cache's lock is
                // held.
                evicted(eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(CacheItem item) {
        File file = new File(item.path);
        // Items with no path yet have no file to delete; a file that is already gone is not
        // reported.
        if (item.path.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            FileDeleteListener listener = this.deleteListener;
            if (listener != null) {
                listener.onFileDeleted(item.name, item.path, deleted);
            }
        }
    }

    /**
     * The folder of the audio files, under the process's temporary folder (the app's cache
     * folder on Android).
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the cache folder for the file at this URL, named after the URL's last part.
     */
    public String createPath(String url) {
        // For example, ".../Song 1.mp3" gives "Song_1.mp3". The URL's hash, as 8 hex digits, goes
        // in front so that same-named files from different URLs get different paths.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), String.format("%08x-%s", url.hashCode(), name)).getPath();
    }

    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            // Setters create the item on first use (empty path, size 0, not downloaded, READY),
            // which may evict the eldest item.
            item = new CacheItem(key, "", 0, false, CacheItem.Status.READY);
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // Never null: an unknown key gets CacheItem.empty(), and that item is not added.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getName(String key) {
        return getItem(key).name;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Null when the cache does not hold the key.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.status : null;
    }

    /**
     * The listener is called outside the lock and only on a change; a new key starts at READY, so
     * setting READY on it tells no one.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.status;
            item.status = status;
        }
        CacheStatusListener listener = this.statusListener;
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * These are two separately locked steps, so a reader may see the new size with the old status.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * Takes in the other cache's items; where both hold a key, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        // Copied under the other cache's lock and put under this one's, so the two locks are never
        // held together and merges in both directions cannot deadlock.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (CacheItem item : copy.values()) {
                // Keyed by the item's name, with fresh copies so the caches share no items;
                // putting past capacity evicts this cache's eldest and deletes its file.
                this.items.put(item.name, new CacheItem(item.name, item.path, item.size,
                        item.downloaded, item.status));
            }
        }
    }

    public synchronized void write(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Written in insertion order, so a read restores the same eviction order.
            for (CacheItem item : this.items.values()) {
                array.put(new JSONObject().put("name", item.name).put("path", item.path)
                        .put("size", item.size).put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the items written in this file.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public synchronized void read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // The whole file is read at once; its length must fit in an int.
            byte[] bytes = new byte[(int) file.length()];
            new DataInputStream(in).readFully(bytes);
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // An entry missing a field fails the read, but entries put before it stay; read
                // items go after existing ones and can evict them.
                this.items.put(json.getString("name"), new CacheItem(json.getString("name"),
                        json.getString("path"), json.getInt("size"), json.getBoolean("downloaded"),
                        CacheItem.Status.valueOf(json.getString("status"))));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Status.valueOf when it gets an unknown status
            // name.
            throw new IOException(e);
        }
    }
}
