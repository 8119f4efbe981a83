/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work in onHandleIntent from the Intent action. Each step records its progress
 * through setStatus, which keeps the status in a volatile field and also commits it to private
 * SharedPreferences, so any component can query it through readStatus and the is... helpers
 * without holding a service instance. The static currentPlaylist holds the last loaded or expanded
 * playlist, and expand and save read it, so they have input only after a load or a
 * setCurrentPlaylist call. Results go out as local broadcasts carrying filename, playlist id or
 * status extras, and a CANCEL action is handled in onStartCommand on the main thread, where it
 * marks the running store or expander cancelled.
 */
package com.mivorio.dev137436.app330704;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Radio53766_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus. It is volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread, and broadcastError copies its name into every error
	 * broadcast.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Store of the current load or save, replaced by each one; the main thread may switch it to
	 * CANCELLED from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistStore store;
	/**
	 * Built fresh for each expand and published before the work starts, so a CANCEL arriving
	 * meanwhile can reach it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only ever assigned true, by a CANCEL intent; both the load and the expand paths test it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public Radio53766_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio53766_PlaylistManager");
	}

	/**
	 * Helper method to create a valid load Intent.
	 *
	 * @see #onHandleIntent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes the Intent reach this service no matter which action string
		// is set.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio53766_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		//A max age of 0 disables the staleness check so the user gets the playlist they selected.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private static final String PACKAGE_PREFIX = "com.mivorio.dev137436.app330704.";
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "Radio53766.PlaylistManager.broadcast.";
	static final String ACTION_PREFIX = PACKAGE_PREFIX + "Radio53766.PlaylistManager.action.";
	/**
	 * The returned prefix stops before "action.", so it is shared by the action strings but is not
	 * equal to ACTION_PREFIX.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX + "Radio53766.PlaylistManager.";
	}
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside int range, so the int product does not
	 * overflow before widening.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Returns a playlist only when the store loaded, was not cancelled and passed the age check,
	 * setting FRESH and notifying AudioService. Every other path returns null: a cancelled or
	 * FAILED store leaves the status untouched, an old file sets STALE, a missing file NOT_FOUND
	 * and other I/O errors ERROR_LOADING. Example: maxAge one day and a timestamp 25 hours old
	 * gives fileAge 90,000,000 > 86,400,000, so the result is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;

		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Taken before loading, so time spent reading the file is not counted as file age.
				long now = System.currentTimeMillis();

				store.load(this, filename);
				if (store.isCancelled()) return null;
				if (store.state == Playlist.PlaylistStore.StoreState.FAILED) return null;
				long fileAge = now - store.timestamp;
				// A max age of 0 or less skips the check entirely; a negative age means the
				// timestamp lies in the future and counts as stale too.
				if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(LoadStatus.STALE);
					return null;
				}

				result = new Playlist(store, this);
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static private final String SHARED_PREFS_KEY = PACKAGE_PREFIX + "Radio53766.PlaylistManager";
	static final String PLAYLIST_STATUS_KEY = "STATUS";

	/**
	 * Returns UNKNOWN when no status has been committed yet; otherwise valueOf turns the name
	 * written by setStatus back into the constant.
	 */
	static LoadStatus readStatus(final ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PLAYLIST_STATUS_KEY)) {
				String status = sharedPreferences.getString(PLAYLIST_STATUS_KEY, LoadStatus.UNKNOWN.name());
				result = LoadStatus.valueOf(status);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted value, so the answer reflects the latest setStatus commit of any service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		LoadStatus status = readStatus(context);
		result = (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		boolean result = false;
		LoadStatus status = readStatus(context);
		result = status == LoadStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		LoadStatus status = readStatus(context);
		result = (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to run so the file is written completely; only a load that is still
		// pending or running is cancelled.
		if (status != LoadStatus.SAVING && store != null && (store.state == Playlist.PlaylistStore.StoreState.PENDING || store.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		// An unfinished expansion is cancelled whatever the status.
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * If Intent has a command to cancel the current task, do it
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the Intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel Intent is still queued, but onHandleIntent matches no branch for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Committed first so isLoadingOrExpanding reports true for the whole load.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//Max age defaults to one day by default, but can be changed from Intent
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				final Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the result, so a playlist produced around a cancel is never
					// published; the error broadcast then carries CANCELLED_LOADING.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist already
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// A local copy keeps the input fixed even if setCurrentPlaylist runs on another
				// thread during expansion.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String inputId = playlistToExpand.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty; a null filename
					// passes this test, and savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Checked before the resource arrays are read and the expansion begins.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								// The expanded playlist inherits the input's metadata; only the
								// tracks come from the four resource arrays.
								expander.artist = playlistToExpand.artist;
								expander.album = playlistToExpand.album;
								expander.artwork = playlistToExpand.artwork;
								expander.genre = playlistToExpand.genre;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build so a cancel during expansion discards the result rather
					// than publishing it.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the input, so a later SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs synchronously on the same worker thread; its SAVING, then SAVED
							// or ERROR_SAVING, overwrites EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, inputId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * The success path returns early after the SAVED broadcast, while invalid arguments and I/O
	 * failures fall through to ERROR_SAVING at the end. MODE_PRIVATE replaces any existing file
	 * with that name.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				DataOutputStream dos = null;

				// Marked RUNNING before writing; onDestroy leaves the store alone while the status
				// is SAVING.
				store.state = Playlist.PlaylistStore.StoreState.RUNNING;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					store.write(dos);
					store.state = Playlist.PlaylistStore.StoreState.FINISHED;
				} catch (IOException e) {
					// Rethrown so the outer catch ends the method on the error path.
					store.state = Playlist.PlaylistStore.StoreState.FAILED;
					throw e;
				} finally {
					// Flushed and closed even when the write failed; a close failure is also
					// rethrown and ends in ERROR_SAVING.
					if (dos != null) {
						try {
							dos.flush();
							dos.close();
						} catch (IOException e) {
							throw e;
						}
					}
				}
				// Only reached after both the write and the close succeeded.
				setStatus(LoadStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Commits synchronously, so the persisted status is up to date before the broadcasts that
	 * follow and readers see the same value.
	 */
	private void setStatus(final LoadStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(PLAYLIST_STATUS_KEY, status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status from the field, so callers call setStatus first; null filename or id
		// extras are left out.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gives other components the playlist last loaded or expanded here, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
}
