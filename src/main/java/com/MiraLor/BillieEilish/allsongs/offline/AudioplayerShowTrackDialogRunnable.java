package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * Shows the info dialog with only the item's title and path. Every other info field is cleared to
 * an empty string.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        AudioplayerActivity.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = activity.infoAlbum = activity.infoGenre = activity.infoComment = "";
        activity.infoPath = item.path;
        AudioplayerActivity.access$5100(activity);
        activity.infoDialogRequested = true;
        activity.showDialog(2);
    }
}
