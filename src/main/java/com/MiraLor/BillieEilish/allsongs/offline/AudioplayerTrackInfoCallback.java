/*
 * The main-thread end of the tag-reading path that AudioplayerActivity.showTrackInfo starts;
 * runOnUiThread delivers the TrackInfo read from the cached file here.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * When track info arrives, closes dialog 3, fills the activity's info fields from the item and the
 * track info, then shows dialog 2.
 */
final class AudioplayerTrackInfoCallback implements ProgressCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerTrackInfoCallback(AudioplayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onComplete(TrackInfo trackinfo) {
        activity.removeDialog(3);
        AudioplayerActivity.clearTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        // Null track info sets artist, album and genre to empty strings. This way values from an
        // earlier item never remain.
        if (trackinfo != null) {
            // Tag values may themselves be null when a tag is missing; joinInfo skips them.
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = activity.infoAlbum = activity.infoGenre = "";
        }
        // Comment and path are always reset, so the text holds only this item's data.
        activity.infoComment = "";
        activity.infoPath = item.path;
        AudioplayerActivity.updateInfoText(activity);
        activity.infoDialogRequested = true;
        // Must come before showDialog(2); otherwise the dialog built earlier, with its old text,
        // would be shown again.
        AudioplayerActivity.removeInfoDialog(activity);
        activity.showDialog(2);
    }
}
