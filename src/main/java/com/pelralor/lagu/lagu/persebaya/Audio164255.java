/*
 * Shows a playlist of audio tracks and controls playback by sending action intents to a bound
 * audio service. The playlist comes either from resource arrays or from a playlist manager
 * service. PlaylistManagerReceiver turns the manager's broadcasts into an installed list, a
 * service sync and an adapter refresh. Playback state comes back through AudioServiceReceiver and
 * a one-second seek bar poll, and both are ignored unless the service plays this activity's own
 * list. Shuffle and repeat modes live in shared preferences and are copied onto both playlists.
 * Binding and receiver registration happen in onStart and are undone in onStop.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity that lists the tracks of a playlist and controls
 * their playback through {@link AudioService}.
 */
public class Audio164255 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackSelectionListener,
        AudioListAdapter.ContextMenuListener {
    // Request code for writing Settings
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean autoPlayEnabled = true;

    /**
     * Parent class reachability checker
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Text currently shown in the track title view
     */
    private String statusText;

    /**
     * The toolbar's background color
     */
    private int toolbarColor;

    /**
     * Service that manages playback regardless of activity lifecycle
     */
    private AudioService audioService;

    /**
     * Broadcast receiver to receive notifications from the service
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Whether the media service has been bound successfully
     */
    private boolean serviceBound = false;

    /**
     * Service that caches files regardless of activity lifecycle
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether the cache service has been bound successfully
     */
    private boolean cacheServiceBound;

    private AudioCacheStore cacheUpdater;

    /**
     * Background pass that reconciles per-track cache states. onStop cancels it and drops the
     * reference so it stops when the activity leaves the screen.
     */
    private CacheSyncTask cacheTask;

    // Context and options menu switches
    private boolean ringtoneMenuEnabled = true;
    /**
     * Like ringtoneMenuEnabled above, each of these switches is checked twice: once when the track
     * context menu is built and again when an entry is chosen. Clearing one both hides the entry
     * and ignores a selection of it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the toolbar share action in onCreateOptionsMenu. This is separate from
     * shareMenuEnabled, which controls the per-track share entry of the context menu.
     */
    private boolean shareMenuVisible = true;

    // Theme
    private int themeColor = -0x20000001;
    /**
     * Both tints start equal and are replaced by applyToolbarColors during onCreate. themeColor
     * marks the controls and any active mode; accentColor marks the shuffle and repeat indicators
     * when their mode is off.
     */
    private int accentColor = -0x20000001;
    /**
     * Stays -1 until onCreate reads it from SystemUtils. It is passed in when the fallback share
     * hashtag is built.
     */
    int themeId = -1;

    // UI elements
    private SeekBar seekBar;
    /**
     * Each of these views is looked up by its setter on first use and then cached. onStop resets
     * trackTitleView and seekBar to null so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * updatePlayPauseButtons keeps the play and pause buttons in opposite visibility, so only one
     * of them shows at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list showing the playlist's tracks
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager of {@link #recyclerView}
     */
    protected LinearLayoutManager layoutManager;

    // Instance state
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, records which ringtone action (1 ringtone, 2 notification,
     * 3 alarm) and which track index are waiting on a permission answer. Both go back to -1 when
     * the request completes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * the activity loads the JSON copy, expands again on restart and saves the playlist in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start with no saved state. The first of the service connection or
     * refreshPlaylistView to see both a playlist and a service may auto-play track 0, and then
     * clears it.
     */
    private boolean pendingRefresh;
    /**
     * Set when the refresh progress indicator is requested before the refresh menu item exists.
     * onCreateOptionsMenu then starts the indicator.
     */
    private boolean progressActive;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Whether binding to the audio service has been requested
     */
    private boolean bindRequested = false;

    /**
     * Whether the activity is being re-created
     */
    private boolean configChanging;

    /**
     * The activity's own playlist. After connecting it may be replaced by the service's object
     * when both describe the same list. The manager's broadcasts replace it with the loaded or
     * expanded list.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Listener to receive broadcasts from set ringtone service
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Listener to receive broadcasts from playlist manager
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The toolbar's refresh menu item
     */
    private MenuItem refreshMenuItem;

    /**
     * Address of the last track whose lookup ended with a null result. A later live-stream lookup
     * for that same address skips the download and shows the dialog with empty metadata. The value
     * is saved and restored with the instance state.
     */
    private volatile String mLastHtml;

    /**
     * The view of the dialog that displays track information
     */
    private View mTrackInfoView;

    /**
     * Track information shown while {@link #mTrackInfoView} is visible.
     */
    String trackInfoTitle;
    /**
     * These fields are written by fillTrackInfo and read by onPrepareDialog to fill dialog 2. They
     * are kept in the saved instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist, trackInfoYear;

    /**
     * Shoutcast server status shown while {@link #mTrackInfoView} is visible.
     */
    String trackInfoShoutcast;
    /**
     * The description of the track
     */
    String trackInfoDescription;

    /**
     * The scroll position of the track information dialog
     */
    int mTrackInfoScrollY;

    /**
     * The track whose information is being retrieved
     */
    AudioItem mPendingTrackItem;

    /**
     * The task that gets the metadata
     */
    TrackInfoTask mTrackInfoTask;

    /**
     * Whether the track information dialog is showing
     */
    boolean showingTrackInfo;

    /**
     * The visibility that the next blink run applies to the current time view. It flips on every
     * run.
     */
    private boolean mBlinkVisible = false;

    /**
     * Posts track information work to the UI thread
     */
    private final Handler mHandler = new Handler();

    /**
     * The current rotation of the default display
     */
    private int mDisplayRotation = -1;

    /**
     * A single reused Toast, so a new message replaces the text of one already showing instead of
     * queuing another.
     */
    private Toast toast = null;

    /**
     * On connect, the service instance is taken from the binder and the seek bar is refreshed. The
     * two playlists are then reconciled: the activity adopts the service's object when both are
     * the same list, or hands its own list over when the service holds none. On a fresh start,
     * track 0 may then be auto-played.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast expects the local binder of an in-process service. Any other binder type
            // fails here with a ClassCastException.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // If the service is already paused on connect, the current time starts blinking, as it
            // would after a Paused broadcast.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkToggler != null) {
                    blinkToggler.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // A missing or empty service playlist counts as none, so the activity's list is
                // installed. A non-empty list that is a different list is left alone and keeps
                // playing.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // After this assignment both fields refer to one Playlist object, so index
                        // and state changes made through the service are visible here too.
                        playlist = serviceList;

                        // The start position and resume request are reset, as playTrackAt also
                        // does whenever it hands a list to the service.
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);

                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                }

                // refreshPlaylistView runs the same check, and both clear pendingRefresh, so the
                // auto-play happens at most once per fresh start. Example: with the service
                // stopped and a list present, track 0 plays; with the service paused on this same
                // list, nothing starts.
                if (pendingRefresh) {
                    // First start of the activity: play the first track when the service is
                    // stopped, or paused on a different list, as in refreshPlaylistView
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }

            // The icons follow the stored preference modes, because getShuffleMode and
            // getRepeatMode read preferences before any playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("Audio164255_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheUpdater = null;
        }
    };

    /**
     * Makes the current time blink while playback is paused
     */
    private BlinkHelper blinkToggler = new BlinkHelper(new Runnable() {
        // Each run shows or hides the current time according to mBlinkVisible and then flips it,
        // so successive runs alternate. Code that stops the blinking sets the view visible itself,
        // because the last run may have hidden it.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (mBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position and reschedules itself every 1000 ms only while the service
     * reports playing, so a pause or stop ends the loop. updateSeekBar, which the Playing
     * broadcast also calls, starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The service is playing so we need to run again
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns a text with the track title or address,
     * formatted like this, &quot;Listening to <em>foobar</em>&quot;.
     * The returned string is intended to be used for sharing.
     *
     * @param item The track
     * @return The text
     */
    private String buildNowPlayingText(final AudioItem item) {
        // Example: title "T", artist "A", no album and year "Y" give "T (A, Y)". For an address
        // item, a space and its uri follow. An item without a title falls back to its uri alone.
        // The result is wrapped in the listening_to string; an empty result returns an empty
        // string so callers can substitute a fallback.
        String title = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean showArtist = artist != null && artist.length() > 0;
                final boolean showAlbum = album != null && album.length() > 0;
                final boolean showYear = year != null && year.length() > 0;

                // Artist, album and year are joined with commas in that order, skipping empty
                // ones. The parenthesised group is added only when at least one of them is
                // present.
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For address items the address is appended after the title group, so a shared
                // message carries the link.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                final String path = item.uri;
                if (path != null && path.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * The action and track are stored first, because the permission answer arrives later in
     * onRequestPermissionsResult and carries only the request code. Without the permission, a
     * rationale dialog is shown or the permission is requested directly. With it, codes 1, 2 and 3
     * set the track as ringtone, notification or alarm at once; any other code does nothing.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        // Save the request code and track index in case we need to request a permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                Audio164255.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // In the rationale dialog, the positive button requests the permission. The negative
            // button, any other button and cancelling all clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio164255.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, which equals requestCode here, because
                                // this listener runs later from the dialog.
                                ActivityCompat.requestPermissions(Audio164255.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio164255.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted, so the action runs now and the pending pair is
            // cleared right after.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager with a LOAD request for the saved JSON file. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the tracks instead.
     * onCreate passes a max age of 0 when track info is being restored and DateUtils.DAY_IN_MILLIS
     * (86,400,000 ms) otherwise.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.action.LOAD",
                null, Audio164255.this, Audio164255_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME",
                "Audio164255_playlist.json");

        // Maximum age for playlist in milliseconds
        serviceIntent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(serviceIntent);
    }

    /**
     * Fills the track information fields from the track and the retrieved metadata
     */
    private void fillTrackInfo(final AudioItem item, final DownloadResult result) {
        // Without usable metadata, only the item's own title is shown and the status section stays
        // empty, so onPrepareDialog hides that section.
        if (result != null && result != DownloadResult.empty()) {
            final String nl = System.getProperty("line.separator");
            // A retrieved title goes under the item title with a blank line between them: "T", two
            // line separators, then the retrieved text.
            if (result.getTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + result.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Only a live stream has a status: nonzero is reported as online, zero as offline,
            // followed by listener counts and bitrate on separate lines.
            trackInfoShoutcast = !item.type.isLiveStream() ? "" : (result.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + nl
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year come from a file's or an address's tags; for a live stream or
        // no result they stay empty, so the dialog hides those sections.
        final boolean hasTags = result != null && result != DownloadResult.empty()
                && !item.type.isLiveStream();
        // Null or empty values make onPrepareDialog hide the matching section.
        trackInfoArtist = hasTags ? result.artist : "";
        trackInfoAlbum = hasTags ? result.album : "";
        trackInfoYear = hasTags ? result.year : "";
        // The description comes from the playlist item itself, so it still shows when the lookup
        // fails.
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are cleared first, so onSaveInstanceState and the progress
     * dialog's cancel listener no longer see a lookup in flight. The dialog swap is posted to the
     * handler, so it runs on the thread that created the activity even when a task callback calls
     * this method.
     */
    private void showTrackInfo(
            final AudioItem item, final DownloadResult result) {
        mTrackInfoTask = null;
        mPendingTrackItem = null;

        if (mHandler != null) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // removeDialog destroys the progress dialog instead of only hiding it.
                            // The next lookup therefore gets a fresh dialog through onCreateDialog
                            // and onPrepareDialog.
                            removeDialog(3);

                            // The fields are filled before showDialog because onPrepareDialog
                            // reads them to populate the view.
                            fillTrackInfo(item, result);

                            // A new result starts at the top; only recreation restores a saved
                            // offset.
                            mTrackInfoScrollY = 0;

                            showingTrackInfo = true;
                            // On first use this creates the dialog through onCreateDialog.
                            // onPrepareDialog then fills it each time it is shown.
                            showDialog(2);

                            // A failed lookup's address is recorded, so it is not fetched again
                            // until another one fails.
                            if (result == null) {
                                mLastHtml = item.uri;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Sets the shuffle mode toggle button icon based on the current mode
     *
     * @param mode The current mode
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        // SEQUENTIAL and unknown modes get the accent tint with the plain drawable. SHUFFLE keeps
        // the current drawable and switches to the theme tint to mark the mode as active.
        final ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the playlists and stores it.
     *
     * @param mode    The new mode
     * @param message The text to show as a toast, may be null
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String message) {
        // The activity's list is shuffled at once so the list view shows the new order. The mode
        // is also stored on the service's list and in preferences.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameTracks does not match it with
                // the activity's list, which was shuffled just above.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Preferences are the source of truth, because getShuffleMode reads this key first, so the
        // toggle survives restarts. commit writes synchronously before the toast appears.
        final SharedPreferences prefs = getSharedPreferences("com.pelralor.lagu.lagu.persebaya.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode toggle button icon based on the current mode
     *
     * @param mode The current mode
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        // OFF and unknown modes use the plain repeat icon with the accent tint. ONE_TRACK switches
        // to the repeat-one icon and ALL_TRACKS keeps the plain one; both are tinted with
        // themeColor to mark an active mode.
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(
                            Audio164255.this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores it.
     *
     * @param mode    The new mode
     * @param message The text to show as a toast, may be null
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String message) {
        // Applies the mode to the service, to the activity's list and to the REPEAT_MODE
        // preference, which getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getSharedPreferences("com.pelralor.lagu.lagu.persebaya.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a cancelable confirmation dialog
     *
     * @param message The message to show
     * @param onClick The listener for the dialog's buttons
     * @param onCancel The listener for when the dialog is cancelled
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClick,
                                   final DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one click listener, which tells them apart by its which argument.
        // Pressing back or touching outside calls the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows the play or the pause button.
     *
     * @param playing <code>true</code> if the player is playing, <code>false</code> otherwise
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only when the service is playing this activity's own list. If it
        // plays another list, or nothing, the play button shows instead.
        final boolean visible =
                (playing && isPlayingOwnPlaylist());

        // Looked up lazily, because the button may not be cached yet when this runs.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the cached file of the specified track exists
     */
    private boolean isCachedFileAvailable(final String path) {
        // A track counts as cached only when the cache service is present, the path is non-empty,
        // and a file exists on disk at the path the cache service gives for it.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * A null address counts as already tried, so a live stream without an address gets the
     * empty-metadata dialog instead of a download.
     */
    private boolean isDifferentHtml(final String path) {
        return path != null && !path.equals(mLastHtml);
    }

    /**
     * Uses the same pending pair as requestStoragePermission. The positive button opens the system
     * screen that grants this package write-settings access. Its return is handled in
     * onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST, which then continues with the
     * storage step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Save the request code and track index in case we need to request a permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog,
                                      final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelralor.lagu.lagu.persebaya"));

                        Audio164255.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the index of the
     * track that the service is playing
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Installs a reloaded list in the service while keeping its current track. If the
        // service's list fails isEqualTo against the activity's field and also fails isSameAs
        // against the new list, nothing is installed and the service keeps its own. When only
        // isSameAs matches, the service's index is carried over if it still points at the playing
        // item. Otherwise the playing item is searched for in the new list, first as an item and
        // then by uri.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index is -1 while track X plays; if X is found
                    // at position 5 of the new list, 5 becomes the new current index. If neither
                    // search finds X, the index stays -1.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // The isValidIndex guard leaves the new list's own current index in place when
                    // no match was found.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the list rows show the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached in every case except the early return above, including when the service has
            // no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one shared toast is reused with the new
     * text.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio164255.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the specified color to the playback controls
     *
     * @param textColor The toolbar's text color, or -1 to use the theme's
     */
    private void applyToolbarColors(final int textColor) {
        // A value of -1 means "use the theme": themeColor becomes the primary text color of the
        // toolbar theme, and stays unchanged if that attribute resolves to 0. Any other value is
        // used as it is. accentColor then starts equal to themeColor and becomes the toolbar
        // theme's secondary text color when that theme resolves.
        if (textColor == -1) {
            final int toolbarThemeId = ThemeUtils.getThemeResId(
                    Audio164255.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.wrapTheme(Audio164255.this, toolbarThemeId));
            }
        } else {
            themeColor = textColor;
        }

        accentColor = themeColor;
        final int accentThemeId = ThemeUtils.getThemeResId(
                Audio164255.this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.wrapTheme(Audio164255.this, accentThemeId),
                    themeColor);
        }

        // Media controls
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        // The playback buttons, title and both time labels take themeColor. Shuffle and repeat
        // take accentColor until updateShuffleIcon or updateRepeatIcon retints an active mode.
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(themeColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }
        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    /**
     * Asks the ringtone service to use the specified track as a ringtone,
     * notification or alarm sound
     *
     * @param trackIndex   The index of the track
     * @param ringtoneType One of the {@link RingtoneManager} types
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // Checks, in this order: external storage is mounted, a playlist exists, the index is
        // valid, the track is not a live stream, and, for the ringtone type only, the device has
        // phone capability. Any failure shows a long toast naming the reason. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio164255.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio164255.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // This service reports back with RINGTONE_SET or ERROR broadcasts, for
                        // which SetRingtoneReceiver is registered in onStart.
                        Intent intent = new Intent(Audio164255.this, SetRingtoneService.class);
                        intent.putExtra("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio164255.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio164255.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio164255.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the <em>Total Time</em> TextView with the specified string
     *
     * @param text The text to set
     */
    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the selected track.
     * Called by the list's click handler, and by the context menu items.
     * @param trackIndex The index of the selected track
     */
    private void playTrackAt(final int trackIndex) {
        // The index is applied to the activity's list, but the item is read from the adapter. If
        // the adapter is missing or returns no item, nothing is started.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            // Without a service reference nothing starts, because the intent's action and class
            // come from the service object.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                audioService.setResumeRequested(false);

                // Before the play action names the track index, the service receives this list
                // with start position 0 and no resume request.
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio164255.this, audioService.getClass());

                intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.TRACK_INDEX", trackIndex);

                // The service is started before binding, and a started service keeps running after
                // the activity unbinds in onStop until it is stopped.
                startService(intent);

                // Forget previous selected track label
                trackTitleView = null;

                // Bind to the service that was just started if not connected yet.
                if (!serviceBound) {
                    // trackTitleView was cleared above, so updateSeekBar reads the title from the
                    // service again. That happens through the connection callback when a bind is
                    // needed here, or directly otherwise.
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Sets the <em>Current Time</em> TextView with the specified string
     *
     * @param text The text to set
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            // Callers in this activity pass only the three types above; any other value throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Starts the playlist manager expanding the playlist and
     * starts an indeterminate progress indicator.
     */
    private void expandPlaylist() {
        // Expands the tracks named in the resource arrays through the playlist manager and shows
        // the refresh progress meanwhile. The skeleton playlist reaches the manager through a
        // static setter, not through the intent. SAVE_AFTER_EXPANDING asks the manager to write
        // the JSON file afterwards. A PLAYLIST_EXPANDED broadcast, or an error with status
        // ERROR_EXPANDING, stops the indicator in the receiver.
        final Intent serviceIntent = new Intent("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio164255_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio164255.this);
        builder.path = "Audio164255/playlist_635290_647135_164255";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The modes come from preferences, so the expanded list starts with the current shuffle
        // and repeat settings.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // Hand the playlist over to the manager before it expands it
        Audio164255_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio164255_track_files);
        serviceIntent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio164255_track_titles);
        serviceIntent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio164255_track_descriptions);
        serviceIntent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio164255_track_types);
        serviceIntent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME",
                "Audio164255_playlist.json");
        serviceIntent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);

        startRefreshIndicator();
    }

    /**
     * Sets the <em>Now Playing</em> TextView with the specified string
     *
     * @param text The text to set
     */
    private void setTrackTitle(final String text) {
        // statusText is kept even when the view is missing, so onSaveInstanceState saves the label
        // and onCreate restores it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets or updates the list's adapter and restores the list position
     */
    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as both the selection listener and
        // the context-menu listener; later calls only swap the playlist. The list then scrolls to
        // the listIndex saved by savePlaybackState, or 0 if none was saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Audio164255.this,
                        this, this,
                        playlist, R.layout.audio_list_row_audio164255));
            } else {
                final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // Example: on a fresh start, track 0 plays if the service is stopped or paused on
            // another list. Nothing starts if the service is playing any list or is paused on this
            // one. In every case pendingRefresh is cleared.
            if (pendingRefresh && playlist != null && audioService != null) {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * REPEAT_MODE is read with OFF as the default, so a first run gives OFF. An unknown stored
     * name makes valueOf throw IllegalArgumentException. The fallback chain below is used only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getSharedPreferences("com.pelralor.lagu.lagu.persebaya.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Uses the same scheme as getRepeatMode, with the key PLAYLIST_MODE and the default
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getSharedPreferences("com.pelralor.lagu.lagu.persebaya.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the list position and the playlist's state in the preferences
     */
    private void savePlaybackState() {
        // Saves the first fully visible row so refreshPlaylistView can scroll back to it; -1,
        // meaning no row is fully visible, is stored as 0. This uses the activity's own
        // getPreferences file, separate from the shared mode preferences. Player state and current
        // track are stored only when a playlist exists.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns whether the {@link AudioService} is playing this activity's playlist
     *
     * @return <code>true</code> if the audio service and this activity use
     * the same playlist, <code>false</code> otherwise
     */
    private boolean isPlayingOwnPlaylist() {
        // Most UI updates depend on this check. Broadcasts, seeking and the play/pause display are
        // ignored or reset when the service plays another list or none.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Only needed on Marshmallow and above
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as a phone. PHONE_TYPE_NONE hides the ringtone menu entry
     * and makes setAsRingtone refuse the ringtone type.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress indicator in the refresh action, or remembers to
     * show it once the action exists
     */
    private void startRefreshIndicator() {
        // If the refresh menu item exists, its action view becomes the indeterminate progress
        // layout. Otherwise progressActive records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // The deferred flag is also cleared, so a later onCreateOptionsMenu does not restart the
        // indicator.
        progressActive = false;
    }

    /**
     * Refreshes the seek bar, time labels, title and play/pause buttons from the service. The bar
     * is looked up again on every call because onStop clears it. The bar is enabled only for the
     * service's own list; once the service is prepared its max becomes the track duration, and the
     * one-second poll starts while it plays.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOwnPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is read from the service only when the view reference was cleared,
                    // as playTrackAt and onStop do. A label set by a broadcast is therefore not
                    // overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A value of -1 from getPosition or getDuration shows as 0 on the bar and 0:00
                    // in the label.
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only touch changes trigger a seek, so
                // the poll's own setProgress calls do not feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                                        final boolean fromTouch) {
                        // Ignore programmatic updates
                        if (fromTouch && audioService != null) {
                            if (isPlayingOwnPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or with another list playing, the bar is disabled and the
                // buttons keep their current visibility.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the current playlist so it can be loaded the next time
     */
    private void savePlaylist() {
        // Hands the current list to the manager through the static setter, then requests a SAVE
        // into the same JSON file that startPlaylistLoad reads.
        final Intent serviceIntent = new Intent("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.action.SAVE",
                null, Audio164255.this, Audio164255_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME",
                "Audio164255_playlist.json");

        // Hand the playlist over to the manager before it saves it
        Audio164255_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    @Override
    public final void onTrackSelected(final int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // The context menu encodes the action in the group id and the track index in the item id,
        // and onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires phone capability, matching the check in
            // setAsRingtone.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(Audio164255.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // resultCode is not used here; the write-settings permission is checked again directly. If
        // it is now granted and a request is pending, the storage permission step follows;
        // otherwise the pending pair is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // Continue with the storage permission
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the activity's current index, or 0 without a playlist, along with
            // PLAYER_TYPE 0. Unlike playTrackAt, it leaves the service's resume request unchanged.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio164255.this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause, and stop below, go straight to the service as action intents, whatever
                // list it is playing.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio164255.this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio164255.this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are delegated to it.
                // Otherwise only the activity list's cursor moves and the rows redraw, without
                // starting playback.
                if (isPlayingOwnPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio164255.this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio164255.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio164255.this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio164255.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-state toggle: SEQUENTIAL switches to SHUFFLE and any other mode to
                // SEQUENTIAL, with a toast naming the result.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result;
        // The item id carries the track index set by onCreateTrackContextMenu, and -1 hands the
        // item to the parent. The group id picks the action. Handled groups return true and
        // unknown groups go to the parent.
        final int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs two grants in turn: write-settings access, which is
                    // required only from API 23 (M) on, and then storage.
                    // requestWriteSettingsPermission continues with the storage step from
                    // onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            final AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                String messageToSend = buildNowPlayingText(playlistItem);
                                // If buildNowPlayingText returns an empty text, it is replaced by
                                // the listening_to string wrapped around the app hashtag.
                                if (messageToSend.length() == 0) {
                                    messageToSend = getString(R.string.listening_to,
                                            SystemUtils.getHashtag(Audio164255.this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageToSend);
                            } else {
                                Toast.makeText(Audio164255.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(Audio164255.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            // Only records the item and shows progress dialog 3. onPrepareDialog
                            // starts the lookup, and showTrackInfo later swaps in the result
                            // dialog.
                            mPendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        // Live streams and items that isDownloadable rejects are not downloaded.
                        // With a cache service reference the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the address and the AUTOPLAY flag,
                        // which is true here and false in group 12.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);
                                // break leaves the switch and skips the intent fallback; the
                                // method still returns true.
                                break;
                            }
                            final Intent cacheIntent = new Intent("com.pelralor.lagu.lagu.persebaya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, false);
                                break;
                            }
                            final Intent cacheIntent = new Intent("com.pelralor.lagu.lagu.persebaya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the cache service reference; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both just play the track.
                case 14:
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;

                case 16:
                    // Pause and stop act only when the service plays this list and this row is its
                    // current track, so the entry cannot pause a different song.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);

                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio164255.this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);

                        startService(new Intent(audioService.getStopAction(), null,
                                Audio164255.this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Reset the playback position of the track
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the current track, the service seeks to 0 and the cache progress is
                        // reset as well. For another track only the stored cache progress is
                        // reset, which needs the cache service. The rows redraw only when
                        // something changed.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumeRequested(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                // Deletion goes through the cache service reference when it
                                // exists, otherwise through a DELETE intent carrying the track
                                // address.
                                audioCacheService.deleteCache(item1.uri);
                                break;
                            }
                            final Intent cacheIntent = new Intent("com.pelralor.lagu.lagu.persebaya.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio164255_activity_title);

        // The playback controls are inflated from a ViewStub. NO_ID keeps the inflated root's own
        // layout id, and a null inflate result hides the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button that is found sends its clicks to onClick, which tells them apart by view
        // id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Used without a null check here and in many later places, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that the list's own size does not change with its adapter content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = SystemUtils.getThemeId(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info and UI state written by onSaveInstanceState, so the keys must
        // match between the two methods. restoringTrackInfo is true when a lookup was in flight or
        // the dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastHtml = savedInstanceState.getString("LastBad7Html");
            mPendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = mPendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Only a fresh start auto-plays track 0, once both the list and the service are ready.
        pendingRefresh = savedInstanceState == null;

        // When the manager is not already loading, an expandable list is requested from the
        // manager, and a plain list is built at once from the resource arrays. While a load is in
        // progress, nothing new starts: the expandable flag is recomputed only on a fresh start,
        // and the indicator shows if the manager is expanding.
        if (!Audio164255_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio164255_track_types,
                    R.array.Audio164255_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A playlist up to one day old is reused unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio164255/playlist_635290_647135_164255";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio164255_track_files,
                        R.array.Audio164255_track_titles,
                        R.array.Audio164255_track_descriptions,
                        R.array.Audio164255_track_types);
                // The built list carries the stored shuffle and repeat modes and this class's
                // name, as in expandPlaylist.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio164255_track_types, R.array.Audio164255_track_files);
            }
            if (Audio164255_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            mDisplayRotation = defaultDisplay.getRotation();
        }
        // Applies the initial tint from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in mTrackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. Both OK and cancel clear
            // showingTrackInfo, which onSaveInstanceState saves.
            case 2:
                mTrackInfoView = LayoutInflater.from(Audio164255.this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio164255.this)
                        .setCancelable(true)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialogInterface,
                                                              final int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(final DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio164255.this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup task and discards the dialog, but only when a task
                // exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareMenuVisible, the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A progress request that was deferred
        // because the item was missing starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled, and its references are dropped as the activity goes away.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Prefers the service's now-playing text when the service is prepared, skipping the
            // no_track placeholder, then appends the uri of an address item. This uses the
            // service's track even when it plays another list. Otherwise the activity's current
            // item is described, and an empty result falls back to the hashtag text.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                final String messageToSend = text.length() == 0
                        ? getString(R.string.listening_to, SystemUtils.getHashtag(Audio164255.this, themeId))
                        : text;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageToSend);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio164255.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because expansion replaces the list and
                // refreshPlaylistView scrolls back to it.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // Reported as unhandled, so the parent's onOptionsItemSelected also receives it.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items count as handled only when a playlist exists. Without one nothing
            // changes and the parent receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio164255.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved whenever the activity leaves the foreground, for
        // refreshPlaylistView on the next start.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (heading, divider line and text) shows only when its field is non-empty; an
        // empty or null field hides all three. The title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && mTrackInfoView != null) {

                final TextView titleHeading = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleHeading != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleHeading.setText(trackInfoTitle);
                    } else {
                        titleHeading.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistSection = mTrackInfoView.findViewById(R.id.artist_heading);
                final View artistSectionLine = mTrackInfoView.findViewById(R.id.artist_line);
                final TextView artistDetails = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistSection != null) {
                        artistSection.setVisibility(View.VISIBLE);
                    }
                    if (artistSectionLine != null) {
                        artistSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (artistDetails != null) {
                        artistDetails.setText(trackInfoArtist);
                        artistDetails.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistSection != null) {
                        artistSection.setVisibility(View.GONE);
                    }
                    if (artistSectionLine != null) {
                        artistSectionLine.setVisibility(View.GONE);
                    }
                    if (artistDetails != null) {
                        artistDetails.setVisibility(View.GONE);
                    }
                }

                final View albumSection = mTrackInfoView.findViewById(R.id.album_heading);
                final View albumSectionLine = mTrackInfoView.findViewById(R.id.album_line);
                final TextView albumDetails = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumSection != null) {
                        albumSection.setVisibility(View.VISIBLE);
                    }
                    if (albumSectionLine != null) {
                        albumSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (albumDetails != null) {
                        albumDetails.setText(trackInfoAlbum);
                        albumDetails.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumSection != null) {
                        albumSection.setVisibility(View.GONE);
                    }
                    if (albumSectionLine != null) {
                        albumSectionLine.setVisibility(View.GONE);
                    }
                    if (albumDetails != null) {
                        albumDetails.setVisibility(View.GONE);
                    }
                }

                final View yearSection = mTrackInfoView.findViewById(R.id.year_heading);
                final View yearSectionLine = mTrackInfoView.findViewById(R.id.year_line);
                final TextView yearDetails = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearSection != null) {
                        yearSection.setVisibility(View.VISIBLE);
                    }
                    if (yearSectionLine != null) {
                        yearSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (yearDetails != null) {
                        yearDetails.setText(trackInfoYear);
                        yearDetails.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearSection != null) {
                        yearSection.setVisibility(View.GONE);
                    }
                    if (yearSectionLine != null) {
                        yearSectionLine.setVisibility(View.GONE);
                    }
                    if (yearDetails != null) {
                        yearDetails.setVisibility(View.GONE);
                    }
                }

                final View shoutcastSection = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastSectionLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastDetails = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastSection != null) {
                        shoutcastSection.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSectionLine != null) {
                        shoutcastSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDetails != null) {
                        shoutcastDetails.setText(trackInfoShoutcast);
                        shoutcastDetails.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastSection != null) {
                        shoutcastSection.setVisibility(View.GONE);
                    }
                    if (shoutcastSectionLine != null) {
                        shoutcastSectionLine.setVisibility(View.GONE);
                    }
                    if (shoutcastDetails != null) {
                        shoutcastDetails.setVisibility(View.GONE);
                    }
                }

                final View descriptionSection = mTrackInfoView.findViewById(R.id.description_heading);
                final View descriptionSectionLine = mTrackInfoView.findViewById(R.id.description_line);
                final TextView descriptionDetails = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionSection != null) {
                        descriptionSection.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSectionLine != null) {
                        descriptionSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDetails != null) {
                        descriptionDetails.setText(trackInfoDescription);
                        descriptionDetails.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out.
                        // mTrackInfoScrollY is 0 after a fresh lookup and holds the saved offset
                        // after recreation. The offset is restored only when a description exists.
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Restore the scroll position if the activity was re-instantiated
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionSection != null) {
                        descriptionSection.setVisibility(View.GONE);
                    }
                    if (descriptionSectionLine != null) {
                        descriptionSectionLine.setVisibility(View.GONE);
                    }
                    if (descriptionDetails != null) {
                        descriptionDetails.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup behind progress dialog 3. Managed dialogs restored after
            // recreation pass through here again, so a saved pending item restarts its lookup.
            // Every branch ends in showTrackInfo, which removes this dialog and shows dialog 2.
            final AudioItem pendingItem = mPendingTrackItem;
            if (pendingItem != null) {
                // Live streams are downloaded unless the address is the one whose last lookup
                // failed. Assets are read from the application package through a file descriptor,
                // and all other items go to UrlInfoTask.
                if (pendingItem.type.isLiveStream()) {
                    if (isDifferentHtml(pendingItem.uri)) {
                        // Keep track of the record that is currently being retrieved.
                        mPendingTrackItem = pendingItem;

                        final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(final DownloadResult result) {
                                showTrackInfo(pendingItem, result);
                            }
                        };

                        final Downloader downloader = new Downloader(streamListener);
                        mTrackInfoTask = downloader;
                        downloader.execute(pendingItem.uri);
                    } else {
                        showTrackInfo(pendingItem, DownloadResult.empty());
                    }
                } else {
                    mPendingTrackItem = pendingItem;

                    final TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(final DownloadResult result) {
                            showTrackInfo(pendingItem, result);
                        }
                    };

                    if (pendingItem.isAsset()) {
                        final AudioFileInfoTask fileInfoTask = new AudioFileInfoTask(fileListener);
                        mTrackInfoTask = fileInfoTask;
                        try {
                            final String fileName = pendingItem.uri;
                            final String folder = playlist.folder;
                            // Example: folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            final String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            // openFd throws an IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            fileInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException ioe) {
                            // The failure still opens the info dialog, with a null result, which
                            // records the address in mLastHtml.
                            ioe.printStackTrace();
                            mTrackInfoTask = null;
                            mPendingTrackItem = null;

                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(pendingItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        final UrlInfoTask urlInfoTask = new UrlInfoTask(fileListener);
                        mTrackInfoTask = urlInfoTask;
                        urlInfoTask.execute(pendingItem.uri);
                    }
                }
            } else if (mHandler != null) {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed on a later pass of the handler.
                mHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Runs before the menu shows, so the checked radio items follow the stored modes even after
     * the toolbar buttons changed them. Any shuffle mode other than SEQUENTIAL checks the "on"
     * item, and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Codes 1 to 3 use the track stored in pendingTrackIndex, because the result carries only
        // the code. An empty grantResults array, as for an interrupted request, counts as a
        // denial. The pending pair is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists act on restart. A list the manager last expanded is expanded
        // again, a saved list is reloaded if it is at most a day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio164255_PlaylistManager.getStatus(Audio164255.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reuse a saved playlist up to one day old
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a lookup is running, so onCreate can tell from its
        // presence whether to restore the lookup.
        if (mPendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingTrackItem);
        }
        outState.putString("LastBad7Html", mLastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // left out and onCreate reads 0.
        if (showingTrackInfo && mTrackInfoView != null) {
            final View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These flags restore the deferred progress request, the refresh item and the expandable
        // state in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio164255.this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            // bindRequested prevents a second bindService between the request and the connection
            // callback; onStop unbinds in either state.
            bindRequested = true;
            Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya.audio.action.START",
                    null, Audio164255.this, AudioService.class);

            // Sends the same PLAYER_TYPE 0 extra as the play button.
            intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelralor.lagu.lagu.persebaya.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelralor.lagu.lagu.persebaya.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService is kept across onStop, so this can refresh from the earlier reference
        // before the new connection arrives. With no reference it only disables the bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expanded playlist unless the manager is already saving it
        if (playlistExpandable && !Audio164255_PlaylistManager.isSaving(Audio164255.this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection completed or was only requested, and resets both flags so
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The dropped view references are looked up again on their next use.
        trackTitleView = null;
        seekBar = null;

        // Clears the indicator and its deferred flag; the menu item itself stays referenced.
        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // A background of -1 means no color. Otherwise the playback control bar takes the toolbar
        // color. The foreground is applied in both cases, and -1 selects the theme's colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Playback controls
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for broadcasts from {@link SetRingtoneService}
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent i) {
        }
    }

    /**
     * Receiver for broadcasts from {@link Audio164255_PlaylistManager}
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's answers. Loaded and expanded lists are adopted with the stored
         * modes, synced into the service, shown, and their icons updated. A loaded list is also
         * saved back, and the seek bar and blinking are refreshed. PLAYLIST_NOT_LOADED starts an
         * expansion, and an ERROR with status ERROR_EXPANDING stops the indicator.
         */
        @Override
        public void onReceive(final Context context, final Intent i) {
            boolean sync = true;
            final String action = i.getAction();
            if ("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // sync is decided against the previous activity list, before it is replaced below.
                // Example: no service gives false, and a service holding a different list gives
                // false; a service with no list, or with the same list, gives true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list comes from the manager's static holder, not from the intent. If the
                // holder is null, everything stays unchanged.
                Playlist currentPlaylist = Audio164255_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already have installed the list. The sync step below
                    // installs it again and resets the start position, but only when audioService
                    // was non-null at the check above.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the adopted list back through the manager.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Restarts the blinking when the list arrives while the service is paused on
                    // it.
                    if (audioService != null && isPlayingOwnPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkToggler != null) {
                            blinkToggler.start();
                        }
                    }
                }
            } else if ("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Time to expand the playlist
                expandPlaylist();
            } else if ("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio164255_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide the progress indicator when the playlist is expanded
                stopRefreshIndicator();
            } else if ("com.pelralor.lagu.lagu.persebaya.Audio164255.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is parsed with valueOf, so an unknown name throws
                // IllegalArgumentException. Only ERROR_EXPANDING has an effect.
                String status = i.getStringExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from {@link AudioCacheService}
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent i) {
        }
    }

    /**
     * Receiver for broadcasts from {@link AudioService}
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent i) {
            final String action = i.getAction();
            // Every broadcast is ignored unless the service plays this activity's list, so
            // playback of another list leaves these controls alone.
            if (isPlayingOwnPlaylist()) {
                if ("com.pelralor.lagu.lagu.persebaya.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum name and is parsed with valueOf.
                    final String stateString = i.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.STATE");
                    switch (AudioService.PlayerState.valueOf(stateString)) {
                        // Preparing shows the pause button and resets the bar and time, since the
                        // new track has not started yet.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkToggler != null && currentTimeView != null) {
                                blinkToggler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped shows the play button and resets the bar, time and blinking. It
                        // also blanks the title unless the title already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkToggler != null && currentTimeView != null) {
                                blinkToggler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing restarts the bar and its poll through updateSeekBar.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinkToggler != null && currentTimeView != null) {
                                blinkToggler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and makes the current time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkToggler != null) {
                                blinkToggler.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // The rows redraw after any state change so they reflect the service's state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelralor.lagu.lagu.persebaya.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        final int position = i.getIntExtra("com.pelralor.lagu.lagu.persebaya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.pelralor.lagu.lagu.persebaya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. Non-empty text is blanked while the
                    // service is stopped and the label shows something other than no_track.
                    // Example: stopped, label "X", text "Y" clears the label.
                    String icyText = i.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.NOW_PLAYING_TEXT");
                    if (icyText != null && icyText.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            icyText = "";
                        }
                    } else {
                        icyText = getString(R.string.no_track);
                    }
                    setTrackTitle(icyText);
                } else if ("com.pelralor.lagu.lagu.persebaya.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String errorMessage = i.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the
     * cached files and the player's state
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute dereference it
         * without a check.
         */
        Audio164255 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            // Works only when both a playlist and a cache service exist. With an audio service it
            // also corrects the playing states; without one it only clears stale downloaded flags.
            // Returns whether any entry changed.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean autoCache = CachePrefs.isCachingEnabled();
                final boolean retryFailedDownloads = CachePrefs.isAllowed();
                if (activity.audioService != null) {
                    final boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list, AudioItem.empty() is compared instead. The later
                    // current-track checks also require sameList, so no track counts as current in
                    // that case.
                    final AudioItem playingItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass, so the cancel in onStop ends it
                    // early.
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        final AudioItem track = activity.playlist.getItem(ii);
                        if (track != null) {
                            final String path = track.uri;
                            final boolean isCurrent = track.isSameTrack(playingItem);
                            if (activity.audioCacheService.contains(path)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // The downloaded flag is cleared unless caching is enabled and the
                                // file exists. Example: with caching on and the file present, the
                                // flag stays; if the file was deleted, or caching is off, the flag
                                // is cleared and a change is recorded.
                                if (cacheItem.downloaded && !(autoCache && activity.isCachedFileAvailable(path))) {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are requested again when retries are allowed,
                                // without recording a change. A PLAYING or STREAMING entry on any
                                // track other than this list's current one becomes STOPPED.
                                if (retryFailedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry becomes STREAMING or PLAYING depending on
                            // how the service plays it, or PAUSED. A stopped service leaves it as
                            // it is.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are corrected, by the
                    // same rule as above.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        final AudioItem track = activity.playlist.getItem(ii);
                        if (track != null) {
                            final String path = track.uri;
                            if (activity.audioCacheService.contains(path)
                                    && activity.audioCacheService.getItem(path).downloaded
                                    && !(autoCache && activity.isCachedFileAvailable(path))) {
                                activity.audioCacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // The list redraws only when something changed and the task was not cancelled. The
            // result is cast to Boolean and unboxed, so doInBackground must return a Boolean.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
