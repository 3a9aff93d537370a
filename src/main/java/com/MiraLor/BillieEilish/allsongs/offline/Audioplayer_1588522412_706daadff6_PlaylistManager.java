/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves a playlist to a file, handling one queued intent at a time on its worker
 * thread. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding can read it from any
 * context. Results reach other components through in-process LocalBroadcastManager broadcasts and
 * the static currentPlaylist, which EXPAND and SAVE read and LOAD and EXPAND replace. A CANCEL
 * intent is handled on the main thread in onStartCommand, so it can flag work already running in
 * onHandleIntent.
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

public class Audioplayer_1588522412_706daadff6_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588522412_706daadff6.PlaylistManager.";
	private static final String PREFS_NAME = "com.MiraLor.BillieEilish.allsongs.offline.Audioplayer_1588522412_706daadff6.PlaylistManager";
	private static final String EXTRAS_PREFIX = "com.MiraLor.BillieEilish.allsongs.offline.PlaylistManager.";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static and shared by every instance and by callers of getCurrentPlaylist, so it outlives
	 * this service between intents.
	 */
	private static Playlist currentPlaylist;

	public static String getPrefsName() {
		return PREFS_NAME;
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588522412_706daadff6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file from this intent
		// is never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the value setStatus persisted under "STATUS" and falls back to UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
		// during an expand.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1588522412_706daadff6_PlaylistManager() {
		super(Audioplayer_1588522412_706daadff6_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs before the intent is queued, so the flags and the cancel calls reach a load or
			// expand already running on the worker thread. The CANCEL intent itself is still
			// queued and reaches the empty branch in onHandleIntent.
			if (action != null && action.equals(ACTION_CANCEL)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			// Leaves status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, and the NOT_LOADED
			// broadcast below reports that value.
			final Playlist playlist = loadPlaylist(playlistFilename, maxAge);

			// Cancellation is checked after loading ends, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was built.
			if (cancelled
					|| playlistFile != null && playlistFile.isCancelled()
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, playlistFilename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(i);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist forPlaylist = currentPlaylist;
			if (forPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String forPlaylistId = forPlaylist.id;
			int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off the save. A null filename keeps the requested flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpand = "".equals(saveFilename) ? false : intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			final Playlist expanded;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, forPlaylist.id);
				expanded = null;
				return;
			} else {
				expanded = expandPlaylist(forPlaylist, filesArrayId,
						titlesArrayId, descsArrayId, typesArrayId);
			}

			// The expander may be cancelled from onStartCommand while addTracks runs, and in that
			// case the result is discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, forPlaylistId);
				return;
			}

			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before any broadcast receiver sees
				// it.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(i);
				}
				if (saveAfterExpand)
					savePlaylist(expanded, saveFilename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, forPlaylistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever LOAD or EXPAND last left in currentPlaylist. If that is null,
			// savePlaylist reports ERROR_SAVING.
			Playlist forPlaylist = currentPlaylist;
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(forPlaylist, saveFilename);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark this read as cancelled.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				final long NOW = System.currentTimeMillis();
				playlistFile.read(this, playlistFilename);
				if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.isFailed())
					return playlist;
				// With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which
				// exceeds maxAge, so the file is STALE. A negative age means a timestamp in the
				// future, which also counts as stale.
				long age = NOW - playlistFile.timestamp;

				if (maxAge > 0
						&& (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Builds a new playlist with the source's id, title, description, author, category and
	 * artwork, and tracks taken from the four parallel string arrays. The expander is kept in a
	 * field so a cancel can stop it.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesArrayId,
									int titlesArrayId, int descsArrayId, int typesArrayId) {
		Playlist expanded = null;
		if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
				expander = new Playlist.Expander(playlist.id,
						playlist.title);
				if (expander != null) {
					final String[] files = resources.getStringArray(filesArrayId);
					final String[] titles = resources.getStringArray(titlesArrayId);
					final String[] descriptions = resources.getStringArray(descsArrayId);
					final String[] trackTypes = resources.getStringArray(typesArrayId);
					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.category = playlist.category;
					expander.artwork = playlist.artwork;

					expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expanded;
	}

	/**
	 * Null playlist, null filename and empty filename all fail with ERROR_SAVING before any file
	 * is touched.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any PlaylistFile left by a load, so later cancels and onDestroy act on this
		// write.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onDestroy() {
		// A read or write is marked cancelled only when status is not SAVING, so a save in
		// progress is not flagged here.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at the time of the call. The filename and playlist id are
		// added only when non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
}
