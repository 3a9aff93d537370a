/*
 * Holds a playlist in memory and moves it to and from JSON. PlaylistFile keeps one file per
 * playlist in the app's private files: read loads the JSON, and createPlaylist then builds the
 * Playlist from it. write turns a playlist into JSON and swaps it in through a temp file. Its
 * volatile state lets another thread cancel either between 4096-byte blocks. Expander fills its
 * inherited track list from parallel string arrays, and build copies it into a plain Playlist
 * unless cancel came first.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its descriptive text, its play settings and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String copyright;
    public String author;
    public String version;
    public String category;
    public String artwork;
    public boolean autoPlay;
    public boolean shuffle;
    public boolean repeat;
    public boolean repeatOne;
    /**
     * Final, so the list object never changes; the copy constructor fills a new list with the same
     * AudioItem objects, not copies of them.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    Playlist(Playlist source) {
        this(source.id, source.title);
        description = source.description;
        copyright = source.copyright;
        author = source.author;
        version = source.version;
        category = source.category;
        artwork = source.artwork;
        autoPlay = source.autoPlay;
        shuffle = source.shuffle;
        repeat = source.repeat;
        repeatOne = source.repeatOne;
        tracks.addAll(source.tracks);
    }

    /**
     * The playlist saved as JSON in the app's private files, with the time it was written. A
     * state set to CANCELLED from another thread stops a read or write between two blocks.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the transfer loop running
         * here.
         */
        public volatile FileState state = FileState.IDLE;
        /**
         * read takes it from the file; write sets it to the current time before the JSON is built.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set only by a read that got past transfer; createPlaylist needs such a read first.
         */
        private JSONObject json;

        /** For reading. */
        public PlaylistFile() {
            this(null);
        }

        /** For writing the given playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A cancelled read returns
         * without a playlist; isCancelled tells.
         */
        public void read(Context context, String filename) throws IOException {
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                // A cancelled read returns here with state CANCELLED and json not replaced.
                if (!transfer(in, bytes)) return;
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException, which ends as FAILED and an
                // IOException.
                timestamp = json.getLong("timestamp");
                // A cancel that lands after the last block keeps CANCELLED, as finish does not
                // overwrite it.
                finish();
            } catch (IOException e) {
                // A missing file throws FileNotFoundException, which is an IOException, so it too
                // leaves the state FAILED.
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        /** The playlist that read found. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                // Fields that were null when written are absent from the file, because
                // JSONObject.put with a null value removes the key; optString with a null default
                // turns them back into null.
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
                result.description = json.optString("description", null);
                result.copyright = json.optString("copyright", null);
                result.author = json.optString("author", null);
                result.version = json.optString("version", null);
                result.category = json.optString("category", null);
                result.artwork = json.optString("artwork", null);
                result.autoPlay = json.optBoolean("autoPlay");
                result.shuffle = json.optBoolean("shuffle");
                result.repeat = json.optBoolean("repeat");
                result.repeatOne = json.optBoolean("repeatOne");
                // getJSONArray throws when tracks is missing, which ends as an IOException; an
                // empty array gives a playlist with no tracks.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes beside the file and then replaces it, so a cancelled or failed write leaves the
         * old file. A cancelled write throws InterruptedIOException.
         */
        public void write(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            // getFileStreamPath points into the private files directory that openFileInput reads,
            // so read finds what write left. Example: "x" is written as "x.tmp" and then renamed
            // to "x".
            File file = context.getFileStreamPath(filename);
            File temp = new File(file.getPath() + ".tmp");
            try {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject out = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("copyright", playlist.copyright)
                        .put("author", playlist.author).put("version", playlist.version)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("autoPlay", playlist.autoPlay).put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat).put("repeatOne", playlist.repeatOne)
                        .put("tracks", tracks);
                boolean written;
                try (OutputStream stream = new FileOutputStream(temp)) {
                    // The whole JSON text is already in memory; transfer copies it in 4096-byte
                    // blocks so a cancel can stop it between blocks.
                    written = transfer(new ByteArrayInputStream(out.toString().getBytes("UTF-8")), stream);
                }
                if (!written) throw new InterruptedIOException("Writing " + filename + " was cancelled");
                // When the rename fails, the old file stays as it was and the temp file is deleted
                // below.
                if (!temp.renameTo(file)) throw new IOException("Unable to replace " + file);
                finish();
            } catch (IOException e) {
                temp.delete();
                // Keeps CANCELLED, so after the InterruptedIOException isCancelled still tells a
                // cancelled write from a failed one.
                if (state != FileState.CANCELLED) state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                temp.delete();
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        private boolean transfer(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; ) {
                if (state == FileState.CANCELLED) return false;
                out.write(buffer, 0, count);
            }
            // A cancel after the last block still reports false, so read and write treat it as
            // cancelled.
            return state != FileState.CANCELLED;
        }

        private void finish() {
            if (state != FileState.CANCELLED) state = FileState.DONE;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the app's string arrays. The managers copy the fields of the playlist
     * being expanded onto it first. cancel() from another thread stops addTracks, and build then
     * gives null.
     */
    public static class Expander extends Playlist {
        private enum State { STARTED, RUNNING, FINISHED, CANCELLED }

        private State state = State.STARTED;

        public Expander(String id, String title) {
            super(id, title);
        }

        /**
         * The four arrays are read in step: files[i] is the path of titles[i].
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(State.RUNNING);
            // Cancellation is checked before each track; titles, descriptions and trackTypes must
            // each be at least as long as files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // Example: cancel after addTracks but before build makes build return null; otherwise
            // it returns a plain Playlist holding the same tracks.
            return moveTo(State.FINISHED) ? new Playlist(this) : null;
        }

        /**
         * Synchronized with moveTo, so a cancel lands either before build's check and wins, or
         * after it and is ignored by that build.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        /** A cancelled expander stays cancelled. */
        private synchronized boolean moveTo(State next) {
            // Once cancelled, a later addTracks adds nothing either, because its loop sees
            // isCancelled.
            if (state == State.CANCELLED) return false;
            state = next;
            return true;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized boolean isStarted() {
            return state == State.STARTED;
        }

        public synchronized boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
