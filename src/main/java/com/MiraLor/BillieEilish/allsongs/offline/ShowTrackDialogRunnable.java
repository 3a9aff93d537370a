/*
 * Runs on the owner to replace the loading dialog with the track-info dialog, using only fields
 * the item already holds.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * Shows dialog 2 with only the item's title and description. Unlike TrackInfoCallback, this calls
 * removeInfoDialog before the fields are filled.
 */
final class ShowTrackDialogRunnable implements Runnable {
    final Audioplayer_1588522412_706daadff6 owner;
    final AudioItem item;

    ShowTrackDialogRunnable(Audioplayer_1588522412_706daadff6 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 and any pending track-info request are cleared first, so a late
        // TrackInfoCallback finds nothing left to replace.
        this.owner.removeDialog(3);
        Audioplayer_1588522412_706daadff6.clearTrackInfoRequest(this.owner);
        Audioplayer_1588522412_706daadff6.removeInfoDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        // The other fields are set to empty strings so that values from a previously shown track
        // do not remain.
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        // updateInfoText runs only after all six fields are set, and trackInfoShown is set before
        // dialog 2 is shown.
        Audioplayer_1588522412_706daadff6.updateInfoText(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
