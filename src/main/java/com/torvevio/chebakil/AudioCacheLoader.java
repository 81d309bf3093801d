package com.torvevio.chebakil;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new cache, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. Each broadcast echoes the request's
 * extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // The name resolves inside the app's private files folder; a name containing a path
        // separator makes getFileStreamPath throw.
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The fresh cache has no delete listener, so files of items evicted while reading are
            // deleted without anyone being told.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                cache.read(file);
                // Registered only after a complete read; a failed read leaves any earlier
                // registration under this name as it was.
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, "com.torvevio.chebakil.AudioCacheLoader.broadcast." + result, intent);
    }
}
