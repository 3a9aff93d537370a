/*
 * Holds per-URI download state for the audio cache in an access-ordered LinkedHashMap capped at a
 * capacity, and evicting an item deletes its file. Setters create missing items through item() and
 * report status changes to the status listener. Getters return copies or defaults, so a CacheItem
 * is never handed out live. writeTo and readFrom define the binary form that AudioCacheSaver and
 * AudioCacheLoader keep in private files, and getFileNameFor and getTempFilePath derive where a
 * URI's download lives.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items keyed by URI, least recently used first. Past its capacity the least recently
 * used item is dropped and its file deleted. Every method is synchronized, because the services'
 * worker threads and the main thread share maps.
 */
public class AudioCacheMap {
    /**
     * Reports files deleted because their item was dropped past the capacity.
     */
    public interface CacheEventListener {
        void onDeleteResult(String source, String path, boolean deleted);
    }

    /**
     * A placeholder with no room for items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile because they may be set on one thread and read on whichever
     * thread runs a setter or an eviction. Each use copies the field to a local first, so a change
     * to null between the check and the call cannot break it.
     */
    public volatile CacheEventListener eventListener;
    public volatile CacheListener.CacheStatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheEventListener eventListener) {
        this.capacity = capacity;
        this.eventListener = eventListener;
        // The third argument true orders entries by access: get and put move an entry to the end.
        // The first entry is therefore the least recently used, and it is the one
        // removeEldestEntry receives. containsKey does not count as an access.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put that adds a new key. With capacity 2, adding a third key
                // makes size 3, so the eldest entry goes. Its file is deleted only when the path
                // is non-empty and exists, and the listener learns whether the delete worked.
                if(size() <= AudioCacheMap.this.capacity) return false;
                String path = eldest.getValue().filePath;
                File file = new File(path);
                if(path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    CacheEventListener listener = AudioCacheMap.this.eventListener;
                    if(listener != null) listener.onDeleteResult(eldest.getKey(), path, deleted);
                }
                // The entry is evicted even when there was no file or the delete failed.
                return true;
            }
        };
    }

    /**
     * Returns the item under key, creating a READY one when it is missing.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Adding the item can evict another entry through removeEldestEntry and delete that item's
        // file.
        if(item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void statusSet(String key, CacheItem.Status status) {
        CacheListener.CacheStatusListener listener = statusListener;
        if(listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        CacheItem item = item(key);
        item.size = size;
        item.status = status;
        // statusSet runs inside this synchronized method, so the listener is called while this
        // map's lock is held.
        statusSet(key, status);
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        statusSet(key, status);
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        // items.get counts as an access, so even this check moves the item to the most recently
        // used end.
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the item, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * READY when there is no item.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    /**
     * An empty string when there is no item.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * The SHA-1 of the whole URI in hex, plus the extension of the URI's last path segment, for
     * example "http://host/a/song.mp3?x=1" gives "<40 hex digits>.mp3".
     */
    public String getFileNameFor(String uri) {
        byte[] digest;
        try {
            // Hashes the UTF-8 bytes of the full URI, query and fragment included, so URIs that
            // differ only in their query get different names.
            digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(Charset.forName("UTF-8")));
        }
        catch (NoSuchAlgorithmException error) {
            // Every Java platform must support SHA-1, so a failure here is treated as impossible
            // rather than reported.
            throw new IllegalStateException(error);
        }
        StringBuilder name = new StringBuilder();
        // Two lowercase hex digits per byte; masking keeps negative bytes in range, so the byte -1
        // gives 15 and 15, written "ff".
        for(byte b : digest) name.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));

        String path = uri;
        int index = path.indexOf('#');
        if(index >= 0) path = path.substring(0, index);
        index = path.indexOf('?');
        if(index >= 0) path = path.substring(0, index);
        index = path.indexOf("://");
        if(index >= 0) {
            // drops the scheme and host, so a URI without a path has no extension
            int pathStart = path.indexOf('/', index + 3);
            path = pathStart >= 0 ? path.substring(pathStart) : "";
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        index = segment.lastIndexOf('.');
        if(index >= 0) name.append(segment.substring(index));
        return name.toString();
    }

    /**
     * The app-specific external folder the songs are cached in.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.MiraLor.BillieEilish.allsongs.offline/cache/audio";
    }

    /**
     * Where a new download of uri is written. The file is never renamed, so this is also its
     * final path.
     */
    public String getTempFilePath(String uri) {
        return getDirectory() + "/" + getFileNameFor(uri);
    }

    /**
     * Copies of the entries, least recently used first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Puts copies of other's entries into this map, replacing items with the same key, since
     * other holds the newer changes. No listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other's entries are copied under other's lock before this map's lock is taken, so the
        // two locks are never held together and two maps merging into each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            // Entries are put in other's order, so other's most recent items end up most recent
            // here. New keys past the capacity evict this map's oldest items and delete their
            // files.
            for(Map.Entry<String, CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the item count, then each item least recently used first as key, file path, size,
     * downloaded flag and status name. The stream is flushed but not closed.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The count comes first so readFrom knows how many records follow; iterating entrySet does
        // not reorder an access-ordered map.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws an IOException for a string longer than 65535 encoded bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeInt(item.size);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    /**
     * Reads a map written by writeTo. The new map has no listeners.
     */
    public static AudioCacheMap readFrom(InputStream stream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Items are put with the capacity the caller gives, so when the file holds more records
        // than that, the earliest records are evicted during reading and their files deleted.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        int count = in.readInt();
        for(int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.filePath = in.readUTF();
            item.size = in.readInt();
            item.downloaded = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException error) {
                // A status name unknown to CacheItem.Status becomes an IOException, so callers
                // handle every bad file through one exception type.
                throw new IOException("Unknown status", error);
            }
            // Putting records in file order rebuilds the least-recently-used-first order that
            // writeTo wrote.
            map.items.put(key, item);
        }
        return map;
    }
}
