/*
 * Runs each playlist manager's work intents directly through Host and checks two records: the
 * local broadcasts the manager sends, and its stored status at each preferences change.
 * expandSaveAndLoad is shared by the three managers; it takes each one's action prefix and static
 * accessors as functions and expects the same broadcast and status sequences from all of them. The
 * other tests each use one manager to cover load failures, expand and save without a playlist, and
 * cancellation. Playlist files are written into the app's files directory, so loads read real
 * JSON, whether stale, corrupt or absent.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The three playlist managers expand the playlist from the app's arrays, save it and load it
 * back, and report why they could not.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager names its extras with this one prefix, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.";
    private static final String FILE = "playlist";
    /**
     * One day in milliseconds, used to age a saved timestamp against a load's max age.
     */
    private static final long DAY = 86400000L;
    /**
     * A field initializer, so each test method gets a new Host, because JUnit builds a new
     * instance of the class for every test.
     */
    private final Host host = new Host();
    private final Application app = host.app;
    /** The manager's broadcasts, as "NAME" or "NAME STATUS". */
    private final List<String> broadcasts = new ArrayList<>();
    /** What the test asked at each change of the manager's stored status. */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; a local listener could
     * be collected and stop recording.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener statusListener;

    @Test
    public void audioplayerManagerExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getCurrentPlaylist,
                AudioplayerPlaylistManager::createLoadIntent, AudioplayerPlaylistManager::readStatus);
    }

    @Test
    public void manager5738d33777ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audioplayer_1588502556_5738d33777_PlaylistManager.class,
                Audioplayer_1588502556_5738d33777_PlaylistManager.getNamePrefix(),
                Audioplayer_1588502556_5738d33777_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1588502556_5738d33777_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588502556_5738d33777_PlaylistManager::createLoadIntent,
                Audioplayer_1588502556_5738d33777_PlaylistManager::getStatus);
    }

    @Test
    public void manager706daadff6ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audioplayer_1588522412_706daadff6_PlaylistManager.class,
                Audioplayer_1588522412_706daadff6_PlaylistManager.getPrefsName() + ".",
                Audioplayer_1588522412_706daadff6_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1588522412_706daadff6_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588522412_706daadff6_PlaylistManager::createLoadIntent,
                Audioplayer_1588522412_706daadff6_PlaylistManager::getStatus);
    }

    /** As the app does it: the file can't be read, so a base playlist is expanded, saved over it, and loaded next time. */
    private void expandSaveAndLoad(Class<?> manager, String prefix, Consumer<Playlist> setCurrent,
            Supplier<Playlist> current, BiFunction<Context, String, Intent> createLoadIntent,
            Function<ContextWrapper, PlaylistStatus> status) throws Exception {
        // Records each change as the status name alone, which builds the statuses list checked at
        // the end.
        listen(prefix, () -> status.apply(app).name());
        // The unreadable file is overwritten when EXPAND saves after expanding.
        write(FILE, "{");
        // The base playlist supplies the id and title; EXPAND adds the tracks from the app's
        // arrays.
        setCurrent.accept(new Playlist("songs", "All songs"));
        host.run(expand(manager, prefix));
        Playlist expanded = current.get();
        // EXPAND also hands the expanded playlist to AudioService's static field.
        assertSame(expanded, AudioService.playlist);
        // Cleared so the load has to build a new playlist from the saved file.
        setCurrent.accept(null);
        host.run(createLoadIntent.apply(app, FILE));
        // Broadcasts arrive on the main looper, so the list stays empty until this idle.
        Host.idle();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        // Six status writes: EXPANDING, EXPANDED, SAVING and SAVED from the expand that saves,
        // then LOADING and FRESH from the load.
        assertEquals(List.of("EXPANDING", "EXPANDED", "SAVING", "SAVED", "LOADING", "FRESH"), statuses);
        assertAppTracks(expanded);
        assertAppTracks(current.get());
        assertSame(current.get(), AudioService.playlist);
    }

    @Test
    public void loadTellsWhyNothingLoaded() throws Exception {
        Class<?> manager = Audioplayer_1588522412_706daadff6_PlaylistManager.class;
        String prefix = Audioplayer_1588522412_706daadff6_PlaylistManager.getPrefsName() + ".";
        listen(prefix, null);
        // A timestamp two days back is stale under the default of one day but fresh under the
        // three-day max age below.
        write("old", "{\"timestamp\":" + (System.currentTimeMillis() - 2 * DAY) + ",\"tracks\":[]}");
        // Cut off after the timestamp so the JSON fails to parse.
        write("corrupt", "{\"timestamp\":1,");
        Intent load = intent(manager, prefix, "LOAD");
        // without a max age, a day
        host.run(new Intent(load).putExtra(EXTRA + "FILENAME", "old"));
        host.run(new Intent(load).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * DAY));
        // missing has no file and gives NOT_FOUND; an empty name is answered with an ERROR
        // broadcast; corrupt fails to parse and gives PLAYLIST_NOT_LOADED.
        for (String filename : new String[] {"missing", "", "corrupt"}) {
            host.run(new Intent(load).putExtra(EXTRA + "FILENAME", filename));
        }
        Host.idle();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
        // The last failure leaves ERROR_LOADING stored under the key STATUS in the manager's
        // preferences.
        assertEquals("ERROR_LOADING", app.getSharedPreferences(
                Audioplayer_1588522412_706daadff6_PlaylistManager.getPrefsName(), Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndStatusQueriesFollowTheStoredStatus() throws Exception {
        Class<?> manager = AudioplayerPlaylistManager.class;
        String prefix = AudioplayerPlaylistManager.getActionPrefix();
        // Each change also records which of the loading, saving and expanding queries answer true
        // in that stored state.
        listen(prefix, () -> AudioplayerPlaylistManager.readStatus(app)
                + (AudioplayerPlaylistManager.isLoading(app) ? " loading" : "")
                + (AudioplayerPlaylistManager.isSaving(app) ? " saving" : "")
                + (AudioplayerPlaylistManager.isExpanding(app) ? " expanding" : ""));
        // No playlist is current and no file is saved, so the load finds nothing, and the expand
        // and the save have no playlist to work on.
        host.run(AudioplayerPlaylistManager.createLoadIntent(app, FILE));
        host.run(expand(manager, prefix));
        host.run(intent(manager, prefix, "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Host.idle();
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), broadcasts);
        // EXPANDING reports all three queries true and SAVING only saving, while final and error
        // states report none.
        assertEquals(List.of("LOADING loading", "NOT_FOUND", "EXPANDING loading saving expanding", "ERROR_EXPANDING",
                "SAVING saving", "ERROR_SAVING"), statuses);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        String prefix = Audioplayer_1588502556_5738d33777_PlaylistManager.getNamePrefix();
        listen(prefix, null);
        write("old", "{\"timestamp\":1,\"tracks\":[]}");
        Playlist base = new Playlist("songs", "All songs");
        Audioplayer_1588502556_5738d33777_PlaylistManager.setCurrentPlaylist(base);
        // Cancellation is tried once against a load and once against an expand, each in a new
        // service instance.
        for (Intent work : List.of(Audioplayer_1588502556_5738d33777_PlaylistManager.createLoadIntent(app, "old"),
                expand(Audioplayer_1588502556_5738d33777_PlaylistManager.class, prefix))) {
            ServiceController<Audioplayer_1588502556_5738d33777_PlaylistManager> controller =
                    Robolectric.buildService(Audioplayer_1588502556_5738d33777_PlaylistManager.class, work).create();
            // CANCEL reaches onStartCommand on the main thread before the worker gets to the work
            controller.get().onStartCommand(intent(Audioplayer_1588502556_5738d33777_PlaylistManager.class, prefix, "CANCEL"), 0, 1);
            // Called directly on the test thread after CANCEL, so the work begins already
            // cancelled.
            controller.get().onHandleIntent(work);
            controller.destroy();
        }
        Host.idle();
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
        // The cancelled expand leaves the current playlist as it was and writes no file.
        assertSame(base, Audioplayer_1588502556_5738d33777_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /** Records the manager's broadcasts and, with describe, what it tells at each change of the stored status. */
    private void listen(String prefix, Supplier<String> describe) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Action names are the prefix, then "broadcast.", then the name; the receiver strips
            // that front part off again when recording.
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring((prefix + "broadcast.").length()) + (status == null ? "" : " " + status));
            }
        }, filter);
        if (describe == null) return;
        // Any key change adds an entry, so every preferences write the manager makes shows up once
        // in statuses.
        statusListener = (preferences, key) -> statuses.add(describe.get());
        // the managers keep their status in preferences named as their prefix without its dot
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(statusListener);
    }

    private Intent intent(Class<?> manager, String prefix, String action) {
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    /** The EXPAND the app sends. */
    private Intent expand(Class<?> manager, String prefix) {
        // Resource ids of the app's four parallel arrays; the expanded playlist gets one track per
        // array index.
        return intent(manager, prefix, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void write(String filename, String text) throws Exception {
        // getFileStreamPath points into the app's private files directory, where a load looks up
        // the file by name.
        Files.write(app.getFileStreamPath(filename).toPath(), text.getBytes("UTF-8"));
    }

    private void assertAppTracks(Playlist playlist) {
        Resources resources = app.getResources();
        String[] files = resources.getStringArray(R.array.playlist_files);
        String[] titles = resources.getStringArray(R.array.playlist_titles);
        String[] descriptions = resources.getStringArray(R.array.playlist_descriptions);
        String[] types = resources.getStringArray(R.array.playlist_track_types);
        // The id and title come from the playlist set before EXPAND, not from resources.
        assertEquals(List.of("songs", "All songs"), List.of(playlist.id, playlist.title));
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem track = playlist.tracks.get(i);
            // Track i must carry element i of each array, so the four arrays must stay the same
            // length.
            assertEquals(List.of(files[i], titles[i], descriptions[i], types[i]),
                    List.of(track.path, track.title, track.description, track.type));
        }
    }
}
