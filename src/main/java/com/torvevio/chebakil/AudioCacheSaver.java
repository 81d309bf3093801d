package com.torvevio.chebakil;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The loader reads the cache file's name under this key too.
     */
    static final String EXTRA_FILENAME = "com.torvevio.chebakil.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's helpers while they run in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // The saver and the updater both use this, under one notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    /**
     * Broadcasts this action of the cache's helpers and the downloader, with the request's extras.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        // A receiver gets these only if its filter lists CATEGORY_DEFAULT, as the player's filter
        // does.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can match a reply to its request by FILENAME
        // or any other extra.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start goes to the foreground with the same id the updater uses, so the two share
        // one ongoing notification.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no cache registered under this name there is nothing to write: the file is left as
        // it is and ERROR is sent.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "com.torvevio.chebakil.AudioCacheSaver.broadcast." + result, intent);
    }
}
