/*
 * A static holder for the active playlist. It is volatile so a playlist set on one thread is seen
 * by the others; both setters simply replace it.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * Keeps the playlist the app plays from. The playlist managers hand it over when they load or
 * expand one.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
