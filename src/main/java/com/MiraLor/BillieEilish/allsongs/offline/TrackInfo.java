/*
 * Immutable: the three tags are final and set once in the constructor.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * Tags read from a cached song's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
