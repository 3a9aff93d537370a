/*
 * fetch decides by the item's type. Anything but m3u or pls returns its own path at once, on the
 * caller's thread. A playlist is read on a new thread, and deliver posts its outcome to the main
 * thread as one message and one result in a single task. read downloads the playlist text and
 * turns each entry into an absolute URL.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the songs a track stands for. A track of type m3u or pls is a playlist: it is read from
 * its URL off the main thread and its entries are the result. Any other track is its own result.
 * Failures are told through onProgress, before onResult brings an empty result: code -1 when the
 * playlist can't be read, -3 when it names no song.
 */
public class PlaylistFetcher {
    public interface PlaylistCallback {
        void onResult(PlaylistResult result);

        void onProgress(String message, int code);
    }

    private final Context context;
    private final PlaylistCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PlaylistFetcher(Context context, PlaylistCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void fetch(AudioItem item) {
        // The type check ignores case, and a null type counts as neither, so such an item is its
        // own result.
        boolean pls = "pls".equalsIgnoreCase(item.type);
        if (!pls && !"m3u".equalsIgnoreCase(item.type)) {
            callback.onResult(new PlaylistResult(Collections.singletonList(item.path)));
            return;
        }
        new Thread(() -> {
            try {
                List<String> entries = read(item.path, pls);
                // An empty playlist still yields a result: onProgress gets -3 and onResult an
                // empty list.
                if (entries.isEmpty()) deliver(entries, context.getString(R.string.playlist_has_no_entries, item.title), -3);
                else deliver(entries, null, 0);
            } catch (IOException e) {
                deliver(new ArrayList<>(), context.getString(R.string.unable_to_read_playlist, item.title), -1);
            }
        }).start();
    }

    private void deliver(List<String> entries, String message, int code) {
        handler.post(() -> {
            // Both calls run in one posted task, so onProgress comes right before its own
            // onResult.
            if (message != null) callback.onProgress(message, code);
            callback.onResult(new PlaylistResult(entries));
        });
    }

    /**
     * M3U names a song on each line that is not a # comment; PLS in each FileN= line. Relative
     * entries are resolved against the playlist's URL.
     */
    private static List<String> read(String address, boolean pls) throws IOException {
        URL url = new URL(address);
        List<String> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (pls) {
                    if (!line.matches("(?i)file\\d+=.*")) continue;
                    line = line.substring(line.indexOf('=') + 1).trim();
                }
                if (line.length() > 0 && !line.startsWith("#")) entries.add(new URL(url, line).toString());
            }
        }
        return entries;
    }
}
