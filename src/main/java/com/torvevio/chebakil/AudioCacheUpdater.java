package com.torvevio.chebakil;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being current: marks KEY
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, saves it and broadcasts SAVED (or
 * ERROR) with the request's extras, the autoplay ones among them.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * This prefix applies to all four extras read here; it is not the saver's FILENAME key.
     */
    private static final String EXTRA_PREFIX = "com.torvevio.chebakil.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // The registered cache of that file, when there is one, is what the file is saved from
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // With no registered cache, the file's items are read first so that writing keeps
            // them; a missing file starts from an empty cache.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.read(file);
                }
            }
            // Setting the path of an unknown key adds it, which may evict the eldest item and
            // delete its file.
            cache.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cache.setDownloaded(key, true);
            // On a registered cache this may tell its status listener; a cache made here has none.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.torvevio.chebakil.AudioCacheUpdater.broadcast." + result, intent);
    }
}
