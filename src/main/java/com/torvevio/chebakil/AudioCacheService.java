/*
 * Keeps a map of downloaded audio files for the selected cache file, runs downloads, deletions,
 * loads and saves through separate worker services, and reports their outcomes to the app as local
 * broadcasts. Callers reach it through the controller methods when bound, or through start-command
 * actions. Inner receivers take the workers' result broadcasts and update the current map, the
 * pending-download set and the foreground notification. A static registry lets maps be found by
 * file name. Each status change stamps lastChangeTime, and a save starts when that stamp is newer
 * than lastSaveTime, for example once the last active download ends.
 */
package com.torvevio.chebakil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheController methods directly through the binder from onBind, and
 * the DOWNLOAD and DELETE start actions call the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    private static final String TAG = "AudioCacheService";

    /**
     * Static, so it outlives any one service instance, and keyed by cache file name. It stays null
     * until the first registerCache, and getCache treats null as empty. startSaving registers the
     * map before starting the saver, because the saver's intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates,
     * through getDefaultCacheSize everywhere except the field initializer.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Wall-clock milliseconds. hasUnsavedChanges is true only when the last change is newer than
     * the last completed save. Both start at 0, so a fresh service reports no unsaved changes
     * until a status change or a load stamps lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Empty until the first switchCurrentFile. That method treats an empty name as meaning no file
     * yet, and merges the entries gathered so far into the new file's map.
     */
    private String currentFilename = "";
    /**
     * A file to load once the save in flight ends. The saver receiver loads and clears it, and
     * loadCache clears it when that file is loaded directly.
     */
    private String queuedFilename = "";
    /**
     * Names of the files whose save or load is in flight. They drop duplicate requests and match
     * result broadcasts. onCreate sets both to empty, and the receivers reset them when a result
     * for that name arrives. Saver results for any other name are ignored.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Counts downloads for which the service entered the foreground. Each finished, cancelled or
     * failed download lowers it, and reaching zero saves pending changes and leaves the
     * foreground. It is clamped at 0, so extra completions cannot drive it negative.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs whose download is in flight, so download() never starts a second one for them. The
     * receivers set it to null whenever it empties, and it is recreated on the next add.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver audioCacheSaverReceiver;
    private AudioCacheLoaderReceiver audioCacheLoaderReceiver;
    private AudioCacheUpdaterReceiver audioCacheUpdaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set in onCreate. Every broadcast this service sends and every receiver it registers goes
     * through this manager, so they stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Called, when non-null, after each status broadcast.
     */
    private CacheStatusListener statusListener;

    /**
     * Given to every map this service creates or adopts. A deletion the map reports becomes a
     * DELETED broadcast on success, or an ERROR broadcast with a localized message naming the path
     * on failure.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String name, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(name, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built with the delete listener at construction but without a status listener. onCreate
     * attaches statusChangeListener, so status changes before onCreate are neither stamped nor
     * broadcast.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, fileDeleteListener);

    /**
     * Stamps lastChangeTime on every status change, which is what lets saveIfChanged and the
     * ONLY_IF_CHANGED save go ahead. It then broadcasts the new status and forwards it to the
     * optional listener.
     */
    private CacheStatusListener statusChangeListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(filename, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(filename, status);
            }
        }
    };

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call raises activeDownloads by one and reposts the same notification id, so several
     * queued downloads share one foreground notification. The receivers undo one increment for
     * each download that ends.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Keeps the text after the last forward slash or, only when there is none, after the last
     * backslash. For example /music/a.mp3 gives a.mp3, C:\x\b.mp3 gives b.mp3, a name with no
     * separators comes back unchanged, and null gives an empty string.
     */
    static private String getBaseName(String filename) {
        if (filename == null) {
            return "";
        }

        // For a/b\c the slash is found first, so the result is b\c, because backslashes are
        // searched only when no slash exists.
        int offset = filename.lastIndexOf('/');
        if (offset < 0) {
            offset = filename.lastIndexOf('\\');
        }

        if (offset >= 0) {
            filename = filename.substring(offset + 1);
        }

        return filename;
    }

    /**
     * A null cache removes the entry instead of storing it, and null or empty names are ignored.
     * The registry is created on first use, so registering is what makes getCache able to return
     * anything.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for null or empty names, before any registration, and for names never
     * registered or since removed.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                cache = cacheRegistry.get(filename);
            }
        }

        return cache;
    }

    /**
     * Stores a notfound_ flag for the name in the service's private preferences, and
     * mergeCacheFile reads it to decide whether to ask the loader to merge that file again. This
     * class only ever sets the flag to true. Null or empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips when a save of the same name is already in flight. savingFilename then holds the
     * latest name. If another file's save starts before this one finishes, this one's result
     * broadcast no longer matches, and the saver receiver ignores it.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(this.savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.torvevio.chebakil.extra.FILENAME", filename);
                this.savingFilename = filename;
                // Started as a foreground service, the same way the updater is started from the
                // downloader receiver.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A file with no registered cache gets a fresh map, holding the current entries when
     * mergeCurrent is set, which is registered at once and then loaded asynchronously. When the
     * load finishes, the loader receiver calls this method again, and this time the registered
     * map is found.
     */
    private void switchToCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            AudioCacheMap previous = this.currentCache;
            // The fresh map replaces the current one at once. Until the load completes, callers
            // see only the merged entries, or none when mergeCurrent is false.
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.fileDeleteListener);
            if (mergeCurrent && (previous != null)) {
                this.currentCache.merge(previous);
            }
            // New maps get the status listener here, while the delete listener goes in through the
            // constructor.
            this.currentCache.statusListener = this.statusChangeListener;
            registerCache(filename, this.currentCache);
            this.loadCache(filename);
        } else {
            // The registry is static and onDestroy detaches both listeners from the map it leaves
            // behind. Both listeners are therefore reattached before a registered map becomes
            // current.
            cache.deleteListener = this.fileDeleteListener;
            cache.statusListener = this.statusChangeListener;

            // Merging only when the two maps differ keeps a map from being merged into itself.
            if (mergeCurrent && (this.currentCache != null) && (cache != this.currentCache)) {
                cache.merge(this.currentCache);
            }

            this.currentCache = cache;
        }

        // Set in both branches. The loader receiver accepts a plain LOADED result only for this
        // name, which is how the load started above leads back here.
        this.currentFilename = filename;
    }

    /**
     * Saves the current map under the current file name only when a change is newer than the last
     * save. startSaving ignores an empty name, so nothing is saved before the first
     * switchCurrentFile.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaving(this.currentFilename, this.currentCache);
        }
    }

    /**
     * Reports that download() found the file already present, giving the URL and local path, and
     * no download is started.
     */
    private void broadcastAlreadyInCache(String url, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebakil.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.chebakil.extra.FROM_URI", url);
        intent.putExtra("com.torvevio.chebakil.extra.TO_PATH", localPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * The builder is created once and changed in place. download() and PROGRESS handling each set
     * the content text before building, and any progress already set stays on the builder until
     * overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            Context context = this.getApplicationContext();
            // The channel id audio_cache matches the channel that onCreate creates on Android O
            // and later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
            this.notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Always saves the current map, whatever name is given, so passing another name writes the
     * current entries under that name.
     */
    private void saveCacheFile(String filename) {
        this.startSaving(filename, this.currentCache);
    }

    /**
     * Skips a name that is already loading, so repeated switches to the same file start only one
     * loader. Unlike saves, loads are started with plain startService.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torvevio.chebakil.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(intent);
                if (filename.equals(this.queuedFilename)) {
                    this.queuedFilename = "";
                }
            }
        }
    }

    /* IMPLEMENT AUDIO CACHE CONTROLLER INTERFACE */

    public final String getCacheDirectory() {
        // Empty when there is no current map, as after onDestroy. The getters below follow the
        // same pattern, returning false, an empty string or an empty item.
        String result = "";

        if (this.currentCache != null) {
            result = this.currentCache.getDirectory();
        }

        return result;
    }

    public final boolean isDownloaded(String key) {
        boolean result = false;

        if (this.currentCache != null) {
            result = this.currentCache.isDownloaded(key);
        }

        return result;
    }

    public final String getItemName(String key) {
        String value = "";

        if (this.currentCache != null) {
            value = this.currentCache.getName(key);
        }

        return value;
    }

    public final String getFilePath(String key) {
        String value = "";

        if (this.currentCache != null) {
            value = this.currentCache.getPath(key);
        }

        return value;
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem item;

        if (this.currentCache != null) {
            item = this.currentCache.getItem(key);
        } else {
            // CacheItem.empty() keeps this method from returning null even without a current map.
            item = CacheItem.empty();
        }

        return item;
    }

    public final boolean hasItem(String key) {
        boolean result = false;

        if (this.currentCache != null) {
            result = this.currentCache.contains(key);
        }

        return result;
    }

    /**
     * Like the other setters, this is silently ignored when there is no current map.
     */
    public final void setItemStatus(String key, CacheItem.Status itemStatus) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, itemStatus);
        }
    }

    public final void setItemStatusAndSize(String key, int size, CacheItem.Status itemStatus) {
        if (this.currentCache != null) {
            this.currentCache.setSizeAndStatus(key, size, itemStatus);
        }
    }

    public final void setItemSize(String key, int size) {
        if (this.currentCache != null) {
            this.currentCache.setSize(key, size);
        }
    }

    public final void setItemFlag(String key, boolean downloaded) {
        if (this.currentCache != null) {
            this.currentCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Shorthand for a download that reuses a cached copy, does not autoplay and carries no
     * autoplay intent.
     */
    public final boolean download(String url) {
        return this.download(url, false, false, null);
    }

    /**
     * Returns true when the key was marked downloaded, even if the path was empty or the
     * asynchronous delete later fails. The outcome of the file deletion is reported by broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        boolean result = false;

        if (this.currentCache != null) {
            if ((key != null) && (key.length() > 0)) {
                    if (this.currentCache.isDownloaded(key)) {
                        final String name = key;
                        // The path is read now and captured along with the key, because the
                        // callback runs only after the asynchronous delete.
                        final String origPath = this.currentCache.getPath(key);

                        if (origPath != null && origPath.length() > 0) {
                            File file = new File(origPath);
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public final void onResult(boolean deleted) {
                                                if (deleted) {
                                                    AudioCacheService.this.currentCache.setDownloaded(name, false);
                                                    AudioCacheService.this.currentCache.setStatus(name, CacheItem.Status.READY);
                                                    AudioCacheService.this.broadcastDeleted(name, origPath);
                                                } else {
                                                    AudioCacheService.this.broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, origPath));
                                                }
                                            }
                                        }
                                );

                                task.execute(origPath);
                            } else {
                                // A downloaded flag whose file is already gone is cleared at once,
                                // and no DELETED broadcast is sent in this case.
                                this.currentCache.setDownloaded(name, false);
                                this.currentCache.setStatus(name, CacheItem.Status.READY);
                            }
                        }

                        result = true;
                    }
            }
        }

        return result;
    }

    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before anything else, so a second request for a URL in flight returns true
        // without touching its status, even with overwrite set.
        if (this.isPendingDownload(url)) {
            return true;
        }

        if (this.currentCache != null) {
            if ((url != null) && (url.length() > 0)) {
                // With overwrite off, a flagged entry whose file still exists is reused: its
                // status goes back to READY and ALREADY_IN_CACHE is broadcast. A flagged entry
                // whose file is missing falls through to a fresh download.
                if (!overwrite && this.currentCache.isDownloaded(url)) {
                    String localPath = this.currentCache.getPath(url);

                    final File file = new File(localPath);
                    if (file.exists()) {
                        this.currentCache.setStatus(url, CacheItem.Status.READY);
                        broadcastAlreadyInCache(url, localPath);
                        return true;
                    }
                }

                // Without a network the method returns false and leaves the item's status
                // unchanged.
                if (NetworkUtils.isAvailable()) {
                    // The service enters the foreground and counts a download only when one is
                    // queued, so every count is lowered by the downloader's broadcast.
                    Notification notification = this.getNotificationBuilder()
                            .setContentText("")
                            .build();
                    this.startForegroundNotification(notification);

                    this.currentCache.setStatus(url, CacheItem.Status.QUEUED);

                    // The cache directory is created before the path is chosen. The result of
                    // mkdirs is not checked, so an existing directory is fine.
                    final File cacheDir = new File(this.currentCache.getDirectory());
                    cacheDir.mkdirs();

                    // The new path is stored in the map before the intent is built, and TO_PATH is
                    // read back from the map.
                    String localPath = this.currentCache.createPath(url);
                    this.currentCache.setPath(url, localPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.torvevio.chebakil.extra.FROM_URI", url);
                    intent.putExtra("com.torvevio.chebakil.extra.TO_PATH", this.currentCache.getPath(url));
                    intent.putExtra("com.torvevio.chebakil.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.torvevio.chebakil.extra.AUTOPLAY", autoplay);
                    // The cache file name tags the download, so the downloader receiver can tell
                    // whether a result belongs to the map that is current when the result arrives.
                    intent.putExtra("com.torvevio.chebakil.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent.putExtra("com.torvevio.chebakil.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.torvevio.chebakil.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is always told not to overwrite. The overwrite parameter only
                    // decides whether the cached-copy shortcut above is skipped.
                    intent.putExtra("com.torvevio.chebakil.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.torvevio.chebakil.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    this.startService(intent);
                    // Marked pending only after the downloader is started. The DOWNLOADING
                    // broadcast adds the URL again, which the set absorbs.
                    this.addPendingDownload(url);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and only by sending CANCEL to the
     * downloader. The status, pending set and foreground count change later, when the downloader's
     * CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (this.currentCache != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheItem.Status itemStatus = this.currentCache.getStatus(key);

                if (itemStatus == CacheItem.Status.QUEUED ||
                        itemStatus == CacheItem.Status.DOWNLOADING) {

                    Context context = this.getApplicationContext();
                    Intent intent = new Intent("com.torvevio.chebakil.FileDownloader.action.CANCEL", null, context,
                            FileDownloader.class);
                    intent.putExtra("com.torvevio.chebakil.extra.FROM_URI", key);
                    intent.putExtra("com.torvevio.chebakil.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.torvevio.chebakil.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * filename must not be null, since its length is read first. Say a is current and b is
     * requested: a's map is re-registered under a and saved, then b's registered map is adopted,
     * or a fresh one is created and loaded, without merging. From an empty current name, the
     * entries collected so far are merged into b instead, and nothing is saved.
     */
    public final void switchCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.currentCache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }

                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    this.switchToCache(filename, true);
                    return;
                }

                // Re-registering first keeps the outgoing map reachable by name, both for the
                // saver and for a later switch back.
                registerCache(this.currentFilename, this.currentCache);
                this.saveCacheFile(this.currentFilename);
            }

            // Also reached when currentCache is null, as after onDestroy. Then nothing is saved
            // and nothing is merged.
            this.switchToCache(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file and fold it into the current map. The outcome
     * arrives as a LOADED, FILE_NOT_FOUND or ERROR broadcast carrying MERGE_AND_DELETE. Files
     * flagged by markNotFound, whether already merged or missing, are skipped, and so is the
     * current file itself.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);

                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torvevio.chebakil.extra.FILENAME", filename);
                intent.putExtra("com.torvevio.chebakil.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /* INTERNAL METHODS */

    final boolean isPendingDownload(String url) {
        return ((this.pendingDownloads != null) && (url != null) && this.pendingDownloads.contains(url));
    }

    /**
     * The set is created on demand, because the receivers drop it to null once it empties.
     */
    private void addPendingDownload(String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(url);
    }

    /**
     * STATUS carries the enum constant's name as a string, not the enum itself.
     */
    private void broadcastStatusChange(String key, CacheItem.Status itemStatus) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebakil.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.chebakil.extra.STATUS", itemStatus.name());
        intent.putExtra("com.torvevio.chebakil.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebakil.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.chebakil.extra.FROM_URI", url);
        intent.putExtra("com.torvevio.chebakil.extra.TO_PATH", localPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebakil.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.chebakil.extra.FROM_URI", url);
        intent.putExtra("com.torvevio.chebakil.extra.TO_PATH", localPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError. Listeners can tell the two apart only by
     * whether ERROR_MESSAGE is present and FILE is non-empty.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebakil.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.chebakil.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torvevio.chebakil.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE. It is sent for failed loads and
     * saves, and for download errors that come without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebakil.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.chebakil.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebakil.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.chebakil.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for cancelled loads and for cancelled saves, carrying the file name of either.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebakil.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.chebakil.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /* SERVICE METHODS */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so bound clients call the controller
        // methods directly.
        return new LocalServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver registration below and every broadcast goes
        // through this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The channel id matches the one the
        // notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so
            // download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Ensures there is a usable map, replacing a missing one or the shared EMPTY map with a
        // fresh one.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.fileDeleteListener);
        }

        // Attaching the status listener here is what starts change stamps and status broadcasts
        // for the initial map.
        this.currentCache.statusListener = this.statusChangeListener;

        // Each receiver is registered only if it is not registered yet, and onDestroy unregisters
        // and nulls all four, so the pairs stay balanced.
        if (this.fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.torvevio.chebakil.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.torvevio.chebakil.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torvevio.chebakil.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.torvevio.chebakil.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torvevio.chebakil.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();

            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }

        if (this.audioCacheSaverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.torvevio.chebakil.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.torvevio.chebakil.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.torvevio.chebakil.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheSaverReceiver = new AudioCacheSaverReceiver();

            if (this.audioCacheSaverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheSaverReceiver, intentFilter);
                // An empty savingFilename means no save is in flight. loadingFilename is reset the
                // same way below.
                this.savingFilename = "";
            }
        }

        if (this.audioCacheLoaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.torvevio.chebakil.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.torvevio.chebakil.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.torvevio.chebakil.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torvevio.chebakil.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheLoaderReceiver = new AudioCacheLoaderReceiver();

            if (this.audioCacheLoaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheLoaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }

        // Results from the updater, which the downloader receiver starts for downloads that belong
        // to another cache file.
        if (this.audioCacheUpdaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.torvevio.chebakil.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.torvevio.chebakil.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.torvevio.chebakil.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.audioCacheUpdaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheUpdaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheSaverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheSaverReceiver);
            this.audioCacheSaverReceiver = null;
            this.savingFilename = "";
        }

        if (this.audioCacheLoaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheLoaderReceiver);
            this.audioCacheLoaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.audioCacheUpdaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheUpdaterReceiver);
            this.audioCacheUpdaterReceiver = null;
        }

        // Runs after the receivers are gone, so this save's SAVED broadcast does not update
        // lastSaveTime in this instance.
        this.saveIfChanged();

        // Listeners are detached because the map may stay in the static registry after this
        // service is gone. switchToCache reattaches them when the map is adopted again.
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }

        // With no current map, the controller getters return empty values, and the setters and
        // downloads do nothing.
        this.currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since switching on a null String throws
        // NullPointerException. START and SET_ITEM only start the service, and unknown actions are
        // ignored.
        String action = intent.getAction();

        switch (action) {
            case "com.torvevio.chebakil.AudioCache.action.START": {
                break;
            }
            case "com.torvevio.chebakil.AudioCache.action.SAVE_CACHE": {
                String filename = intent.getStringExtra("com.torvevio.chebakil.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file. If that is empty
                // too, saveCacheFile passes on an empty or null name and startSaving skips it.
                if ((filename == null || filename.length() == 0) &&
                        (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                    filename = this.currentFilename;
                }

                boolean mustSave = true;
                // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
                // save. Without it, the map is saved unconditionally.
                boolean mustSaveIfChanged = intent.getBooleanExtra(
                        "com.torvevio.chebakil.extra.ONLY_IF_CHANGED", false);
                if (mustSaveIfChanged && !this.hasUnsavedChanges()) {
                    mustSave = false;
                }

                if (mustSave) {
                    this.saveCacheFile(filename);
                }

                break;
            }
            case "com.torvevio.chebakil.AudioCache.action.LOAD_CACHE": {
                String filename = intent.getStringExtra("com.torvevio.chebakil.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                    // Same fallback as for saving. loadCache then skips an empty name, or a name
                    // already being loaded.
                    filename = this.currentFilename;
                }

                this.loadCache(filename);
                break;
            }
            case "com.torvevio.chebakil.AudioCache.action.SET_ITEM": {
                break;
            }
            case "com.torvevio.chebakil.AudioCache.action.DOWNLOAD": {
                String url = intent.getStringExtra("com.torvevio.chebakil.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.torvevio.chebakil.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.torvevio.chebakil.extra.AUTOPLAY", false);
                // The boolean result of download is dropped, so callers on this path learn the
                // outcome only from broadcasts.
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.chebakil.extra.AUTOPLAY_INTENT");
                this.download(url, overwrite, autoplay, autoplayIntent);
                break;
            }
            case "com.torvevio.chebakil.AudioCache.action.DELETE": {
                String url = intent.getStringExtra("com.torvevio.chebakil.extra.FROM_URI");
                this.deleteCachedFile(url);
                break;
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while their cache file was not
     * the current one. A success still ends the download here: the pending entry is dropped and
     * activeDownloads is lowered. The downloader receiver skipped those steps unless the current
     * map also held the URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.chebakil.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.torvevio.chebakil.extra.KEY");
                if (key != null && key.length() > 0) {
                    String localPath = intent.getStringExtra("com.torvevio.chebakil.extra.PATH");

                    // AUTOPLAY and its intent are read from the updater's broadcast, and a
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.torvevio.chebakil.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.torvevio.chebakil.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing...
                            }
                        }
                    }

                    // Only a URL that is still pending is counted down. Otherwise DOWNLOADED is
                    // broadcast alone, so a download already counted by the downloader receiver is
                    // not counted twice.
                    if (isPendingDownload(key)) {
                        // We were expecting this...
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, localPath);

                        --activeDownloads;
                        // Reaching zero saves any changes and leaves the foreground, removing the
                        // notification because stopForeground is passed true.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, localPath);
                    }
                }
            }

            // When the updater cancels or fails, this receiver only releases the pending entry and
            // the foreground count. No broadcast is sent.
            if ("com.torvevio.chebakil.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.torvevio.chebakil.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.torvevio.chebakil.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.torvevio.chebakil.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result is acted on when its cache file tag equals
     * currentFilename, or when the current map already holds the URL. DOWNLOADED results whose tag
     * does not match are additionally forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean inCurrentCache;
            // Compared against currentFilename when the broadcast arrives, so switching files
            // after a download began makes its results count as foreign.
            String filename = intent.getStringExtra("com.torvevio.chebakil.extra.AUDIO_CACHE_FILENAME");
            if ((filename != null) && filename.equals(currentFilename)) {
                inCurrentCache = true;
            } else {
                inCurrentCache = false;
            }

            if ("com.torvevio.chebakil.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.torvevio.chebakil.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) &&
                        (inCurrentCache || currentCache.contains(url))) {
                    String localPath = intent.getStringExtra("com.torvevio.chebakil.extra.TO_PATH");
                    currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(url);

                    // Relayed under the service's own DOWNLOADING action, with the URL and target
                    // path.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.torvevio.chebakil.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.torvevio.chebakil.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.torvevio.chebakil.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.torvevio.chebakil.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.torvevio.chebakil.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (inCurrentCache || currentCache.contains(url)) {
                        String localPath = intent.getStringExtra("com.torvevio.chebakil.extra.TO_PATH");
                        currentCache.setDownloaded(url, true);
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.torvevio.chebakil.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.torvevio.chebakil.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing...
                                }
                            }
                        }

                        // Computed before the URL is removed, because afterwards isPendingDownload
                        // would be false. When the tag matches the current file, the download is
                        // counted down even if it is not in the pending set.
                        boolean isPending = inCurrentCache || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, localPath);

                        // With two downloads queued, activeDownloads is 2. The first DOWNLOADED
                        // lowers it to 1, and the second lowers it to 0, which triggers
                        // saveIfChanged and stopForeground.
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if (!inCurrentCache) {
                        String localPath = intent.getStringExtra("com.torvevio.chebakil.extra.TO_PATH");
                        // Forwarded only when a file name, URL and path are all present. The
                        // downloader's extras are copied first, then the file name, KEY and PATH
                        // are set explicitly, overriding any copies.
                        if ((filename != null) && !filename.isEmpty() &&
                                (url != null) && !url.isEmpty() &&
                                (localPath != null) && !localPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.torvevio.chebakil.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.torvevio.chebakil.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.torvevio.chebakil.extra.KEY", url);
                            updaterIntent.putExtra("com.torvevio.chebakil.extra.PATH", localPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.torvevio.chebakil.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.torvevio.chebakil.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) &&
                        (inCurrentCache || currentCache.contains(url))) {
                    // Missing extras default to 0, and setProgress(0, 0, false) removes the
                    // progress bar, so a download of unknown size shows only the file name. Byte
                    // counts are narrowed to int, which keeps them intact only up to
                    // Integer.MAX_VALUE.
                    long progress = intent.getLongExtra("com.torvevio.chebakil.extra.PROGRESS_BYTES", 0);
                    long maxProgress = intent.getLongExtra("com.torvevio.chebakil.extra.TOTAL_BYTES", 0);
                    String localPath = intent.getStringExtra("com.torvevio.chebakil.extra.TO_PATH");
                    String filePart = "";

                    if (localPath != null) {
                        filePart = getBaseName(localPath);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int) maxProgress, (int) progress, false)
                            .build();
                    // Posting under the id used by startForeground updates the foreground
                    // notification in place, rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.torvevio.chebakil.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.torvevio.chebakil.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (inCurrentCache || currentCache.contains(url)) {
                        // The status is set whenever the item is acted on. The count is lowered
                        // only for a matching tag or a pending URL.
                        currentCache.setStatus(url, CacheItem.Status.CANCELLED);

                        if (inCurrentCache || isPendingDownload(url)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.torvevio.chebakil.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.torvevio.chebakil.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (inCurrentCache || currentCache.contains(url)) {
                        currentCache.setStatus(url, CacheItem.Status.ERROR);
                        // A message from the downloader is relayed along with the URL. Otherwise a
                        // generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.torvevio.chebakil.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(url, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (inCurrentCache || isPendingDownload(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load is accepted only for the current file, and
     * switchToCache adopts the registered map. A merge load folds the current entries into the
     * loaded map, which then becomes current under the current file name. The merged file is then
     * deleted and flagged so it is not merged again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.chebakil.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.chebakil.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.torvevio.chebakil.extra.MERGE_AND_DELETE", false)) {
                        boolean doneSomething = false;

                        if (filename != null && filename.length() > 0) {
                            // A merge of the current file itself is ignored.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap cache = getCache(filename);

                                // Nothing happens unless a map for the merged file is in the
                                // registry.
                                if (cache != null) {

                                    if (cache != null) {
                                        cache.deleteListener = fileDeleteListener;
                                        cache.statusListener = statusChangeListener;

                                        // Say the current file is b and the merged file is a.
                                        // After merging into the loaded map and registering it
                                        // under currentFilename, the map registered for b holds
                                        // a's entries plus b's, and the registry entry for a is
                                        // removed below.
                                        if (cache != currentCache && currentCache != null) {
                                            cache.merge(currentCache);
                                        }

                                        currentCache = cache;

                                        registerCache(currentFilename, currentCache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, and the file is deleted from there. The
                                    // callback ignores the outcome of the deletion.
                                    File mergedFile = getFileStreamPath(filename);
                                    String mergedFilename = mergedFile.getAbsolutePath();

                                    // The merged cache file is no longer needed.
                                    if (mergedFile.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(
                                                new FileDeleteTask.DeleteResultCallback() {
                                                    @Override
                                                    public final void onResult(boolean deleted) {
                                                    }
                                                }
                                        );
                                        task.execute(mergedFilename);
                                    }

                                    // Flagged so mergeCacheFile skips this file from now on,
                                    // whether or not the deletion succeeds.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0) {
                                        if (cacheRegistry != null) {
                                            cacheRegistry.remove(filename);
                                        }
                                    }

                                    doneSomething = true;
                                }
                            }
                        }

                        // Stamping a change makes the next saveIfChanged write the combined map.
                        // LOADED is broadcast with the merged file's name.
                        if (doneSomething) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the current file has changed is ignored here.
                        // For the current file, switchToCache with merging adopts the registered
                        // map and keeps entries that were added to the interim map while it
                        // loaded.
                        if (filename.equals(currentFilename)) {
                            switchToCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // The load counts as a change, so the loaded state is saved again at
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.torvevio.chebakil.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.chebakil.extra.FILENAME");
                // Only the load being tracked is reported as cancelled. Results for other names
                // are dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.torvevio.chebakil.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.chebakil.extra.FILENAME");
                // For a merge, a missing file is flagged so it is not requested again, and no
                // error is broadcast. For a plain load, the tracked file gets a generic error.
                if (intent.getBooleanExtra("com.torvevio.chebakil.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.torvevio.chebakil.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.chebakil.extra.FILENAME");
                // Errors in merge loads are dropped without flagging, so the same merge may be
                // requested again.
                if (!intent.getBooleanExtra("com.torvevio.chebakil.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the file in savingFilename. Each outcome clears savingFilename and
     * then starts any queued load, so a load waiting on the save goes ahead whether the save
     * succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.chebakil.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.chebakil.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped on receipt, so hasUnsavedChanges stays false until the next change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.torvevio.chebakil.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.torvevio.chebakil.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime alone, so the changes still count as unsaved.
            if ("com.torvevio.chebakil.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.chebakil.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // A failed save also leaves lastSaveTime alone, so the next saveIfChanged tries again.
            // Listeners get only a generic error.
            if ("com.torvevio.chebakil.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.chebakil.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
