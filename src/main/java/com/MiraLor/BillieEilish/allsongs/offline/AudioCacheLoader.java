/*
 * Loads one saved cache map in the background. onHandleIntent takes FILENAME, and read opens the
 * private file of that name and parses it with AudioCacheMap.readFrom. A map that is found is
 * registered with AudioCacheService, and then a local broadcast reports the outcome.
 * AudioCacheUpdater also calls read directly, so read must stay static and use no service state.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads a saved AudioCacheMap from the app's private files, registers it with
 * AudioCacheService under its filename and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map saved under filename, or null when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // A missing file is not an error: null lets the caller choose FILE_NOT_FOUND or, in the
        // updater, fall back to a fresh map.
        if(!file.exists()) return null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return AudioCacheMap.readFrom(in, AudioCacheService.defaultCapacity());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = read(this, filename);
            if(map == null) action = "com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            else {
                // Registered before the LOADED broadcast is sent, so a receiver can look the map
                // up under FILENAME at once.
                AudioCacheService.putCacheMap(filename, map);
                action = "com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.LOADED";
            }
        }
        catch (IOException error) {
            // A corrupt file or an unknown status name both end here, and no map is registered.
            action = "com.MiraLor.BillieEilish.allsongs.offline.AudioCacheLoader.broadcast.ERROR";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back from the request, defaulting to false; nothing here
        // acts on it.
        reply.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
