package com.torvevio.chebakil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fetches a track into the audio cache and tells its callback, once, the local file or an error
 * id: {@link #ERROR_DOWNLOAD}, {@link #ERROR_CANCELLED} or {@link #ERROR_NOT_STARTED}.
 */
final class ItemRequest extends BroadcastReceiver {

    interface ItemCallback {
        void onItemLoaded(LoadedItem requestedItem);

        void onItemError(String itemId, int error);
    }

    static final int ERROR_DOWNLOAD = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NOT_STARTED = -3;

    private static final String BROADCAST = "com.torvevio.chebakil.AudioCache.broadcast.";
    private static final String EXTRA = "com.torvevio.chebakil.extra.";

    private final LocalBroadcastManager broadcastManager;
    private final AudioCacheController cache;
    private final String url;
    private final ItemCallback callback;

    /**
     * item.path is the key matched against every broadcast.
     */
    ItemRequest(Context context, AudioCacheController cache, AudioItem item, ItemCallback callback) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.cache = cache;
        this.url = item.path;
        this.callback = callback;
    }

    final void start() {
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download starts, so an answer such as ALREADY_IN_CACHE cannot come
        // before the receiver listens.
        this.broadcastManager.registerReceiver(this, filter);
        // On refusal the receiver is dropped before the callback, so nothing more reaches it.
        if (!this.cache.download(this.url)) {
            finish();
            this.callback.onItemError(this.url, ERROR_NOT_STARTED);
        }
    }

    private void finish() {
        this.broadcastManager.unregisterReceiver(this);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // STATUS_CHANGE names the item by FILE, the other two by FROM_URI. Other statuses, such as
        // QUEUED, leave the request waiting.
        if (BROADCAST.concat("STATUS_CHANGE").equals(intent.getAction())) {
            if (this.url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                if (CacheItem.Status.ERROR.name().equals(status)) {
                    // finish() comes before each callback, so the callback hears only once.
                    finish();
                    this.callback.onItemError(this.url, ERROR_DOWNLOAD);
                } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    finish();
                    this.callback.onItemError(this.url, ERROR_CANCELLED);
                }
            }
        } else if (this.url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            finish();
            // DOWNLOADED and ALREADY_IN_CACHE both end here, with the file from TO_PATH.
            this.callback.onItemLoaded(new LoadedItem(this.url, intent.getStringExtra(EXTRA + "TO_PATH")));
        }
    }
}
