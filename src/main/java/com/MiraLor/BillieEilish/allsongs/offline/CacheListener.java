/*
 * Every operation except getDirectory takes the song's source URI as its key; CacheStatusListener
 * hears each status set on an item, together with that item's key.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * The cache operations AudioCacheService offers to its clients.
 */
public interface CacheListener {
    /**
     * Told about every status set on an item of the map it is attached to.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getFileNameFor(String uri);

    String getDirectory();
}
