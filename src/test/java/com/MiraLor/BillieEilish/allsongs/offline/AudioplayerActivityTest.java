/*
 * Drives the player activity and its second form under Robolectric against a local HTTP server
 * that serves three small WAV bodies and two M3U playlists, and answers 404 for any other path.
 * Most tests build the activity, let Host run the services it started, and give it a five-track
 * playlist, so grid positions 0 to 4 are Song One, Song Two, Songs, Empty and Missing. Taps and
 * long presses go to the grid's children. Host.waitFor then runs services and the main looper
 * until a cache entry, toast or dialog appears. setUp builds a new Host for each test, so cache
 * maps and playlists start empty.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** The two players' start, taps, long presses and grid, with Host doing Android's part. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Maps a request path to its response body; setUp fills it and the server reads it, so tests
     * can compare downloaded bytes with these same arrays.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String base;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the bound port so every
        // track URL points at this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Bodies differ only by their number, so cached copies of the three songs can be told
        // apart byte for byte.
        for (int i = 1; i <= 3; i++) files.put("/song" + i + ".wav", ("RIFF song " + i).getBytes());
        // one entry relative to the playlist's URL, one absolute, with a comment and a blank line
        files.put("/songs.m3u", ("#EXTM3U\nsong2.wav\n\n" + base + "/song3.wav\n").getBytes());
        files.put("/empty.m3u", "#EXTM3U\n".getBytes());
        // Every path gets Content-Type audio/wav, playlists included; an unknown path such as
        // /missing.m3u gets 404 with length -1, which sends no body.
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built after the server starts; its constructor clears statics left by earlier tests and
        // sets up a fresh cache service to bind to.
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the player as Android would, then gives it a playlist of tracks on the local server. */
    private AudioplayerActivity start(Class<? extends AudioplayerActivity> type) throws Exception {
        AudioplayerActivity activity = Robolectric.buildActivity(type).setup().get();
        // Runs the services the activity started while it was set up, before the test's own
        // playlist is installed below.
        host.runStartedServices();
        Playlist playlist = new Playlist("test", "Test");
        // Triples of title, server path and type, in grid order; each description is "about " plus
        // the title, which the second form shows on a long press.
        String[] tracks = {"Song One", "/song1.wav", "wav", "Song Two", "/song2.wav", "wav",
                "Songs", "/songs.m3u", "m3u", "Empty", "/empty.m3u", "m3u", "Missing", "/missing.m3u", "m3u"};
        for (int i = 0; i < tracks.length; i += 3) {
            playlist.tracks.add(new AudioItem(tracks[i], base + tracks[i + 1], "about " + tracks[i], tracks[i + 2]));
        }
        activity.setCurrentPlaylist(playlist);
        activity.showTracks();
        // Idles the main looper so the grid lays out its children before the tests index them by
        // position.
        Host.idle();
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        // The grid must be the first child of the content frame; the cast fails if the activity's
        // content view is anything else.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean cached(String name) {
        // Cache entries are keyed by the full URL, so name must be a server path starting with a
        // slash, as in "/song1.wav".
        return host.cacheService.isDownloaded(base + name);
    }

    private void tapUntilToast(AudioplayerActivity activity, int position, String text) throws Exception {
        // Cleared first so an older toast with the same text can't satisfy the wait.
        ShadowToast.reset();
        grid(activity).getChildAt(position).performClick();
        host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Long-presses a track until dialog 2 shows its title, and checks the dialog's text. */
    private void longPress(AudioplayerActivity activity, int position, String title, String text) throws Exception {
        grid(activity).getChildAt(position).performLongClick();
        host.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Waits for the expected title, not just any dialog, because an earlier long press
            // leaves its own dialog as the latest one.
            return dialog != null && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        assertEquals(text, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void startExpandsAndSavesThePlaylistThenLoadsTheSavedOne() throws Exception {
        // SAVED: the load found no file, the arrays were expanded and saved; FRESH: the file loaded
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.SAVED, PlaylistStatus.FRESH}) {
            // Cleared on each pass so the second activity has to load what the first one saved.
            AudioplayerPlaylistManager.setCurrentPlaylist(null);
            AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
            RecyclerView grid = grid(activity);
            // Four children: the app's three sample songs and its one sample playlist.
            host.waitFor(() -> grid.getChildCount() == 4);
            String[] titles = {"Sample Song One", "Sample Song Two", "Sample Song Three", "Sample Playlist"};
            for (int i = 0; i < 4; i++) assertEquals(titles[i], ((TextView) grid.getChildAt(i)).getText().toString());
            // Read after the grid fills: SAVED on the first pass, FRESH on the second.
            assertEquals(status, AudioplayerPlaylistManager.readStatus(activity));
        }
    }

    @Test
    public void tapDownloadsTheSongOrEachEntryOfItsPlaylist() throws Exception {
        AudioplayerActivity activity = start(AudioplayerActivity.class);
        grid(activity).getChildAt(0).performClick();
        host.waitFor(() -> cached("/song1.wav"));
        grid(activity).getChildAt(2).performClick();
        // Position 2 is Songs, so both entries of songs.m3u must be fetched: song2.wav resolved
        // against the playlist's URL and song3.wav given as an absolute URL.
        host.waitFor(() -> cached("/song2.wav") && cached("/song3.wav"));
        for (int i = 1; i <= 3; i++) {
            String name = "/song" + i + ".wav";
            // Compares each cached file's bytes with what the server sent, so a cache that stored
            // the wrong body or nothing fails here.
            assertArrayEquals(files.get(name), Files.readAllBytes(Paths.get(host.cacheService.getFilePath(base + name))));
        }
    }

    @Test
    public void tapOnAnEmptyOrUnreadablePlaylistToastsWhy() throws Exception {
        // Runs both player forms; each start builds its own activity but shares this test's Host
        // and server.
        for (Class<? extends AudioplayerActivity> type : new Class[] {AudioplayerActivity.class, Audioplayer_1588522412_706daadff6.class}) {
            AudioplayerActivity activity = start(type);
            // Position 3 is Empty, whose m3u holds only the header; position 4 is Missing, which
            // the server answers with 404.
            tapUntilToast(activity, 3, "Empty has no songs");
            tapUntilToast(activity, 4, "Unable to read Missing");
        }
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        AudioplayerActivity activity = start(AudioplayerActivity.class);
        // Both songs are downloaded first because the metadata shadows below are keyed by each
        // song's cached file path.
        grid(activity).getChildAt(0).performClick();
        grid(activity).getChildAt(1).performClick();
        host.waitFor(() -> cached("/song1.wav") && cached("/song2.wav"));
        DataSource song = DataSource.toDataSource(host.cacheService.getFilePath(base + "/song1.wav"));
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_GENRE, "Genre");
        // song2's cached file is made to throw on reading, so a long press at position 1 must
        // toast instead of opening a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.cacheService.getFilePath(base + "/song2.wav")),
                new IllegalArgumentException());
        // the other form shows the item's description where this one shows its path
        for (AudioplayerActivity player : new AudioplayerActivity[] {activity, start(Audioplayer_1588522412_706daadff6.class)}) {
            boolean other = player instanceof Audioplayer_1588522412_706daadff6;
            // The dialog lists artist, album and genre, one per line, and then the path or the
            // description.
            longPress(player, 0, "Song One", "Artist\nAlbum\nGenre\n" + (other ? "about Song One" : base + "/song1.wav"));
            // A playlist track has no metadata lines, only its path or its description.
            longPress(player, 2, "Songs", other ? "about Songs" : base + "/songs.m3u");
            ShadowToast.reset();
            grid(player).getChildAt(1).performLongClick();
            host.waitFor(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    @Config(qualifiers = "w1080dp")
    public void gridFitsItsColumnsToItsWidthOnlyWhenAdaptive() throws Exception {
        // With the w1080dp qualifier the activity's grid is 1080 px wide at mdpi.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        Host.idle();
        // base 360 px (mdpi) over the resource's 2 columns is 180 px a column: 1080 px hold 6
        assertEquals(6, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        // detached and attached again, as on returning to the screen, it keeps its columns
        ViewGroup content = activity.findViewById(android.R.id.content);
        RecyclerView grid = grid(activity);
        // Removing the view and adding it back detaches it from the window and attaches it again.
        content.removeView(grid);
        content.addView(grid);
        Host.idle();
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        Resources resources = activity.getResources();
        // Resources that answer false for adaptive_columns and leave every other boolean to the
        // real resources.
        Resources fixedResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.adaptive_columns && super.getBoolean(id);
            }
        };
        Context fixed = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return fixedResources;
            }
        };
        // A new grid built on the wrapped context, so ColumnGridLayoutManager reads
        // adaptive_columns as false.
        RecyclerView recycler = new RecyclerView(fixed);
        recycler.setLayoutManager(new ColumnGridLayoutManager(fixed, 2));
        activity.setContentView(recycler);
        Host.idle();
        // Shows that 1080 px were available, so keeping 2 columns comes from the flag and not from
        // a narrow view.
        assertEquals(1080, recycler.getWidth());
        assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }
}
