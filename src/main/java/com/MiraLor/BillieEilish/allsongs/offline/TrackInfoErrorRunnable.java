/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1588522412_706daadff6 owner;

    TrackInfoErrorRunnable(Audioplayer_1588522412_706daadff6 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The toast is built with the owner as its context, so this must run on the owner's UI
        // thread.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
