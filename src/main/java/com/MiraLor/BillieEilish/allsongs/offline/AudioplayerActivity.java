/*
 * On start, onCreate registers for the playlist manager's broadcasts, binds AudioCacheService and
 * asks the manager to load the saved playlist; PlaylistReceiver then shows the tracks or has the
 * manager expand and save one. A tap sends the track to PlaylistFetcher, whose callback calls
 * downloadSongs to start one DOWNLOAD per song found. A long press opens dialog 3, then shows the
 * title at once or reads tags on a worker thread. The callback classes write the info fields and
 * show dialog 2 on the main thread, and the package-private hook methods choose the manager and
 * callbacks.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Shows the current playlist's tracks in a grid: loads the saved playlist through
 * its manager, or expands one from the app's arrays and saves it. A tap downloads the track's
 * songs into the cache; a long press shows its track info (dialog 2, after the progress dialog 3).
 * Audioplayer_1588522412_706daadff6 is the same player with its own manager and callbacks.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist";
    static final String CACHE_FILENAME = "audio_cache";
    private static final String EXTRA_PREFIX = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.extra.";

    /**
     * Set by the download callback for certain progress codes and shown by downloadSongs when a
     * fetch returns no entries; null until such a report arrives.
     */
    String statusMessage;
    /**
     * The info fields are written by the callback classes and read when dialog 2 is built, all on
     * the main thread.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    String infoText;
    boolean infoDialogRequested;
    /**
     * Holds the running tag reader; the info callbacks clear it when they report.
     */
    Thread trackInfoRequest;
    /**
     * Null until the service connects and again after it disconnects, so code using it checks for
     * null.
     */
    AudioCacheService cacheService;
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();

    /* The playlist manager and callbacks this form of the player uses */

    Class<?> playlistManager() {
        return AudioplayerPlaylistManager.class;
    }

    String playlistManagerPrefix() {
        // The receiver filter and the EXPAND intent both build their actions from this prefix, so
        // an override must change the prefix and the manager class together.
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    Intent createLoadIntent(String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(this, filename);
    }

    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    PlaylistFetcher.PlaylistCallback createDownloadCallback(AudioItem item) {
        return new AudioplayerDownloadCallback(this, item);
    }

    ProgressCallback createTrackInfoCallback(AudioItem item) {
        return new AudioplayerTrackInfoCallback(this, item);
    }

    Runnable createShowTrackDialogRunnable(AudioItem item) {
        return new AudioplayerShowTrackDialogRunnable(this, item);
    }

    Runnable createTrackInfoErrorRunnable() {
        return new AudioplayerTrackInfoErrorRunnable(this);
    }

    /** The message stored by the download callback when a fetch finds nothing. */
    String fetchMessage() {
        return statusMessage;
    }

    String buildInfoText() {
        return joinInfo(infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    /** The non-empty fields, one a line. */
    static String joinInfo(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // Null and empty fields are skipped without blank lines: ("Artist", null, "", "Rock",
            // "/x.mp3") gives "Artist\nRock\n/x.mp3".
            if (field == null || field.length() == 0) continue;
            if (text.length() > 0) text.append('\n');
            text.append(field);
        }
        return text.toString();
    }

    /* Called by the callbacks */

    /** Downloads each song the fetch found, or toasts why there is none. */
    static void downloadSongs(AudioplayerActivity activity, AudioItem item, PlaylistResult result) {
        // An empty result means nothing to download; the toast shows the last message the callback
        // stored.
        if (result.entries.isEmpty()) {
            Toast.makeText(activity, activity.fetchMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        for (String entry : result.entries) {
            // Each entry becomes its own DOWNLOAD request carrying the entry as FROM_URI;
            // AudioCacheService is started, not bound, for these.
            Intent intent = new Intent("com.MiraLor.BillieEilish.allsongs.offline.AudioCache.action.DOWNLOAD", null, activity, AudioCacheService.class);
            intent.putExtra("com.MiraLor.BillieEilish.allsongs.offline.extra.FROM_URI", entry);
            activity.startService(intent);
        }
    }

    static void updateInfoText(AudioplayerActivity activity) {
        // Rebuilt from the info fields, so callers set those fields first.
        activity.infoText = activity.buildInfoText();
    }

    static void clearTrackInfoRequest(AudioplayerActivity activity) {
        activity.trackInfoRequest = null;
    }

    /** Drops the old info dialog, so that showDialog(2) builds it with the new text. */
    static void removeInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    /* Jobs */

    void showTracks() {
        Playlist playlist = getCurrentPlaylist();
        // A null playlist shows an empty grid; otherwise the adapter is given the playlist's own
        // track list, not a copy.
        adapter.tracks = playlist != null ? playlist.tracks : new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    /** Starts from a base playlist and fills it from the app's arrays, saving the result. */
    void expandPlaylist() {
        setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent intent = new Intent(playlistManagerPrefix() + "action.EXPAND", null, this, playlistManager());
        // The four parallel arrays go over as resource ids, not as their contents.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // With this flag the expanded playlist is saved as PLAYLIST_FILENAME, the same file
        // onCreate asks the manager to load next time.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void fetch(AudioItem item) {
        new PlaylistFetcher(this, createDownloadCallback(item)).fetch(item);
    }

    /** A song in the cache has its tags read off the main thread; any other track shows its title. */
    void showTrackInfo(AudioItem item) {
        // The progress dialog is shown first; both paths below end in code that removes dialog 3.
        showDialog(3);
        // Until the cache service binds, every track takes the title-only path, even one that is
        // cached.
        if (cacheService == null || !cacheService.isDownloaded(item.path)) {
            createShowTrackDialogRunnable(item).run();
            return;
        }
        // The path is read on the main thread before the worker starts, so the worker never
        // touches cacheService.
        String path = cacheService.getFilePath(item.path);
        ProgressCallback callback = createTrackInfoCallback(item);
        Runnable onError = createTrackInfoErrorRunnable();
        // MediaMetadataRetriever reads the file, so it runs off the main thread. Results and
        // errors go back through runOnUiThread because the callbacks change dialogs.
        trackInfoRequest = new Thread(() -> {
            try {
                TrackInfo info = readTrackInfo(path);
                runOnUiThread(() -> callback.onComplete(info));
            } catch (RuntimeException | IOException e) {
                runOnUiThread(onError);
            }
        });
        trackInfoRequest.start();
    }

    static TrackInfo readTrackInfo(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // extractMetadata returns null for a missing tag; joinInfo later skips those fields.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            // Released in finally, so the retriever's resources are freed when reading fails as
            // well.
            retriever.release();
        }
    }

    /* Activity */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        String prefix = playlistManagerPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below is started, so the reply broadcast cannot
        // arrive before a receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the service if needed; cacheService stays null until
        // onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(createLoadIntent(PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Title and text are read only when the dialog is first built; later showDialog(2)
            // calls reuse it until removeDialog(2) runs.
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** PLAYLIST_NOT_LOADED starts the expansion; LOADED and EXPANDED show the tracks. */
    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every other action in the filter, PLAYLIST_LOADED and PLAYLIST_EXPANDED, redraws the
            // grid from the current playlist.
            if ((playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) expandPlaylist();
            else showTracks();
        }
    }

    /** Uses the cache named CACHE_FILENAME once the cache service is bound. */
    class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service's binder is a ServiceBinder<AudioCacheService>; any
            // other binder throws ClassCastException.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Set on every connection, including a reconnect after onServiceDisconnected.
            cacheService.setCurrentFilename(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    }

    /** One text cell a track: its title. */
    class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Converts 16 density-independent pixels to whole pixels: density 2.0 gives 32, and
            // 1.5 gives 24.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind because holders are recycled; each lambda captures
            // the item at this position.
            holder.itemView.setOnClickListener(view -> fetch(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }
}
