/*
 * Feeds a playlist fetch result into the owner's downloadSongs for the item, and keeps the
 * progress message as the owner's error message for codes -3 and -1.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

final class DownloadCallback implements PlaylistFetcher.PlaylistCallback {
    final Audioplayer_1588522412_706daadff6 owner;
    final AudioItem item;

    DownloadCallback(Audioplayer_1588522412_706daadff6 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audioplayer_1588522412_706daadff6.downloadSongs(this.owner, this.item, result);
    }

    @Override
    public final void onProgress(String progressMessage, int errorCode) {
        // Codes -3 and -1 overwrite the owner's errorMessage. Every other code is ignored, and the
        // fall-through into default does nothing.
        switch(errorCode) {
            case -3:
            case -1:
                this.owner.errorMessage = progressMessage;
            default:
        }
    }
}
