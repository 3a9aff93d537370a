/*
 * An immutable description of one playlist track. The activity shows its title, uses path as the
 * cache key and hands the whole item to its callbacks.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * One track of a playlist. path is the song's URL; type comes from the track_types array, and
 * "m3u" or "pls" marks a playlist of songs.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
