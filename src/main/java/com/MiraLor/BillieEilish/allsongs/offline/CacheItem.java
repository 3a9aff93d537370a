/*
 * Holds one cached song's state; copy gives callers a separate object, so changing what they got
 * leaves the stored entry as it was.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

/**
 * One cache entry: where the file is, its size, whether it has been downloaded, and its status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public int size;
    public boolean downloaded;
    /**
     * New items, including those from empty(), start READY with an empty path, size 0 and not
     * downloaded.
     */
    public Status status = Status.READY;

    /**
     * A READY item with no file, returned wherever an item is missing.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.size = size;
        item.downloaded = downloaded;
        item.status = status;
        return item;
    }
}
