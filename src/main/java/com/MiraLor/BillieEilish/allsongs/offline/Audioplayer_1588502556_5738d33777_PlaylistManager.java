/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is written to shared
 * preferences as well as to a field, so the static query helpers can read it from other components
 * without a service instance. A load reads a PlaylistFile, checks its age, builds a Playlist and
 * stores it in the static currentPlaylist. An expand builds a new playlist from that current one
 * plus string-array resources and may save it. A save writes the current playlist, and a cancel
 * intent is handled in onStartCommand on the main thread, outside the worker queue.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588502556_5738d33777_PlaylistManager extends IntentService {
    private final static String PREFS_NAME;
    private static final String ACTION_LOAD;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String ACTION_EXPAND;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String ACTION_SAVE;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String ACTION_CANCEL;
    private static final String EXTRA_STATUS;
    private static final String STATUS;
    private static final String BROADCAST_ERROR;
    /**
     * Shared by every caller in the process; a successful load or expand replaces it before its
     * broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * The volatile fields are written on the worker thread and read or changed by onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is. The 24-hour default in
     * onHandleIntent applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588502556_5738d33777_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. The status it
     * sets tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // When the read is cancelled, no status is set here and LOADING remains; onHandleIntent
        // checks for cancellation itself.
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The start time is taken before reading, and the file's timestamp is then
                // subtracted from it. For example, a timestamp 5,000 ms earlier with a max age of
                // 86,400,000 gives elapsed 5,000, so the result is FRESH. A timestamp later than
                // now gives a negative elapsed, so the result is STALE unless the max age is 0 or
                // less.
                long elapsed = System.currentTimeMillis();
                this.playlistFile.read(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                    elapsed -= this.playlistFile.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillis <= 0L || elapsed >= 0L && elapsed <= maxAgeMillis) {
                        playlist = this.playlistFile.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the loaded broadcast goes
                        // out from onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistFile.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            } catch (FileNotFoundException notFound) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        } else {
            return playlist;
        }
    }

    /**
     * If the key is absent, it returns UNKNOWN. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref != null && pref.contains(STATUS) ? PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    public static String getNamePrefix() {
        return "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1588502556_5738d33777_PlaylistManager() {
        super(Audioplayer_1588502556_5738d33777_PlaylistManager.class.getSimpleName());
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast. An IOException during the write ends the same way.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                // The saved broadcast is sent only after SAVED has been committed, so a receiver
                // that calls getStatus sees the final state.
                this.broadcastSaved(filename);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Both copies are updated: broadcastError reads the field, and the static helpers read the
     * preference.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatus(STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }

        }
    }

    /**
     * The broadcast carries the current status name, so receivers can tell which step failed. The
     * filename and playlist ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last status written even when no
     * request is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current;
        return (current = getStatus(context)) == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current;
        return (current = getStatus(context)) == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read, or a write outside SAVING, is marked cancelled. A file being written while the
        // status is SAVING is left alone.
        if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isReading() || this.playlistFile.isWriting())) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // An expander that is started or still running is cancelled so its work stops with the
        // service.
        if(this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            String filename;
            // A load always starts by recording LOADING. A null or empty filename gives
            // ERROR_LOADING and an error broadcast without reading anything.
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING through the error broadcast, never as loaded or not
                    // loaded.
                    if (this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent loadedIntent;
                        if (playlist != null) {
                            loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why the load failed: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already loaded or set. Without one, it records
                // ERROR_EXPANDING and sends an error broadcast with no filename or ID.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    // Each of the four IDs must name a string-array resource. With the default of
                    // 0 or any other missing ID, getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expanded = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                this.expander = new Playlist.Expander(playlist.id, playlist.title);
                                if (this.expander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied from the source playlist before tracks
                                    // are added, so build carries it into the expanded playlist.
                                    this.expander.description = playlist.description;
                                    this.expander.copyright = playlist.copyright;
                                    this.expander.author = playlist.author;
                                    this.expander.version = playlist.version;
                                    expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // An expander cancelled from onStartCommand or onDestroy gives
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast and before any save.
                                currentPlaylist = expanded;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }

                            if (saveAfterExpanding) {
                                this.savePlaylist(expanded, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and on a null playlist or bad filename it
                // changes the status to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread. It
        // sets the volatile flags that the running request checks after loading or expanding. The
        // cancel intent is still passed to super, and when it reaches onHandleIntent it changes
        // nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if(this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if(this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static {
        // The extra keys use a different prefix from the actions and broadcasts, so senders and
        // receivers must use these constants rather than build the strings. STATUS is the
        // shared-preferences key read by getStatus.
        PREFS_NAME = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager";
        ACTION_LOAD = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager.action.LOAD";
        EXTRA_FILENAME = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
        BROADCAST_PLAYLIST_LOADED = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager.broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        ACTION_EXPAND = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager.action.EXPAND";
        EXTRA_FILES_RES_ID = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_PLAYLIST_ID = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        BROADCAST_PLAYLIST_EXPANDED = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        ACTION_SAVE = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager.action.SAVE";
        BROADCAST_PLAYLIST_SAVED = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager.broadcast.PLAYLIST_SAVED";
        ACTION_CANCEL = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager.action.CANCEL";
        EXTRA_STATUS = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.STATUS";
        STATUS = "STATUS";
        BROADCAST_ERROR = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588502556_5738d33777.PlaylistManager.broadcast.ERROR";
        currentPlaylist = null;
    }
}
