/*
 * Used when a track's tags can't be read: it removes the activity's dialog 3, so a later
 * showDialog(3) builds it anew, and then shows the error.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class AudioplayerTrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity activity;

    AudioplayerTrackInfoErrorRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
