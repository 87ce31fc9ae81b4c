/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast that carries a file name, a playlist id or a status
 * name. Each stage change goes through updateStatus, which sets a volatile field and also persists
 * the value in private SharedPreferences, so other components can query progress through the
 * static readStatus helpers. The playlist produced by a load or an expand is kept in a static
 * field shared through getCurrentPlaylist and setCurrentPlaylist, and expand and save both read
 * it, so a load or a set must happen first. Cancel requests are handled in onStartCommand on the
 * main thread, where they flag the store or expander that the worker is using.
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

public class Audio164256_PlaylistManager extends IntentService {

    // Action that can be dispatched to PlaylistManager
    public static final String ACTION_CANCEL = "com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.action.CANCEL";
    /**
     * Load reads EXTRA_FILENAME and the optional EXTRA_MAX_AGE_MILLISECS.
     */
    public static final String ACTION_LOAD = "com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.action.LOAD";
    /**
     * Expand reads the four resource-id extras, plus EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING
     * when it should also save.
     */
    public static final String ACTION_EXPAND = "com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.action.EXPAND";
    /**
     * Save writes the current static playlist to the file named in EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = "com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.action.SAVE";

    // Broadcast that can be transmitted from PlaylistManager
    public static final String BROADCAST_ERROR = "com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.ERROR";
    /**
     * Carries only EXTRA_FILENAME; receivers get the playlist itself from getCurrentPlaylist,
     * which is set before this is sent.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * EXTRA_STATUS gives the reason set by loadPlaylist, such as STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


    // Extras for Broadcast intents.
    public static final String EXTRA_STATUS = "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.PLAYLIST_ID";


    // Extras for Load Intents
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String SHARED_PREF_LOCATION = "com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * These four extras are ids of string-array resources; callers must supply all four for an
     * expand.
     */
    public static final String EXTRA_FILES_RES_ID = "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when a non-empty EXTRA_FILENAME is also given.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio164256_PlaylistManager() {
        super("Audio164256_PlaylistManager");
    }


    /**
     * Holds the last value passed to updateStatus; broadcastError and the not-loaded broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy can mark the task as cancelled from the
     * main thread while the worker thread runs it.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    // Playlist most recently loaded or expanded
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the read succeeds and passes the age check; every other path
     * returns null after setting the reason in status. Example: with the default maxAge of
     * 86,400,000 ms, a file stamped 90,000,000 ms ago gives STALE and null. A zero or negative
     * maxAge turns the check off. This method sends no broadcast; onHandleIntent does that.
     */
    private Playlist loadPlaylist (String fileName, long maxAgeMillisecs) {

        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (null != store) {

            try {
                // Taking the time before the read keeps the read's own duration out of the
                // computed age.
                long currentTimeMillisecs = System.currentTimeMillis();

                store.read(this, fileName);
                if (!store.isCancelled() && !store.isFailed()) {
                    // Ignore load if playlist is too old. 
                    long timeDifferenceMillisecs = currentTimeMillisecs - store.timestamp;
                    // A negative difference means the stored timestamp is later than now, and that
                    // case is also treated as stale.
                    if (maxAgeMillisecs > 0 && (timeDifferenceMillisecs < 0 || timeDifferenceMillisecs > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Convert from PlaylistStore to Playlist format
                        playlist = store.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been persisted yet. valueOf throws on a name that is not
     * a PlaylistStatus constant, but updateStatus only ever writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF_LOCATION, Context.MODE_PRIVATE);
        if(null != sharedPreferences  && sharedPreferences.contains(SHARED_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Success sets SAVED and sends
     * BROADCAST_PLAYLIST_SAVED. Invalid arguments or an IOException fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !("".equals(fileName))) {
            updateStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if(null == store) {
                return;
            }
            try {
                store.write(this, fileName);

                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcast);
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        // ERROR_SAVING must be set before broadcastError runs, because the broadcast reports the
        // status field.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes the preferences synchronously before returning; that is acceptable because
     * this runs only on the worker thread from onHandleIntent.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_LOCATION, Context.MODE_PRIVATE);
        if (null != sharedPref) {
            SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
            if (null != sharedPrefEd) {
                sharedPrefEd.putString(SHARED_PREF_STATUS, status.name());
                sharedPrefEd.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the field, so callers set the failure status first. Extras for a
     * null file name or id are left out.
     */
    private void broadcastError(String fileName, String currentPlaylistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // See which status was being handled when getting the error.
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if(null != fileName) {
            errorBroadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if(null != currentPlaylistId) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }

        sendBroadcast(errorBroadcast);
    }

    /**
     * Reads the persisted value rather than the field, so any component holding a ContextWrapper
     * can call it without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        isExpanding = (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    /**
     * True only while the last persisted status is LOADING or EXPANDING; finished, failed or
     * cancelled states give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while the last persisted status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();


    }

    @Override
    public void onDestroy() {
        // The store is left alone while status is SAVING, so a write in progress is not marked
        // cancelled here; the expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if (null != store && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStore.TaskState.CANCELLED;
            }
        }
        if(null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is DateUtils.DAY_IN_MILLIS when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // One day
                if (null != fileName && !"".equals(fileName)) {

                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Was the load task cancelled?
                    if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (null != playlist) {
                            if(null != playlist) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is assigned before sendBroadcast so receivers
                                // find the new playlist right away.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Load failed, so no playlist, status will tell UI why not
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A missing or empty file name is reported as a load error with no
                    // EXTRA_FILENAME extra.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }


            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String currentPlaylistId = null;
                Playlist playlist = null;
                // Works on a local snapshot so that a setCurrentPlaylist call during the expand
                // does not change its input.
                Playlist inputPlaylist = currentPlaylist;
                if(null != inputPlaylist) {
                    currentPlaylistId = inputPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    // The save flag is read only when there is a file to save to; otherwise it
                    // stays false.
                    if (null != fileName && !"".equals(fileName)) {
                        //Only save if filename provided
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Catches a cancel that arrived before the expander was created, and returns
                    // so it is not reported a second time.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        // Reported once; the check after expanding is for a cancel during it.
                        return;
                    } else {

                        if (null != inputPlaylist) {
                            Resources resources = getResources();
                            if(null != resources) {
                                // The expander starts from the input's id and folder, and the
                                // input's descriptive fields are copied onto it so the expanded
                                // playlist keeps them.
                                expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.folder);

                                if (null != expander) {
                                    String[] mediaFileResources = resources.getStringArray(filesResId);
                                    String[] mediaTitleResources = resources.getStringArray(titlesResId);
                                    String[] mediaDescriptionResources = resources.getStringArray(descriptionsResId);
                                    String[] mediaTrackTypeResources = resources.getStringArray(trackTypesResId);
                                    expander.description = inputPlaylist.description;
                                    expander.link = inputPlaylist.link;
                                    expander.author = inputPlaylist.author;
                                    expander.image = inputPlaylist.image;

                                    // The four arrays are passed as files, titles, descriptions
                                    // and track types; build() returns the expanded playlist.
                                    playlist = expander.addTracks(mediaFileResources, mediaTitleResources, mediaDescriptionResources, mediaTrackTypeResources).build();

                                }
                            }
                        }
                    }

                    // Was the expand task cancelled?
                    if (null != expander && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (null != playlist) {
                            // EXPANDED is persisted before the broadcast, so a receiver that calls
                            // isExpanding already gets false.
                            updateStatus(PlaylistStatus.EXPANDED);
                            if(null != playlist) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the static one, so a later
                                // ACTION_SAVE writes the expanded version.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcast);
                            }
                            // The save runs after the expanded broadcast, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is neither a file name nor an id to report.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here means isSavingOrExpanding turns true before savePlaylist
                // checks its arguments.
                updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(null != store) {
                    store.state = Playlist.PlaylistStore.TaskState.CANCELLED;
                }
                if(null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued through super, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
