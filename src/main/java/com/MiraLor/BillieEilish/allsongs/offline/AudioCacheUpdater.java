/*
 * Records one completed download into a named cache map and saves it, so a download can be stored
 * for a map that is not loaded. onHandleIntent uses the registered map, else the saved file read
 * through AudioCacheLoader.read, else a fresh map. It sets the path, the downloaded flag and
 * DOWNLOADED, then saves with AudioCacheSaver.save under that class's lock. The local broadcast
 * always carries KEY, and carries the path and autoplay extras only on success.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService that records a finished download in a cache map other than the
 * current one and saves that map, then replies SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    /**
     * Uses the map registered under AUDIO_CACHE_FILENAME, else the one saved in that file, else a
     * new one, and marks KEY as downloaded at PATH in it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if(!"com.MiraLor.BillieEilish.allsongs.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.KEY");
        String path = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.PATH");
        boolean saved;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A corrupt or unreadable file throws IOException and the reply is ERROR, so this path
            // never replaces such a file with a new map.
            if(map == null) map = AudioCacheLoader.read(this, filename);
            if(map == null) map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            // When the map is the registered one, these changes also show in memory, and setStatus
            // notifies its status listener if it has one.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            saved = AudioCacheSaver.save(this, filename, map);
        }
        catch (IOException error) {
            saved = false;
        }

        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.KEY", key);
        if(saved) {
            reply.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.PATH", path);
            // AUTOPLAY defaults to false; AUTOPLAY_INTENT is copied only when present, so
            // receivers can test for it.
            reply.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY", intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY", false));
            Parcelable autoplayIntent = intent.getParcelableExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY_INTENT");
            if(autoplayIntent != null) reply.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        else reply.setAction("com.MiraLor.BillieEilish.allsongs.offline.AudioCacheUpdater.broadcast.ERROR");
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
