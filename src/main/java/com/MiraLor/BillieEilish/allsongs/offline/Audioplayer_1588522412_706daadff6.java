/*
 * Subclass of AudioplayerActivity whose overrides all point at one alternate set of classes. The
 * static Audioplayer_1588522412_706daadff6_PlaylistManager holds the current playlist and makes
 * the load intents. DownloadCallback, TrackInfoCallback and the two runnables are built for each
 * item with this activity passed in. fetchMessage hands out errorMessage, and buildInfoText puts
 * infoDescription after the inherited tags.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.content.Intent;

/**
 * The player in its other form: it runs its own playlist manager and its own callbacks, keeps a
 * failed fetch's message as errorMessage, and its track info shows the item's description where
 * AudioplayerActivity shows its path.
 */
public class Audioplayer_1588522412_706daadff6 extends AudioplayerActivity {
    String errorMessage;
    String infoDescription;
    boolean trackInfoShown;

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1588522412_706daadff6_PlaylistManager.class;
    }

    @Override
    String playlistManagerPrefix() {
        // The dot is added here, so keys made from this prefix read as the manager's prefs name,
        // then a dot, then the key.
        return Audioplayer_1588522412_706daadff6_PlaylistManager.getPrefsName() + ".";
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1588522412_706daadff6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588522412_706daadff6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588522412_706daadff6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistFetcher.PlaylistCallback createDownloadCallback(AudioItem item) {
        return new DownloadCallback(this, item);
    }

    @Override
    ProgressCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowTrackDialogRunnable(AudioItem item) {
        return new ShowTrackDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String fetchMessage() {
        return errorMessage;
    }

    @Override
    String buildInfoText() {
        return joinInfo(infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
