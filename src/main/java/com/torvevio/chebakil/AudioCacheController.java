/*
 * Declares what a bound client can ask of the audio cache: queries by key, updates to an item's
 * status, size and downloaded flag, starting, cancelling and deleting downloads, and switching or
 * merging the cache file.
 */
package com.torvevio.chebakil;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheController {
    String getCacheDirectory();

    boolean isDownloaded(String key);

    String getItemName(String key);

    String getFilePath(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    void setItemStatus(String key, CacheItem.Status itemStatus);

    void setItemStatusAndSize(String key, int size, CacheItem.Status itemStatus);

    void setItemSize(String key, int size);

    void setItemFlag(String key, boolean downloaded);

    boolean download(String url);

    boolean deleteCachedFile(String key);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    /**
     * The player screen calls this with its cache file name as soon as the service connection
     * comes up.
     */
    void switchCurrentFile(String filename);

    void mergeCacheFile(String filename);
}
