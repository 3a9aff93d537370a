/*
 * Its single method gets the artist, album and genre read from the file.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * Receives the track info read off the main thread, on the main thread.
 */
public interface ProgressCallback {
    void onComplete(TrackInfo info);
}
