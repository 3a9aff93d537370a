/*
 * Keeps one in-memory AudioCacheMap as the current cache, starts separate services to download
 * files and to load and save maps, and updates item status from their local broadcasts before
 * passing events on to the rest of the app. Calls such as startDownload, deleteItem and
 * setCurrentFilename change the current map and send intents; four inner receivers, registered in
 * onCreate and unregistered in onDestroy, take the results and clear the matching bookkeeping
 * fields. Maps are shared by filename through the static putCacheMap and getCacheMap, and a saver
 * is handed only a filename, so its map is put there first. Downloads in flight sit in
 * pendingDownloads and are counted by foregroundCount, which holds the service in the foreground
 * until it falls to zero, when any unsaved change is saved.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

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

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static registry of cache maps keyed by filename, shared by every instance of this service.
     * It stays null until the first putCacheMap, and getCacheMap copes with that by returning
     * null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate and used for every broadcast and receiver registration here, so all traffic
     * stays inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to every map this service builds or switches to. It turns a map's delete result
     * into a DELETED broadcast, or an ERROR broadcast that carries the path in its message.
     */
    private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public void onDeleteResult(String source, String path, boolean deleted) {
            if(deleted) broadcastDeleted(source, path);
            else broadcastErrorMessage(source, getString(R.string.unable_to_delete_file, path));
        }
    };
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The current map. It is built when the instance is constructed, before onCreate attaches the
     * status listener, and set to null in onDestroy, which is why the item methods below check for
     * null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), cacheEventListener);
    /**
     * An empty name means no named map has been chosen yet, and setCurrentFilename then merges the
     * unnamed map into the first named one.
     */
    private String currentFilename = ""; // the name of the map to use
    /**
     * Blocks a second saver for the same file. It is cleared to an empty string once the saver
     * receiver sees a matching SAVED, CANCELLED or ERROR.
     */
    private String savingFilename; // the map being saved
    /**
     * Stamped by the status listener and after loads, and compared with lastSaveTime by
     * hasPendingChanges.
     */
    private long lastChangeTime; // last time that a change was made to any cache item
    /**
     * Stamped only when a SAVED result for savingFilename arrives, not when a save starts.
     */
    private long lastSaveTime; // last time that the cache map was saved
    /**
     * Blocks a second loader for the same file until the loader receiver clears it.
     */
    private String loadingFilename; // the map being loaded
    /**
     * Read after each save result; loadCache clears it when it starts loading that same name.
     */
    private String pendingLoadFilename = ""; // a cache map to load after the last one finishes saving
    /**
     * Keys of downloads this service counts toward foregroundCount. It is null when empty and is
     * reset to null each time its last key is removed, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One step per startDownload that reaches the notification. It is lowered when a current or
     * pending download finishes, is cancelled or fails, and is clamped at zero; at zero the
     * service saves changes and leaves the foreground.
     */
    private int foregroundCount;

    /**
     * Attached to the current map as its status listener. Each change stamps lastChangeTime, which
     * makes hasPendingChanges true, broadcasts STATUS_CHANGE with the status name and key, and is
     * forwarded to listener when one is set.
     */
    private CacheListener.CacheStatusListener statusListener = new CacheListener.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.STATUS", status.name());
            intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if(listener != null) listener.onStatusChanged(key, status);
        }
    };
    /**
     * Optional second target for status changes; a null value is skipped.
     */
    private CacheListener.CacheStatusListener listener;

    /**
     * Capacity argument given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /* Notifications */

    private NotificationCompat.Builder getNotificationBuilder() {
        // Builds the builder once and reuses it, so the progress updates from the downloader
        // receiver keep changing the same ongoing notification. Its channel id matches the channel
        // that onCreate creates on Android O and later.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call raises the count, and every call posts the same notification id, so only one
     * notification is shown however many downloads run. Each raise has to be matched by a
     * decrement in a receiver, or the service stays in the foreground.
     */
    private void showForegroundNotification(Notification notifyObj) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notifyObj);
    }

    /**
     * The set ignores duplicates, so a key added here and again on a DOWNLOADING broadcast is
     * stored only once.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /* Broadcasts */

    private void broadcastAlreadyInCache(String key, String path) {
        // Sent when a download is asked for but the file is already on disk, so listeners get the
        // key and the existing path without a new download.
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI", key);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        // Sent once a loaded map has been applied as the current map or merged into it.
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        // Carries the key and the path of the removed file.
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI", key);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        // Sent for finished downloads of the current map and for results of the updater service.
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI", key);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        // Used for cancelled save and load operations and identifies them by map filename, not by
        // item key.
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        // The FILE extra is empty, so a listener cannot tie this error to an item.
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String source, String message) {
        // Carries a readable message together with the key or file it concerns.
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILE", source);
        broadcastManager.sendBroadcast(intent);
    }

    /* Static cache map functions */

    public static void putCacheMap(String key, AudioCacheMap cache) {
        // A null or empty key is ignored, and a null cache removes the entry, so putCacheMap("a",
        // null) drops map "a" from the registry.
        if(key == null || key.length() <= 0) return;
        if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps == null) return;
        if(cache != null) cacheMaps.put(key, cache);
        else cacheMaps.remove(key);
    }

    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for an empty key or before any map has been registered.
        if(key == null || key.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(key);
    }

    private static void markNotFound(Context context, String filename) {
        // Writes a true "notfound_<filename>" flag to the private "AudioCacheService" preferences.
        // loadIfNotFound reads the same key and skips its merge load once the flag is set. Being
        // static, it is called from the receiver with the service as context.
        if(filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /* Saving and loading */

    void loadCache(String filename) {
        // Returns at once when the same file is already being loaded; loadingFilename stays set
        // until the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
        if(filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // Clears the pending load when it is the one now started, so a save result does not start
        // it a second time.
        if(filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
    }

    /**
     * The filename may differ from currentFilename, as with a SAVE_CACHE request that names a
     * file, and the current map is saved under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // A request for a file that is already being saved is dropped, not queued. The map goes
        // into the static registry before the saver starts, because the intent carries only the
        // filename. startForegroundService lets the saver start while the app is in the background
        // on Android O and later.
        if(filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /* Item manipulation */

    public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        // These setters forward to the current map and do nothing once onDestroy has set it to
        // null.
        if(cacheMap != null) cacheMap.setSizeAndStatus(key, size, status);
    }

    public void setItemFlag(String key, boolean downloaded) {
        if(cacheMap != null) cacheMap.setFlag(key, downloaded);
    }

    public void setItemSize(String key, int size) {
        if(cacheMap != null) cacheMap.setSize(key, size);
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if(cacheMap != null) cacheMap.setStatus(key, status);
    }

    /* Exposed API */

    boolean isPending(String uri) {
        // False for a null uri or when nothing is pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Interface entry point: downloads without overwrite or autoplay.
     */
    @Override
    public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Order matters: a pending key returns true without a second download. Without overwrite, an
     * item marked downloaded whose file still exists is set READY and announced with
     * ALREADY_IN_CACHE; if the file has gone, the method falls through and downloads again.
     * Without a connection it returns false before any foreground or status change.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPending(fromUri)) return true;

        if(cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

        if(!overwrite && cacheMap.isDownloaded(fromUri)) {
            String filePath = cacheMap.getFilePath(fromUri);
            if(new File(filePath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }

        if(!ConnectionChecker.isConnected()) return false;

        // The foreground notification and count go up before the downloader starts; the matching
        // decrement comes from the DOWNLOADED, CANCELLED or ERROR handling below.
        Notification notifyObject = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notifyObject);

        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // Makes sure the cache directory exists before the target path is used; the mkdirs result
        // is not checked, since it is also false when the directory already exists.
        new File(cacheMap.getDirectory()).mkdirs();
        // The item's path is set to the temporary path before the download, and TO_PATH is read
        // back from the map so the intent and the map agree.
        String filePath = cacheMap.getTempFilePath(fromUri);
        cacheMap.setFilePath(fromUri, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY", autoplay);
        // The name of the current map goes with the request, and the downloader receiver compares
        // it with currentFilename to decide whether a result belongs to the map it holds now.
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null) intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.OVERWRITE", false); // we've already handled the overwrite case
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);
        // From here on isPending is true, so repeated requests for the same uri return true at
        // once.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING; other states are left alone.
     * The status and the foreground count change later, when the downloader's CANCELLED broadcast
     * reaches the receiver below.
     */
    @Override public void cancelDownload(String fromUri) {
        if(cacheMap == null) return;
        if(fromUri == null || fromUri.length() <= 0) return;
        CacheItem.Status status = cacheMap.getStatus(fromUri);
        if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false when offline, when the key is empty or when the item is not marked downloaded.
     * True means the deletion was started or the flag was cleared, not that the file is gone, and
     * an empty stored path returns true with nothing changed. An existing file is deleted through
     * FileDeleter, whose callback resets the flag and status to READY and broadcasts DELETED, or
     * broadcasts an error.
     */
    @Override public boolean deleteItem(String fromUri) {
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0 || !ConnectionChecker.isConnected()) return false;
        if(!cacheMap.isDownloaded(fromUri)) return false;

        String filePath = cacheMap.getFilePath(fromUri);
        if(filePath != null && filePath.length() > 0) {
            File audioFile = new File(filePath);
            if (audioFile.exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, filePath);
                        }
                        else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
            }
            else {
                // The file is already missing, so only the entry is reset, and no DELETED
                // broadcast is sent.
                cacheMap.setFlag(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
        }

        return true;
    }

    @Override public CacheItem getItem(String fromUri) {
        // Falls back to CacheItem.empty() once the map has been released in onDestroy.
        if(cacheMap != null) return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override public boolean hasItem(String fromUri) {
        // The getters in this block return false or an empty string when there is no current map.
        if(cacheMap != null) return cacheMap.hasItem(fromUri);
        return false;
    }

    @Override public boolean isDownloaded(String fromUri) {
        if(cacheMap != null) return cacheMap.isDownloaded(fromUri);
        return false;
    }

    @Override public String getFileNameFor(String uri) {
        if(cacheMap != null) return cacheMap.getFileNameFor(uri);
        return "";
    }

    public String getFilePath(String key) {
        if(cacheMap != null) return cacheMap.getFilePath(key);
        return "";
    }

    @Override
    public String getDirectory() {
        if(cacheMap != null) return cacheMap.getDirectory();
        return "";
    }

    /**
     * Starts a loader that merges the named file into the current map and then deletes it, unless
     * the file is flagged not found or is the current map. The loader receiver's MERGE_AND_DELETE
     * branch finishes the work and sets the flag, so a second call does not load the same file
     * again. The filename must not be null.
     */
    public void loadIfNotFound(String filename) {
        if(filename.length() > 0) {
            boolean check = false;
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null) check = prefs.getBoolean("notfound_" + filename, false);
            }

            if(!check && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME", filename);
                intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching from "a" to "b" registers the map under "a", starts saving it as "a", then
     * switches to "b" without merging. With no current name yet, it switches with merge on, so
     * items gathered by the unnamed map are merged into the chosen one. The same name returns at
     * once, and with no map it switches without merging. The filename must not be null.
     */
    public void setCurrentFilename(String filename) {
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFilename)) return;
                if(currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
                else {
                    switchCache(filename, true); // merge current cache map as well
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * When nothing is registered under the name, a fresh empty map becomes current and a load is
     * started; the LOADED result later calls back here with merge on. When a map is registered,
     * the listeners are moved onto it so its status changes reach this service, and merging is
     * skipped if it is the current map, so a map never merges into itself.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap changeCache = getCacheMap(filename);
        if (changeCache == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), cacheEventListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            changeCache.eventListener = cacheEventListener;
            changeCache.statusListener = statusListener;
            // merges the current cache map into the one being switched to
            if(merge && cacheMap != null && changeCache != cacheMap) changeCache.mergeFrom(cacheMap);
            cacheMap = changeCache;
        }

        // Set after the map is chosen in both branches, and the downloader receiver uses it to
        // match results to this map.
        currentFilename = filename;
    }

    /**
     * Saves under the current name only if something changed after the last confirmed save. With
     * lastChangeTime 5000 and lastSaveTime 4000 it saves; with both at their initial 0 it does
     * not.
     */
    private void saveIfChanged() {
        if(hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /* Service */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is set first because everything after it uses it. On Android O and
     * later the low-importance "audio_cache" channel has to exist before the download notification
     * can be posted; it is hidden on the lock screen and shows no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map with a new one before the status listener is
        // attached.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(defaultCapacity(), cacheEventListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance would not register twice.
        if (downloaderReceiver == null) {
            // Downloader results: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR, all in
            // the default category the sender also adds.
            IntentFilter filter = new IntentFilter("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // Saver results; registering it also resets savingFilename, so no old save blocks a
            // new one.
            IntentFilter filter = new IntentFilter("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Loader results; registering it also resets loadingFilename.
            IntentFilter filter = new IntentFilter("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Results of the updater, which records downloads for maps that are not current.
            IntentFilter filter = new IntentFilter("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so no result arrives while state is torn down.
     * saveIfChanged then registers the current map and starts its saver, so the saver can still
     * reach the map after this service lets go of it. The listeners are detached last, so a map
     * that lives on in the static registry no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action, and START_NOT_STICKY keeps Android from restarting the
     * service on its own after it is killed. START and SET_ITEM only make sure the service is
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");
            // A SAVE_CACHE request without a filename saves under the current name, and with
            // ONLY_IF_CHANGED set it saves only when hasPendingChanges is true.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.ONLY_IF_CHANGED", false);

            if(!onlyIfChanged || hasPendingChanges()) saveCache(filename);
        }
        else if (action.equals("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");
            // A LOAD_CACHE request without a filename falls back to the current name, and
            // loadCache then ignores an empty or already-loading name.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            loadCache(filename);
        }
        else if(action.equals("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras go straight to startDownload, so a missing FROM_URI makes it
            // return false and nothing else happens.
            String fromUri = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Turns downloader results into cache updates. A result counts as current when its
     * AUDIO_CACHE_FILENAME equals currentFilename; results for other maps still update the current
     * map when it holds the same key. Each action has its own if block, and a block returns early
     * when FROM_URI is missing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            // Sets DOWNLOADING, adds the key to the pending set in case the download was not
            // started here, and passes the event on under the AudioCache broadcast action.
            if ("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if(!isCurrent && !cacheMap.hasItem(fromUri)) return;

                String filePath = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPendingDownload(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }

            // Marks the item downloaded and sends the autoplay PendingIntent when one was asked
            // for; a cancelled PendingIntent is ignored.
            if ("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                if(isCurrent || cacheMap.hasItem(fromUri)) {
                    String filePath = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH");
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    if(intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException error) {
                                // ignored
                            }
                        }
                    }

                    // Computed before the key leaves the pending set, because isPending would be
                    // false afterwards. The count goes down only for downloads it was raised for,
                    // and at zero unsaved changes are saved before stopForeground(true) removes
                    // the notification.
                    boolean isForeground = isCurrent || isPending(fromUri);
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, filePath);
                    if(isForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // the download belongs to another cache map, let the updater record it there
                if(!isCurrent) {
                    // A key that also exists in the current map was updated above and is recorded
                    // here too. Nothing is sent when the map name, key or path is missing.
                    String key = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI");
                    String path = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH");

                    if (filename == null || filename.isEmpty() || (key == null || key.isEmpty()) || (path == null || path.isEmpty()))
                        return;

                    Intent secondaryIntent = new Intent("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // Copies all the downloader extras, AUTOPLAY and AUTOPLAY_INTENT among them,
                    // then sets the map name and the KEY and PATH extras explicitly before
                    // starting the updater as a foreground service.
                    if (intent != null) secondaryIntent.putExtras(intent.getExtras());
                    secondaryIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUDIO_CACHE_FILENAME", filename);
                    secondaryIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.KEY", key);
                    secondaryIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, secondaryIntent);
                }
            }

            // Progress changes only the notification, never the item status.
            if ("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if(!isCurrent && !cacheMap.hasItem(fromUri)) return;

                long progressBytes = intent.getLongExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH");

                // The text is the last path segment: "/x/y/song.mp3" gives "song.mp3". A backslash
                // is tried only when there is no slash, and a path with neither is shown whole.
                String fileName = "";
                if(toPath != null) {
                    int sepIndex = toPath.lastIndexOf('/');
                    if(sepIndex < 0) sepIndex = toPath.lastIndexOf('\\');
                    if(sepIndex >= 0) fileName = toPath.substring(sepIndex + 1);
                    else fileName = toPath;
                }

                Notification notifyObject = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Reposting under the foreground notification id replaces its text and progress
                // bar without a new notification.
                notificationManager.notify(R.id.audio_download_notification, notifyObject);
            }

            // Sets CANCELLED for any accepted result; the pending set and the count change only
            // when the download is current or pending, the same rule DOWNLOADED uses.
            if ("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if(!isCurrent && !cacheMap.hasItem(fromUri)) return;

                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if(isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // A non-empty message is broadcast under the FILE extra, and an empty one falls back
            // to broadcastError with an empty FILE. The bookkeeping that follows matches the
            // CANCELLED case.
            if ("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if(!isCurrent && !cacheMap.hasItem(fromUri)) return;

                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else broadcastError();

                if(isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that belong to other maps. It never touches the
     * current map; it only sends autoplay, DOWNLOADED broadcasts and pending or foreground
     * bookkeeping for keys this service counted.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // An empty KEY ends handling. DOWNLOADED is broadcast whether or not the key is
                // pending, but the count goes down only for pending keys.
                String key = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.KEY");
                if (key == null || key.length() <= 0) return;

                String path = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.PATH");

                if(intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException error) {
                            // ignored
                        }
                    }
                }

                if(isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(key, path);
                }
            }

            if ("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases a pending key's share of the foreground count;
                // nothing is broadcast.
                String key = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if(isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Failed updates, like cancelled ones, release only a pending key's foreground
                // count, with no broadcast.
                String key = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if(isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results are ignored unless their filename equals savingFilename, so a result for a file this
     * service is not saving changes nothing. Each of SAVED, CANCELLED and ERROR clears
     * savingFilename and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) return;
                // Only a confirmed save moves lastSaveTime. After CANCELLED or ERROR,
                // hasPendingChanges stays true, and the next saveIfChanged tries again.
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                savingFilename = "";

                if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    // loadCache may already have cleared the pending name itself; clearing it here
                    // as well covers the case where loadCache returned early.
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }

            if ("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) return;
                // Announces the cancelled save under its filename.
                broadcastCancelled(filename);
                savingFilename = "";

                if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }

            if ("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) return;
                // Saver errors carry no message, so the generic ERROR broadcast is used.
                broadcastError();
                savingFilename = "";

                if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Applies loader results. MERGE_AND_DELETE results come from loadIfNotFound; the others come
     * from loadCache and count only for the current or loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");
                if(filename == null || filename.length() <= 0) return;

                if(intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.MERGE_AND_DELETE", false)) {
                    // The loaded map takes in the current map's items and becomes current, but
                    // stays registered under currentFilename, not under the file it came from.
                    if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) return;
                    AudioCacheMap loadCache = getCacheMap(filename);
                    if(loadCache == null) return;
                    loadCache.eventListener = cacheEventListener;
                    loadCache.statusListener = statusListener;
                    if(loadCache != cacheMap && cacheMap != null) loadCache.mergeFrom(cacheMap);
                    cacheMap = loadCache;
                    putCacheMap(currentFilename, cacheMap);

                    // getFileStreamPath gives the file of that name in the app's private files
                    // directory. It is deleted, the result ignored, and the name is flagged not
                    // found and removed from the registry, so it is not merged again.
                    File cacheFile = new File(getFileStreamPath(filename).getAbsolutePath());
                    if (cacheFile.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean deleted) {
                                // result is not needed
                            }
                        }).execute(cacheFile.getAbsolutePath());
                    }
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);

                    // The stamp makes hasPendingChanges true, so the merged map is saved under the
                    // current name at the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
                else {
                    // A load for the current name switches with merge on, so changes made to the
                    // placeholder map during the load are merged into the loaded one and saved
                    // later because of the new lastChangeTime. A load for a name that is no longer
                    // current is not applied; it only clears loadingFilename.
                    if (filename.equals(currentFilename))
                    {
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) loadingFilename = "";
                }
            }

            if ("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");

                // Only a cancel for the file being loaded is reported, and it clears
                // loadingFilename.
                if (filename == null || !filename.equals(loadingFilename)) return;
                broadcastCancelled(filename);
                loadingFilename = "";
            }

            if ("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");
                // In a merge load a missing file is flagged so loadIfNotFound stops asking for it;
                // in a normal load it is reported as an error for the file being loaded.
                if(intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.MERGE_AND_DELETE", false)) markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename == null || !filename.equals(loadingFilename)) return;
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");
                // Merge-load errors are dropped without setting the flag, so a later
                // loadIfNotFound tries that file again.
                if(intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.MERGE_AND_DELETE", false)) return;
                if (filename == null || !filename.equals(loadingFilename)) return;
                broadcastError();
                loadingFilename = "";
            }
        }
    }
}
