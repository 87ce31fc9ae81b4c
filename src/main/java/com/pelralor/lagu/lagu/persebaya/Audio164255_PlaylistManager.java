/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reporting each outcome as a broadcast. Each step also records a PlaylistStatus in private
 * SharedPreferences, so other components can query progress through the static getters. LOAD reads
 * a stored playlist and checks its age; EXPAND builds a new playlist from the static current
 * playlist plus four string-array resources; SAVE writes the current playlist to a file, and
 * loaded or expanded results replace the current playlist. A CANCEL intent is caught in
 * onStartCommand, which sets a flag and cancels any live store or expander; the worker checks
 * these after its blocking steps.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164255_PlaylistManager extends IntentService {
	/**
	 * Shared process-wide: LOAD and EXPAND replace it on success, and it is the source for EXPAND
	 * and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns store and expander while onStartCommand reads
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so later EXPAND and LOAD jobs on this instance also
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	private static final String SHARED_PREF_NAME = "com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	public Audio164255_PlaylistManager() { super("Audio164255_PlaylistManager"); }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns UNKNOWN when nothing was stored; stored values come from setStatus via name(), so
	 * valueOf gets a constant name back.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(PREF_KEY_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) { return (getStatus(c) == PlaylistStatus.EXPANDING); }
	/**
	 * EXPANDING counts as loading and, below, as saving, because an expansion replaces the current
	 * playlist and may end in a save.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * The field is set first so broadcasts built afterwards carry the new status; commit writes
	 * synchronously, so another component calling getStatus after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() { super.onCreate(); }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because queued intents run in order, so a
		// CANCEL would otherwise wait until the job it targets finished.
		if ((null != intent) && "com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (null != store) store.state = Playlist.PlaylistStore.TaskState.CANCELLED;
			if (null != expander) expander.cancel();
			stopSelf();
		}
		// The super call still queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The STATUS extra is read from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) i.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId) i.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
	
	/**
	 * Returns a playlist only on FRESH; otherwise null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or left as LOADING if the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so a CANCEL or onDestroy can stop the read in progress.
		store = new Playlist.PlaylistStore();
		if (null != store) {
			try {
				// The time is taken before reading, so the read's own duration does not add to the
				// playlist's age.
				long _now = System.currentTimeMillis();
				store.read(this, filename);
				if (!(store.isCancelled() || store.isFailed())) {
					// Example: now 300000, timestamp 100000, maxAge 150000 gives a difference of
					// 200000, which is STALE; a maxAge of zero or less skips the check.
					long _diff = (_now - store.timestamp);
					// a stored playlist older than maxAgeMillis (or dated in the future) is stale
					if ((maxAgeMillis > 0l) && ((_diff < 0l) || (_diff > maxAgeMillis))) setStatus(PlaylistStatus.STALE);
					else {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		Intent i;
		// A null playlist or a missing or empty filename falls straight through to ERROR_SAVING.
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (null != store) {
				try {
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					i = new Intent();
					i.setAction("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
					// Returning here keeps the error tail below for failed writes and bad input
					// only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onDestroy() {
		// A store in use while SAVING is left to finish its write; only a load in progress is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (null != store) && (store.isPending() || store.isRunning())) store.state = Playlist.PlaylistStore.TaskState.CANCELLED;
		if ((null != expander) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if ("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the caller gives no age limit.
				long maxAgeMillis = intent.getLongExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the read because a CANCEL can arrive during it; cancellation
					// wins even over a playlist read in full, leaving currentPlaylist unchanged.
					if (cancelled || ((null != store) && store.isCancelled()) || ((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != loadedPlaylist) {
						if (null != loadedPlaylist) {
							Intent i = new Intent();
							i.setAction("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							i.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
			} else if ("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = null;
				// Snapshot of the static field, so a setCurrentPlaylist call during the job does
				// not change the source.
				Playlist source = currentPlaylist;
				if (null != source) {
					String playlistId = source.id;
					// A missing extra reads as 0, which names no resource, so callers supply all
					// four array ids.
					int trackFilesResId = intent.getIntExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTitlesResId = intent.getIntExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescriptionsResId = intent.getIntExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME");
					// Only saved when a filename is given.
					boolean save = (null != filename) && (!"".equals(filename)) && intent.getBooleanExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						// Reported once; the checks after building are for a cancel during it.
						return;
					} else if (null != source) {
						Resources resources = getResources();
						if (null != resources) {
							// Assigned to the field before building so a CANCEL can reach
							// addTracks and build.
							expander = new Playlist.PlaylistExpander(source.id, source.folder);
							if (null != expander) {
								String[] trackFiles = resources.getStringArray(trackFilesResId);
								String[] trackTitles = resources.getStringArray(trackTitlesResId);
								String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source's metadata so the expanded playlist keeps its
								// author, link, description and image.
								Playlist.PlaylistExpander e = expander;
								e.author = source.author;
								e.link = source.link;
								e.description = source.description;
								e.image = source.image;
								playlist = e.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// A cancel during building is reported even if build returned a playlist,
					// which is then discarded.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != playlist) {
							loadedPlaylist = playlist;
							setStatus(PlaylistStatus.EXPANDED);
							if (null != loadedPlaylist) {
								Intent i = new Intent();
								i.setAction("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								i.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(i);
							}
							// Runs after the EXPANDED broadcast, moving status on to SAVED or
							// ERROR_SAVING.
							if (save) savePlaylist(loadedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when there is no
				// current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME"));
			} else if ("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.action.CANCEL".equals(action)) {
				/* nothing to do here, Intent will be delivered to onStartCommand() */
			}
		}
	}
	
}
