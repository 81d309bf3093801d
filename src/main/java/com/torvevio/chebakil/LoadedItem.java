package com.torvevio.chebakil;

/**
 * A track fetched into the audio cache: its URL and its local file.
 */
final class LoadedItem {

    final String url;
    final String path;

    /**
     * url is the key asked for; path is the cached file.
     */
    LoadedItem(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
