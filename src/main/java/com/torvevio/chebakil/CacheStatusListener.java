package com.torvevio.chebakil;

/**
 * Told when the status of a cache item changes.
 */
public interface CacheStatusListener {
    /**
     * Given the item's key and the status it has now.
     */
    void onStatusChanged(String filename, CacheItem.Status status);
}
