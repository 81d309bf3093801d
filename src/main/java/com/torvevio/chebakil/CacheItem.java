package com.torvevio.chebakil;

/**
 * One entry of an audio cache: the key it is stored under, where its file lives, how large it is
 * and how far its download has come.
 */
public final class CacheItem {

    /**
     * Only DOWNLOADED marks a finished file; the downloaded flag is kept beside the status.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String name;
    public String path;
    public int size;
    public boolean downloaded;
    public Status status;

    CacheItem(String name, String path, int size, boolean downloaded, Status status) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.downloaded = downloaded;
        this.status = status;
    }

    /**
     * An item for a key the cache does not hold.
     */
    public static CacheItem empty() {
        // A new object on each call, so a caller may change its fields freely.
        return new CacheItem("", "", 0, false, Status.READY);
    }
}
