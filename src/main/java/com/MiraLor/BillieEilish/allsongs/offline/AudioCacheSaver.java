/*
 * Persists a registered cache map in the background. onHandleIntent looks the map up in
 * AudioCacheService, and save writes it through writeTo into a .tmp file, then renames that file
 * over the real one. A local broadcast then names the file and the outcome. The service stays in
 * the foreground from onCreate to onDestroy, and AudioCacheUpdater shares save and the
 * notification built here.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground IntentService that writes the AudioCacheMap registered with AudioCacheService under
 * FILENAME to the private file of that name, then replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's 3, so each service posts its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while in the foreground, on the channel
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes map to a temporary file and renames it over filename, so readers never see half a
     * map. Synchronized because the saver and the updater may write the same file.
     */
    static synchronized boolean save(Context context, String filename, AudioCacheMap map) {
        // The lock is the AudioCacheSaver class, so saves run one at a time for every filename,
        // not only for the same file.
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
            map.writeTo(out);
        }
        catch (IOException error) {
            // A failed write leaves the previously saved file untouched; only the partial temp
            // file is removed.
            temp.delete();
            return false;
        }
        // A rename that returns false is reported as a failed save.
        return temp.renameTo(context.getFileStreamPath(filename));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // When no map is registered under the filename, the reply is ERROR and the file is not
        // touched, since && skips save.
        Intent reply = new Intent(map != null && save(this, filename, map)
                ? "com.MiraLor.BillieEilish.allsongs.offline.AudioCacheSaver.broadcast.SAVED"
                : "com.MiraLor.BillieEilish.allsongs.offline.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification posted in onCreate.
        stopForeground(true);
        super.onDestroy();
    }
}
