/*
 * Runs playlist work for the app as a background IntentService. Each LOAD, EXPAND or SAVE intent
 * is handled in onHandleIntent on one worker thread, one intent after another, and the outcome is
 * reported as a local broadcast. A CANCEL intent is acted on at once in onStartCommand on the main
 * thread, through volatile fields that the worker checks. Every status change is kept in the
 * volatile field and also written to shared preferences, so the static isLoading, isSaving and
 * isExpanding checks work without a service instance. The static currentPlaylist links the
 * actions: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so those two need an earlier
 * LOAD or setCurrentPlaylist call.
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Every action string and every broadcast action starts with this prefix; a broadcast action
     * is this prefix plus "broadcast." plus a name such as PLAYLIST_SAVED.
     */
    private final static String ACTION_PREFIX = "com.MiraLor.BillieEilish.allsongs.offline." +
            "Audioplayer_1588493975_cd6f07603d.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String ACTION_BROADCAST_PREFIX = "broadcast.";
    private final static String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = "ERROR";
    private final static String EXTRA_PREFIX = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.";
    private final static String ACTION_LOAD_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String ACTION_LOAD_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String ACTION_EXPAND_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String ACTION_EXPAND_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String ACTION_EXPAND_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String ACTION_EXPAND_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * This key has the same value as the other FILENAME keys in this block, so one extra name
     * serves load, expand, save and broadcast intents alike.
     */
    private final static String ACTION_EXPAND_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String ACTION_EXPAND_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String ACTION_SAVE_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String PREFERENCES_NAME =
            "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588493975_cd6f07603d.PlaylistManager";
    /**
     * Static, so it outlives any one service instance and is shared with callers; the worker
     * thread and the callers touch it with no locking.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never set back to false here, so it stays true for the life
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever file object is reading or writing right now, so that cancel and onDestroy
     * can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;
    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588493975_cd6f07603d_PlaylistManager");
    }
    /**
     * Builds a LOAD intent with the max age set to 0, so the loaded playlist is accepted however
     * old the file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(ACTION_LOAD_EXTRA_FILENAME, filename);
        intent.putExtra(ACTION_LOAD_EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the max-age check
        return intent;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Goes by the persisted status rather than this instance's field, so it works from any
     * component.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, so both checks report busy
     * while an expansion runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value is turned back into an enum
     * by its name, which relies on saveStatus storing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final String STATUS = "STATUS";
            if (sharedPreferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * Returns null unless the load finished uncancelled, did not fail and is within
     * maxAgeMilliSecs. Example: max age 86400000 with a timestamp 90000000 ms before now gives
     * STALE. A future timestamp, meaning a negative age, is also STALE unless the max age is 0 or
     * less. A cancelled load throws nothing and leaves the status unchanged; a failed one is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                        playlist = loader.createPlaylist(AudioplayerPlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        //把playlist传给audioService
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    // A cancelled read that did not fail lands in neither branch and leaves the
                    // status at LOADING; onHandleIntent then reports the cancel.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                // Checked before the general IOException, because FileNotFoundException is a
                // subclass and would otherwise be caught as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is written through the loader field, so a CANCEL or onDestroy can see
     * the write while it runs. Success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename extra is left out when fileName is null, because broadcastError skips
            // null values.
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
    /**
     * The field is updated before the preference, so broadcastError, which reads the field, always
     * reports the newest status. commit() writes the preference at once, so readStatus in other
     * components sees the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    private void saveStatus(String key, PlaylistStatus status) {
        /*
        ACTION_LOAD, ACTION_SAVE, and ACTION_EXPAND
        do all of their work on separate threads serially, i.e. the caller is not blocked, but
        concurrent invocations of any combination of these actions is also necessarily also serialized
        (i.e. it is impossible to interleave their actions).
        */
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    /**
     * The broadcast carries only the file name; receivers match on the action built from
     * ACTION_PREFIX.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The STATUS extra comes from the current field, so each caller sets the failing status first.
     * For example, ERROR_SAVING is set before the call in savePlaylist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast method can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marking the file state lets loadPlaylist see isCancelled() after read
                    // returns. Writing the state directly is possible because the field is visible
                    // from this class.
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super.onStartCommand still queues the CANCEL intent, and onHandleIntent then
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone. Only a read or write in progress gets
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // An expander that has finished or was never started is left alone.
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(ACTION_LOAD_EXTRA_FILENAME);
                // When the intent has no max-age extra, the default of 86400000 ms (24 hours)
                // applies. createLoadIntent always sets it to 0.
                final long maxAgeMilliSecs = intent.getLongExtra(ACTION_LOAD_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of three cancel signals counts: the CANCEL flag, a cancelled loader, or
                    // a cancelled expander left on this instance.
                    if (   !cancelled
                            && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a load that was not
                                // cancelled and returned a playlist, and before the broadcast, so
                                // receivers can fetch it at once.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing loaded.
                            broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the current playlist is checked, so isLoading and isSaving report
                // busy for the whole expansion, including the save that may follow.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    // The id is kept in a local so the error broadcasts below can name the
                    // playlist that was meant to be expanded.
                    String playlistToExpandId = playlistToExpand.id;
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(ACTION_EXPAND_EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set, save is
                    // true and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(ACTION_EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the expansion started ends the intent here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null){
                        Resources resources = getResources();
                        if (resources != null) {
                            // Starts the expander from the current playlist's id and title; the
                            // four resource arrays give the tracks to add.
                            expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // carry the playlist's settings over to the expander
                                expander.autoPlay = playlistToExpand.autoPlay;
                                expander.shuffle = playlistToExpand.shuffle;
                                expander.repeat = playlistToExpand.repeat;
                                expander.repeatOne = playlistToExpand.repeatOne;
                                
                                // The expander is stored in a field before this call, so a CANCEL
                                // during addTracks or build reaches it through expander.cancel().
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins even if build returned a playlist; that
                    // playlist is then dropped and currentPlaylist stays as it was.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            //把playlist传给audioService
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (save) {
                                // Saves the expanded playlist, not the one it was built from. This
                                // replaces the EXPANDED status with SAVED or ERROR_SAVING and
                                // sends a second broadcast.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpandId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or sets ERROR_SAVING; setting it here marks the
                // intent busy even before the arguments are checked.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(ACTION_SAVE_EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; if it is null, the result
                // is ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //ACTION_CANCEL is currently handled by onStartCommand.
            }
        }
    }
}
