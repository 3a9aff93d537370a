/*
 * The title-only end of the long-press flow, run directly on the main thread when the item is not
 * cached or the cache service is not bound.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * Shows the info dialog with only the item's title and path. Every other info field is cleared to
 * an empty string.
 */
final class AudioplayerShowTrackDialogRunnable implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerShowTrackDialogRunnable(AudioplayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Closes the progress dialog that showTrackInfo opened.
        activity.removeDialog(3);
        AudioplayerActivity.clearTrackInfoRequest(activity);
        // Removed before showDialog(2), so the dialog is rebuilt from the fields set below.
        AudioplayerActivity.removeInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = activity.infoAlbum = activity.infoGenre = activity.infoComment = "";
        activity.infoPath = item.path;
        AudioplayerActivity.updateInfoText(activity);
        activity.infoDialogRequested = true;
        activity.showDialog(2);
    }
}
