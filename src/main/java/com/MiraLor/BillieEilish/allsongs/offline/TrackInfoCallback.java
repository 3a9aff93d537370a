/*
 * Fills the owner's track-info fields from a fetched TrackInfo plus the item's title and
 * description, then swaps dialog 3 for dialog 2.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

final class TrackInfoCallback implements ProgressCallback {
    final Audioplayer_1588522412_706daadff6 owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1588522412_706daadff6 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onComplete(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1588522412_706daadff6.clearTrackInfoRequest(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre as empty strings. The comment field is
        // set to empty in both cases.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        // The text is rebuilt from all six fields before the old info dialog is removed and dialog
        // 2 is shown.
        Audioplayer_1588522412_706daadff6.updateInfoText(this.owner);
        this.owner.trackInfoShown = true;
        Audioplayer_1588522412_706daadff6.removeInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
