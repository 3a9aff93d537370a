/*
 * Links one fetch to the activity that started it. Results go to
 * AudioplayerActivity.downloadSongs, and messages with the two accepted codes are kept in
 * statusMessage for the toast that downloadSongs shows when no songs were found.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * Forwards playlist results for one activity and audio item back to the activity.
 */
final class AudioplayerDownloadCallback implements PlaylistFetcher.PlaylistCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerDownloadCallback(AudioplayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult playlistresult) {
        AudioplayerActivity.downloadSongs(activity, item, playlistresult);
    }

    @Override
    public final void onProgress(String message, int code) {
        // Only codes -3 and -1 update the activity's status message; other codes are ignored.
        if (code == -3 || code == -1)
        {
            activity.statusMessage = message;
        }
    }

}
