/*
 * Runs as an IntentService: each start intent passes through onStartCommand on the main thread,
 * then through onHandleIntent on one worker thread, in order. A CANCEL bumps a per-URI count at
 * once and is itself queued; when the worker reaches it, the count drops. A download sends
 * DOWNLOADING, streams the HTTP body into TO_PATH with PROGRESS broadcasts, and ends with
 * DOWNLOADED, CANCELLED or ERROR, deleting the partial file on the last two.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * IntentService that downloads one URI at a time over HTTP into a file and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts. CANCEL is acted on in
 * onStartCommand on the main thread, so it reaches the running download and the queued ones.
 */
public class FileDownloader extends IntentService {
    /**
     * CANCEL requests per URI that onStartCommand has seen and onHandleIntent has not reached
     * yet. While a URI is counted here, its running download stops and its queued downloads
     * end as CANCELLED: those were all queued before the CANCEL. Guarded by itself.
     */
    private final Map<String, Integer> cancels = new HashMap<>();
    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name passed to IntentService names its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The CANCEL intent still goes to super and is queued. When onHandleIntent reaches it, every
     * download queued before it has been handled, so it stops counting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null here; such a start skips the count and still goes to super.
        if(intent != null && "com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI");
            synchronized (cancels) {
                Integer count = cancels.get(fromUri);
                // Example: two CANCELs for one URI that arrive before the worker reaches either
                // leave the count at 2.
                cancels.put(fromUri, count == null ? 1 : count + 1);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True while any CANCEL for the URI is still waiting in the queue; the worker calls this while
     * onStartCommand may change the map on the main thread.
     */
    private boolean isCancelled(String fromUri) {
        synchronized (cancels) {
            return cancels.containsKey(fromUri);
        }
    }

    /**
     * A broadcast with the request's FROM_URI and AUDIO_CACHE_FILENAME.
     */
    private Intent reply(String action, Intent request) {
        // TO_PATH is not copied here; only DOWNLOADING, PROGRESS and DOWNLOADED add it. With
        // CATEGORY_DEFAULT added, a receiver's filter must list that category to match.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI", request.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI"));
        intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI");
        if("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            synchronized (cancels) {
                Integer count = cancels.get(fromUri);
                // Continuing the example: the first queued CANCEL drops the count from 2 to 1, so
                // the URI stays cancelled; the second removes it, and downloads queued after it
                // run normally.
                if(count != null && count > 1) cancels.put(fromUri, count - 1);
                else cancels.remove(fromUri);
            }
            return;
        }

        // This download was queued before a CANCEL that is still waiting, so it ends without a
        // network request and without DOWNLOADING.
        if(isCancelled(fromUri)) {
            broadcastManager.sendBroadcast(reply("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }

        String toPath = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH");
        Intent downloadingIntent = reply("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.DOWNLOADING", intent);
        downloadingIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadingIntent);

        File file = new File(toPath);
        boolean writing = false; // true once the file has been opened, so there is a partial file to delete
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // A file: or ftp: address fails here and ends as ERROR.
            if(!(urlConnection instanceof HttpURLConnection)) throw new IOException("not an HTTP address");
            connection = (HttpURLConnection) urlConnection;
            // 15 s to connect and 30 s for each read; a stalled server makes a read throw, which
            // lands in the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.ACCEPT_HEADER");
            if(accept != null) connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request; a code such as 404 or 500 becomes ERROR, and any
            // code below 400 goes on.
            int responseCode = connection.getResponseCode();
            if(responseCode >= 400) throw new IOException("the server answered HTTP " + responseCode);

            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.UNACCEPTABLE_MIME_TYPES");
            String contentType = connection.getContentType();
            if(unacceptable != null && contentType != null) {
                // The parameters are cut off, so "text/html; charset=utf-8" compares as
                // "text/html", and the match ignores case.
                String mimeType = contentType.split(";")[0].trim();
                for(String type : unacceptable) {
                    if(type.equalsIgnoreCase(mimeType)) throw new IOException("the server sent " + mimeType + " instead of a song");
                }
            }

            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 lets the first block be reported as soon as the clock reads at least
            // 500 ms.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Set only once both streams are open, so a failure to open either leaves nothing
                // to delete.
                writing = true;
                byte[] buffer = new byte[8192];
                int read;
                while((read = in.read(buffer)) != -1) {
                    // Checked before each write, so a block read after a CANCEL is dropped; the
                    // partial file is deleted further down.
                    if(isCancelled(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, read);
                    progressBytes += read;

                    // at most two progress broadcasts a second, so the notification is not flooded
                    long now = SystemClock.elapsedRealtime();
                    // Example: blocks at 1000, 1200 and 1500 ms are reported at 1000 and 1500; the
                    // block at 1200 is only written.
                    if(now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progressIntent = reply("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.PROGRESS", intent);
                        progressIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TOTAL_BYTES", totalBytes);
                        progressIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }
        }
        catch (IOException error) {
            // a failure after a CANCEL, such as a read timeout, ends the download as cancelled
            if(isCancelled(fromUri)) cancelled = true;
            else {
                if(writing) file.delete();
                // An exception with no message gives its simple class name as the reason.
                String reason = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
                Intent errorIntent = reply("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.ERROR", intent);
                errorIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.ERROR_MESSAGE", "Unable to download " + fromUri + ": " + reason);
                broadcastManager.sendBroadcast(errorIntent);
                return;
            }
        }
        finally {
            // Runs on every exit, including the return after an ERROR.
            if(connection != null) connection.disconnect();
        }

        // Reached from the loop's break, or from an IOException that came after a CANCEL.
        if(cancelled) {
            if(writing) file.delete();
            broadcastManager.sendBroadcast(reply("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }

        Intent downloadedIntent = reply("com.MiraLor.BillieEilish.allsongs.offline.FileDownloader.broadcast.DOWNLOADED", intent);
        downloadedIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.TO_PATH", toPath);
        // AUTOPLAY is false when the request lacked it; AUTOPLAY_INTENT is copied only when
        // present.
        downloadedIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY", intent.getBooleanExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY_INTENT");
        if(autoplayIntent != null) downloadedIntent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        broadcastManager.sendBroadcast(downloadedIntent);
    }
}
