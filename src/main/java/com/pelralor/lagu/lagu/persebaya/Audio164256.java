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
 * Acts as the click listener for the control buttons and as the adapter's track selection and
 * context menu listener; updateTrackList passes this activity for all three roles when it creates
 * the AudioListAdapter.
 */
public class Audio164256 extends AndromoActivity implements android.view.View.OnClickListener, AudioListAdapter.TrackSelectionListener, AudioListAdapter.ContextMenuListener
{
    /**
     * The screen's playlist. It is replaced wholesale when the manager broadcasts a loaded or
     * expanded playlist, and onServiceConnected swaps in the service's own instance when the two
     * are the same, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service connection drops.
     */
    private AudioCacheStore cacheUpdater;
    /**
     * Theme id, -1 until onCreate resolves it; share text uses it to pick the hashtag when a track
     * gives no text of its own.
     */
    int themeId;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and compared against the no_track string by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * True when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then shows the spinner. Saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable, since only
     * an expandable playlist can be refreshed through the manager.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first track is played once both the playlist and the service are ready,
     * checked in onServiceConnected and updateTrackList, each of which clears it after acting.
     */
    private boolean refreshPending;
    /**
     * True when the track resources describe a playlist the manager must expand; it decides
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Bound playback service, null until onServiceConnected and again after onDestroy; most
     * methods test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference. Its activity field
     * must be set before it runs, because doInBackground reads everything through that field.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean firstLaunch = true;
    /**
     * True from onServiceConnected until disconnect or onStop; playTrackAt binds again when it is
     * false.
     */
    private boolean serviceBound;
    /**
     * Marks a bindService call not yet undone, so onStart does not bind twice and onStop unbinds
     * even before the connection callback has arrived.
     */
    private boolean bindRequested;
    private boolean cacheBound;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Feature switches, all true from the constructor; they decide which context menu entries are
     * added and whether the matching handlers act.
     */
    private boolean allowRingtone;
    private boolean allowNotificationSound;
    private boolean allowAlarmSound;
    private boolean allowShare;
    private boolean showShareAction;
    /**
     * The options menu's refresh item, or null when the menu is not built yet or refresh was
     * removed; the progress methods fall back to refreshSpinning when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * The view fields below are looked up lazily and cached. onStop clears titleView and seekBar
     * so they are found again after restart, and playTrackAt clears titleView so the next
     * updateSeekBar rewrites the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no request is waiting. They hold the menu type 1 to 3 and the track index while the
     * write settings screen or the storage permission prompt is in progress.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog each time that dialog
     * is shown.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up; it is saved in the bundle so the dialog content and
     * scroll position can be rebuilt.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while progress dialog 3 shows. It is saved under
     * GettingTrackInfo, and onCreate treats its presence as track info being restored.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or in onDestroy, and
     * cleared when its listener reports.
     */
    TrackInfoTask infoTask;
    /**
     * Texts shown in the track info dialog; an empty or null value hides its section in
     * onPrepareDialog. All are saved and restored through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Address of the last live stream whose lookup returned no result; isNewHtml compares against
     * it to skip a repeat fetch. Declared volatile, so a write made on one thread is seen by reads
     * on another.
     */
    volatile String lastBadHtml;
    /**
     * One toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing a second toast.
     */
    private Toast toast;
    /**
     * activeColor tints play, pause, prev, next, the time and title texts, and the shuffle and
     * repeat icons when on; inactiveColor tints those two icons when off.
     */
    private int activeColor;
    private int inactiveColor;
    private int toolbarColor;
    /**
     * Phase of the paused blink: the next tick shows the time when true and hides it when false.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so it posts to that thread's looper; info fetch results are
     * posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate, -1 when the display could not be read.
     */
    private int displayRotation;

    /**
     * On connect it adopts the service, refreshes the seek bar, resolves which playlist both sides
     * use and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Each later call in this callback relies on audioService being set here first.
            Audio164256.this.audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            Audio164256.this.serviceBound = true;
            Audio164256.this.updateSeekBar();
            // A paused service starts the blink so the current time flashes, matching what the
            // receiver does on a Paused broadcast.
            if (Audio164256.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio164256.this.blinker != null) {
                    Audio164256.this.blinker.start();
                }
            }
            // Three outcomes: the service holds a non-empty playlist that is the same as ours and
            // we adopt its instance; it holds nothing or an empty list and gets ours; it holds a
            // different list and both are left as they are.
            if (Audio164256.this.playlist != null && Audio164256.this.audioService != null) {
                final Playlist servicePlaylist = Audio164256.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and state, so the
                    // list highlights what is actually playing.
                    if (Audio164256.this.playlist.isSameAs(servicePlaylist)) {
                        Audio164256.this.playlist = servicePlaylist;
                        // Playback from here starts at the track beginning and any pending resume
                        // is cancelled.
                        Audio164256.this.audioService.startPosition = 0;
                        Audio164256.this.audioService.setResumeRequested(false);
                        final AudioListAdapter adapter = (AudioListAdapter)Audio164256.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no tracks takes ours, rewound to the start, so a later play
                    // intent has something to play.
                    Audio164256.this.audioService.setPlaylist(Audio164256.this.playlist);
                    Audio164256.this.audioService.startPosition = 0;
                    Audio164256.this.audioService.setResumeRequested(false);
                }
                // A first-track play requested before the service connected runs now and is then
                // cleared so it happens once.
                if (Audio164256.this.refreshPending) {
                    Audio164256.this.playTrackAt(0);
                    Audio164256.this.refreshPending = false;
                }
            }
            // Icons are drawn from the stored preferences rather than from either playlist, since
            // the preferences hold the user's last choice.
            Audio164256.this.updateShuffleIcon(Audio164256.this.loadShuffleMode());
            Audio164256.this.updateRepeatIcon(Audio164256.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            Audio164256.this.serviceBound = false;
        }
    };

    /**
     * Binds to the cache service, which onContextItemSelected and CacheSyncTask use when it is
     * present and otherwise reach through start intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio164256.this.cacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            Audio164256.this.cacheBound = true;
            // Points the cache service at this screen's own cache file, so entries for other
            // screens are not mixed in.
            Audio164256.this.cacheService.switchFile("Audio164256_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio164256.this.cacheBound = false;
            // The reference is cleared on disconnect, though cacheBound is the flag the rest of
            // the class would test.
            Audio164256.this.cacheUpdater = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Skips the tick quietly when the time view has not been found yet.
            if (Audio164256.this.timeCurrentView != null) {
                if (Audio164256.this.blinkVisible) {
                    Audio164256.this.timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio164256.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes the view alternate visible and invisible on every
                // run.
                Audio164256.this.blinkVisible = !Audio164256.this.blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and current time in step while playing. It reposts itself every second
     * only while the service reports playing, so a pause or stop ends the loop and updateSeekBar
     * or a Playing broadcast must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio164256.this.audioService != null) {
                if (Audio164256.this.seekBar != null) {
                    final int position = Audio164256.this.audioService.getPosition();
                    // -1 means the service has no position; the bar receives -1 as given while the
                    // label shows 0:00 instead of a formatted negative time.
                    if (position != -1) {
                        Audio164256.this.seekBar.setProgress(position);
                        Audio164256.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio164256.this.seekBar.setProgress(position);
                        Audio164256.this.setCurrentTimeText("0:00");
                    }
                    // Rescheduling on the seek bar ties the callback to that view's handler.
                    if (Audio164256.this.audioService.isPlaying()) {
                        Audio164256.this.seekBar.postDelayed(Audio164256.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public Audio164256()
    {
        // -1 here is a "not yet set" marker: onCreate resolves themeId, and the pending pair stays
        // -1 until a ringtone request is made.
        this.playerType = PlayerType.STREAM;
        this.themeId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.toast = null;
        // Both colors start equal and are replaced by applyToolbarColors in onCreate and again
        // when the toolbar swatch arrives.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.allowRingtone = true;
        this.allowNotificationSound = true;
        this.allowAlarmSound = true;
        this.allowShare = true;
        // All feature switches default on, so every context menu entry is offered and the share
        // action is pinned to the toolbar.
        this.showShareAction = true;
        this.blinkVisible = false;
        this.displayRotation = -1;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, plus the uri when it is
     * shareable. Example: title "A", year "1999" gives "A (1999)". Without a title, only a
     * non-empty uri is used. A non-empty result is passed through the listening_to string.
     */
    private String describeItem(final AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            text = "";
            final String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                text = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String s = text + " (";
                    if (hasArtist)
                    {
                        s += artist;
                        if (hasAlbum)
                        {
                            s = s + ", " + album;
                        }
                        if (hasYear)
                        {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        s += album;
                        if (hasYear)
                        {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        s += year;
                    }
                    text = s + ")";
                }
                // For a url item the address follows after a space, so title A with year 1999
                // becomes "A (1999)" followed by the address; an asset track gets no address.
                if (audioItem.isUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else
            {
                // A track without a title falls back to its address alone, and a null or empty
                // address leaves the text empty.
                final String uri = audioItem.uri;
                text = "";
                if (uri != null)
                {
                    text = "";
                    if (uri.length() > 0)
                    {
                        text = audioItem.uri;
                    }
                }
            }
        }
        // Empty text stays empty instead of producing a bare listening_to phrase; the share
        // handlers test for that and fall back to the hashtag text.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Runs a ringtone, notification or alarm request once write access to external storage is
     * held, and otherwise asks for it. The request is stored in pendingRequestCode and
     * pendingTrackIndex first because the rationale dialog and onRequestPermissionsResult read it
     * later; the pair goes back to -1 either here, in the dialog handlers, or when the permission
     * result arrives.
     */
    private void checkStorageThenSet(final int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A result other than granted means external storage write permission is still needed.
        // The requestCode carries the menu type 1..3, which onRequestPermissionsResult switches
        // on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog comes first only when the system says the user needs it;
            // otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The positive button asks for permission. The negative and any other
                        // button abandon the request.
                        switch (which) {
                            // Declining leaves nothing pending, so a later permission callback for
                            // this code would find no track.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio164256.this.pendingRequestCode = -1;
                                Audio164256.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored code, which equals requestCode at this point, as
                                // the permission request code so onRequestPermissionsResult can
                                // branch on it.
                                ActivityCompat.requestPermissions(Audio164256.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio164256.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio164256.this.pendingRequestCode = -1;
                                Audio164256.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio164256.this.pendingRequestCode = -1;
                        Audio164256.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // The pending pair stays set until onRequestPermissionsResult consumes and resets
                // it.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission already held: menu type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
            // and 3 to TYPE_ALARM; any other code does nothing.
            switch (requestCode)
            {
                case 1:
                {
                    this.setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    this.setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    this.setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after the direct run, since no callback will follow.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit as given:
     * onCreate uses one day, or 0 while track info is being restored, and onRestart uses one day.
     * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.action.LOAD", null, this, Audio164256_PlaylistManager.class);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME", "Audio164256_playlist.json");
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info dialog for a live stream from the stream lookup result and swaps the progress
     * dialog for the info dialog. Fetch state is cleared at once, while the dialog work is posted
     * through the handler so it runs on the handler's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
        // Clearing these first means a later cancel of the progress dialog finds no task to
        // cancel.
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null)
        {
            // With no handler the result is dropped and the progress dialog stays up.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio164256.this.removeDialog(3);
                    // A null result, or the one DownloadResult.empty() returns, gets the plain
                    // track title and no station block.
                    if (result != null && result != DownloadResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // The stream title sits under the track title after a blank line: track
                        // title "A" with stream title "B" gives "A", two line separators, then
                        // "B".
                        if (result.getTitle().length() > 0) {
                            Audio164256.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getTitle();
                        }
                        else {
                            Audio164256.this.trackInfoTitle = audioItem.title;
                        }
                        // Builds five lines: online or offline by whether status is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, each from its
                        // format string.
                        Audio164256.this.trackInfoShoutcast = (result.status != 0 ? Audio164256.this.getString(R.string.metadata_status_online) : Audio164256.this.getString(R.string.metadata_status_offline))
                                + lineSeparator + Audio164256.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator + Audio164256.this.getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator + Audio164256.this.getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator + Audio164256.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        Audio164256.this.trackInfoTitle = audioItem.title;
                        Audio164256.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values left from an earlier file track
                    // do not show for a stream.
                    Audio164256.this.trackInfoArtist = "";
                    Audio164256.this.trackInfoAlbum = "";
                    Audio164256.this.trackInfoYear = "";
                    Audio164256.this.trackInfoDescription = audioItem.description;
                    // Resets the description scroll to the top, marks the dialog as showing so
                    // onPrepareDialog fills it, then shows dialog 2.
                    Audio164256.this.trackInfoScrollY = 0;
                    Audio164256.this.showingTrackInfo = true;
                    Audio164256.this.showDialog(2);
                    // A failed lookup's address is recorded, so it is not fetched again until
                    // another one fails.
                    if (result == null) {
                        Audio164256.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both our playlist and the service's, redraws the icon, stores the
     * mode under PLAYLIST_MODE and shows message when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            // Choosing shuffle reorders the list at once; sequential only changes the flag.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null)
        {
            playlist = this.audioService.getPlaylist();
        }
        else
        {
            playlist = null;
        }
        // The service's list takes the same mode. When it is the same object as ours or holds the
        // same tracks it is not shuffled again, so one shuffle applies to both.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameTracks(this.playlist)))
            {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // This shared preferences file holds the modes for every audio screen; savePlaybackState
        // uses the activity's private preferences instead.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelralor.lagu.lagu.persebaya.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a loadShuffleMode right after sees the new
                // value.
                edit.commit();
            }
        }
        // Menu callers pass null so no toast appears; the toolbar button passes a confirmation
        // text.
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Tints the shuffle button active for SHUFFLE, and for any other mode restores the default
     * icon tinted inactive.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                // Only the tint changes here; the drawable already set is kept.
                case SHUFFLE:
                {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Passes the repeat mode to the service through its setter and to our playlist directly,
     * redraws the icon, stores it under REPEAT_MODE and shows message when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        // The service is updated even when it holds another screen's playlist.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelralor.lagu.lagu.persebaya.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon in activeColor, ALL_TRACKS the plain icon in activeColor,
     * and OFF or any other mode the plain icon in inactiveColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter applied last wins, so the icon ends up in activeColor.
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows a confirmation with OK and Cancel that both call the same listener, which tells them
     * apart by the which argument; back or an outside touch reaches onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveButton, final DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButton).setNegativeButton(android.R.string.cancel, positiveButton).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean playing)
    {
        // Pause is shown only when the service is playing AND the playlist is ours. Otherwise play
        // is shown.
        final boolean visible = playing && this.isPlayingCurrentPlaylist();
        // Buttons are looked up on first use and cached; the layout must hold both ids for the
        // toggle to work.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (visible)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (visible)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null address or for the address whose last lookup came back empty, so a known
     * failing stream is not fetched again.
     */
    private boolean isNewHtml(final String uri)
    {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to allow modifying system settings before a ringtone request, storing the
     * request first. OK opens the system screen with request code 50, and onActivityResult picks
     * the request up from the pending pair on return.
     */
    private void requestSettingsThenSet(final int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                // Only the positive button continues; any other button clears the pending pair.
                switch (which) {
                    default: {
                        Audio164256.this.pendingRequestCode = -1;
                        Audio164256.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.pelralor.lagu.lagu.persebaya"));
                        Audio164256.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio164256.this.pendingRequestCode = -1;
                        Audio164256.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio164256.this.pendingRequestCode = -1;
                Audio164256.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the playing track.
     * Callers first store the new list in this.playlist, so the first test compares the service's
     * list with the new one. If they differ and the service's list is not the same as the new one,
     * the method returns early and the service keeps its own list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens.
        if (this.audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.beginSync();
                // When the service's list already equals ours, index matching is skipped and only
                // the player state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only when the item it points at is the
                    // one playing; otherwise the playing item is searched for in the new list,
                    // first as an item and then by address.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: the service plays item X at index 4 but its list index is
                            // stale; if X sits at index 7 in the new list, 7 is used, and if only
                            // X's address matches, indexOfUri finds it.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state keeps play and pause rendering right for the new instance.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached also when the service had no playlist at all, and then the new list is
            // handed over directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and then retexted, so
     * quick successive messages update in place.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Writes the total time label, looking the view up on first use; a layout without it is
     * skipped silently.
     */
    private void setTotalTimeText(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Sets active and inactive tint colors and applies them to the control views. Passing -1
     * derives the active color from the toolbar theme's primary text color; any other value is
     * used as given. The inactive color is the theme's secondary text color derived from the
     * active one, or equal to it when the theme attribute resolves to 0.
     */
    private void applyToolbarColors(final int textColor)
    {
        // When the theme attribute is missing too, activeColor keeps its previous value.
        if (textColor == -1)
        {
            final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
            }
        }
        else
        {
            this.activeColor = textColor;
        }
        // Starts equal to activeColor so a missing toolbar theme leaves both the same.
        this.inactiveColor = this.activeColor;
        final int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0)
        {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, accentThemeId), this.activeColor);
        }
        final ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView)this.findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            // The mode icons take the inactive tint here; updateShuffleIcon and updateRepeatIcon
            // later set the active tint when a mode is on.
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a track that is
     * not a live stream, and a telephony-capable device for ringtones, showing a toast at the
     * first failure. Otherwise it starts SetRingtoneService with the item, the playlist folder and
     * the ringtone type.
     */
    private void setAsRingtoneOrSound(final int trackIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem;
                // An out-of-range index, including -1, takes the could-not-get-item path rather
                // than throwing.
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }
                else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    // Live streams are refused for every type, and the toast names the type
                    // through ringtoneTypeName.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The folder goes with the item so the service can locate an asset stored
                        // below it.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the current time label, looking the view up on first use; the blink also relies on
     * the cached timeCurrentView.
     */
    private void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Plays the track at an index in our playlist. It marks the index, hands the playlist to the
     * service, sends the play intent with TRACK_INDEX, then binds if not yet bound or refreshes
     * the seek bar if already bound.
     */
    private void playTrackAt(final int currentIndex)
    {
        if (this.playlist != null)
        {
            // The index is recorded even when the item cannot be found or no service is bound, so
            // the list highlight moves anyway.
            this.playlist.setCurrentIndex(currentIndex);
        }
        // The item comes from the adapter's list, so recyclerView must already be set, as onCreate
        // does.
        final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem;
        if (audioListAdapter != null)
        {
            selectedItem = audioListAdapter.getItem(currentIndex);
        }
        else
        {
            selectedItem = null;
        }
        // Without a bound service nothing plays; onServiceConnected runs a pending first-track
        // play later.
        if (selectedItem != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeRequested(false);
            // The action and class come from the service itself, so the intent reaches the running
            // service.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.TRACK_INDEX", currentIndex);
            // startService lets playback go on after the activity unbinds in onStop.
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and
            // write the new track's now-playing text.
            this.titleView = null;
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException; the callers here pass only those
     * three.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        String ringtoneName = "";

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                ringtoneName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                ringtoneName = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                ringtoneName = this.getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneName;
    }

    /**
     * Rebuilds the playlist from the track resources through the playlist manager. An empty
     * playlist carrying the path, stored modes and this class name is registered as the manager's
     * current playlist, then EXPAND is sent with the resource array ids and the save flag. The
     * spinner shown at the end is hidden on a PLAYLIST_EXPANDED broadcast, on an ERROR_EXPANDING
     * error, or in onStop.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio164256_PlaylistManager.class);
        // The application context is used for the intent, while the expander gets the activity.
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio164256/playlist_635290_647135_164256";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.className = this.getClass().getName();

        // Registered before the service starts, so the manager finds it when it handles the
        // intent.
        Audio164256_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164256_track_files);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164256_track_titles);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164256_track_descriptions);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164256_track_types);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME", "Audio164256_playlist.json");
        // The manager saves the expanded list, which is why the receiver's EXPANDED branch does
        // not call savePlaylist.
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Records the text as statusText even when the title view cannot be found, so it survives
     * recreation.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call and swapping
     * its playlist afterwards. It then scrolls back to the row stored by savePlaybackState and
     * handles a pending first-track play.
     */
    private void updateTrackList()
    {
        if (this.recyclerView != null)
        {
            // Passing the same playlist object lets the adapter see index changes made through
            // this.playlist.
            if (this.recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio164256));
            }
            else
            {
                final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if (audioListAdapter != null)
                {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            // listIndex defaults to 0, so a first run starts at the top.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // The pending play waits for both a playlist and a bound service; otherwise
            // onServiceConnected handles it later.
            if (this.refreshPending && this.playlist != null && this.audioService != null)
            {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on a different list;
                // a service playing or paused on this list is left alone. The flag is cleared
                // either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. The playlist, service and OFF
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelralor.lagu.lagu.persebaya.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode the same way, SEQUENTIAL when none is stored, falling back
     * through playlist, service and SEQUENTIAL only when the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelralor.lagu.lagu.persebaya.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list scroll row and, when there is a playlist, its player state name and current
     * index in the activity's private preferences. It is called from onPause and before a refresh;
     * updateTrackList reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0.
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1)
            {
                firstCompletelyVisibleItemPosition = 0;
            }
            // These preferences belong to this activity alone, separate from the shared file that
            // holds the modes.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null)
                    {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that is the same as ours, whatever its playing
     * state; false without a service or playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playing = false;
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()))
        {
            playing = true;
        }
        return playing;
    }

    /**
     * Below API level 23 writing settings needs no runtime grant, so it is always true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Counts the device as a phone when it reports any phone type, or when no telephony manager is
     * returned.
     */
    private boolean isCellularPhone()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks through the shared checker whether the parent screen can be reached.
     */
    protected boolean isParentReachable() {
        return Audio164256.parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent screens come from the activity_000_classes array.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows the refresh spinner in the menu item when it exists. Otherwise it sets refreshSpinning
     * so onCreateOptionsMenu starts it once the item is created.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshSpinning = false;
        }
        else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * bar is enabled only when the service holds our playlist, and its values are filled only once
     * the player is prepared.
     */
    private void updateSeekBar()
    {
        // Looked up on every call, since onStop drops the cached reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);
                // Before preparation the duration is not usable, so the bar just sits at 0.
                if (this.audioService.isPrepared())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is written only when the title view is not cached, which
                    // playTrackAt and onStop force by clearing it.
                    if (this.titleView == null)
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 rather than a formatted negative time.
                    final int duration = this.audioService.getDuration();
                    if (duration != -1)
                    {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updater; the progress updater keeps reposting only
                    // while playing.
                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on each call and replaces the one set before.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    // Only user drags act, so progress set from code does not seek back into the
                    // player.
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio164256.this.audioService != null) {
                            // Seeking is sent only when the service holds our playlist; the time
                            // label follows the drag either way.
                            if (Audio164256.this.isPlayingCurrentPlaylist()) {
                                Audio164256.this.audioService.seekTo(progress);
                            }
                            Audio164256.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Disabled when no service is bound or it holds another playlist, so drags cannot
                // reach a different list's track.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to write our playlist to the JSON file, handing the instance over through
     * the manager's current playlist before the intent is sent.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.action.SAVE", null, this, Audio164256_PlaylistManager.class);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.FILENAME", "Audio164256_playlist.json");
        Audio164256_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Called by the adapter when a row is tapped; negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(final int index)
    {
        if (index >= 0)
        {
            this.playTrackAt(index);
        }
    }

    /**
     * Builds the track context menu. The group id carries the action and the item id carries the
     * track index, so onContextItemSelected can act on any row. Track info is offered only when
     * the item exists, and ringtone only on a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int currentIndex)
    {
        // An invalid index produces an empty menu with no header.
        if (this.playlist != null && this.playlist.isValidIndex(currentIndex))
        {
            final AudioItem selectedItem = this.playlist.getItem(currentIndex);
            if (selectedItem != null)
            {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(6, currentIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && this.isCellularPhone())
            {
                contextMenu.add(1, currentIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound)
            {
                contextMenu.add(2, currentIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound)
            {
                contextMenu.add(3, currentIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Group numbers 1 to 3 match the request codes used by checkStorageThenSet and
            // onRequestPermissionsResult.
            if (this.allowShare)
            {
                contextMenu.add(4, currentIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the return from the write settings screen, request code 50. If writing is now
     * allowed and a request is pending, it moves on to the storage permission step; if not, the
     * pending request is dropped.
     */
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Either value at -1 means nothing is pending, so nothing runs.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.checkStorageThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The result always goes on to the base class, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play and pause act on the service; previous and
     * next go through the service only when it holds our playlist and otherwise move our own index
     * and redraw the list.
     */
    public void onClick(final View view)
    {
        if ((view) != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Play hands over our playlist from its current index, or 0 when there is no
                    // playlist, and unlike playTrackAt does not clear a pending resume.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int extra;
                    if (this.playlist != null)
                    {
                        extra = this.playlist.getCurrentIndex();
                    }
                    else
                    {
                        extra = 0;
                    }
                    intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.TRACK_INDEX", extra);
                    // Player type 0 is sent as a fixed value; playerType read in onStart is not
                    // used here.
                    intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on our list, the service moves and its broadcasts update the
                // screen.
                if (this.isPlayingCurrentPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    // Without the service on our list only the highlight moves; nothing starts
                    // playing.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingCurrentPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    // MANUAL is passed so the playlist can treat this as a user step rather than
                    // an automatic one.
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles by the stored mode, not by the icon, and shows the matching message.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles track menu items by group id, with the item id as track index; unknown groups and an
     * item id of -1 go to the base class. Each handled group reports true even when its guard
     * stops it from acting.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
                // Groups 14 to 19 and 11 to 13 are handled here but not added by
                // onCreateTrackContextMenu. They may be added by the adapter's own menus.
                case 14:
                case 15: {
                    this.playTrackAt(itemId);
                    handled = true;
                    break;
                }
                // Pause and stop act only when the service holds our playlist and this row is its
                // current track, resetting the start position and resume flag first.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeRequested(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeRequested(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                // Resets a track's saved progress: the playing track is also sought to 0 in the
                // service; another track only has its cache progress zeroed, and only when the
                // cache service is bound.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean reset = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumeRequested(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            reset = true;
                        }
                        else if (this.cacheService != null) {
                            // Without a cache service, a non-playing track is left untouched and
                            // the list is not redrawn.
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            reset = true;
                        }
                        if (reset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Showing dialog 3 starts the fetch, because onPrepareDialog for that id creates
                // and runs the info task for pendingInfoItem.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem pendingInfoItem = this.playlist.getItem(itemId);
                        if (pendingInfoItem != null) {
                            this.pendingInfoItem = pendingInfoItem;
                            this.showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                // Deleting a cached file goes through the bound cache service, or else through a
                // DELETE intent carrying the address.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // getItem is called without an index check, so the playlist decides
                            // what an invalid index returns.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(selectedItem.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", selectedItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Group 12 downloads without autoplay and group 11 with autoplay; both need a
                // downloadable track that is not a live stream.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selectedItem.uri, false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            this.cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Ringtone, notification and alarm share one flow: with settings write access go
                // straight to the storage check, otherwise ask for settings access first.
                case 1: {
                    if (this.allowRingtone) {
                        if (this.canWriteSettings()) {
                            this.checkStorageThenSet(1, itemId);
                        }
                        else {
                            this.requestSettingsThenSet(1, itemId);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (this.allowNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.checkStorageThenSet(2, itemId);
                        }
                        else {
                            this.requestSettingsThenSet(2, itemId);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (this.allowAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.checkStorageThenSet(3, itemId);
                        }
                        else {
                            this.requestSettingsThenSet(3, itemId);
                        }
                    }
                    handled = true;
                    break;
                }
                // Shares the track's description as plain text through the system chooser, with a
                // toast when there is no playlist or item.
                case 4: {
                    if (this.allowShare) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String describeItem = this.describeItem(selectedItem);
                                // describeItem is empty for a track with neither title nor
                                // address.
                                if (describeItem.length() == 0) {
                                    describeItem = this.getString(R.string.listening_to, SystemUtils.getHashtag(this, this.themeId));
                                }
                                // ACTION_SEND with text/plain lets any app that accepts plain text
                                // receive it.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, describeItem);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the controls, list and playlist source, then restores saved dialog and refresh
     * state. With an expandable playlist it asks the manager to load and waits for its broadcast;
     * otherwise it builds the playlist from resources at once. When the manager is already loading
     * or expanding, it only restores the flags and spinner.
     */
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio164256_activity_title);
        // The music controls are inflated from a stub; setting NO_ID keeps the inflated layout's
        // own id.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so it takes no space.
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the layout must contain it.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeId starts at -1 from the constructor and is resolved once to the default.
        if (this.themeId == -1)
        {
            this.themeId = SystemUtils.getThemeId(this);
        }
        boolean restoringTrackInfo;
        // A bundle means recreation: track info fields, the failed stream address, refresh flags
        // and the title text return from onSaveInstanceState.
        if (bundle != null)
        {
            final boolean showingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending item means a fetch was under way; onPrepareDialog starts it again
            // when dialog 3 is shown.
            this.pendingInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            else
            {
                restoringTrackInfo = showingTrackInfo;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            // Restored before the menu is built, so onCreateOptionsMenu can start a deferred
            // spinner.
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        // A pending first-track play is never carried over from a previous instance.
        this.refreshPending = false;
        // Starting no second load while the manager is busy avoids two runs writing the same
        // playlist file.
        if (!Audio164256_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio164256_track_types, R.array.Audio164256_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A one-day age limit applies normally; 0 is passed when track info is showing or
                // being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Non-expandable resources are turned into a playlist directly, with stored modes,
                // and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio164256/playlist_635290_647135_164256";
                final Playlist.PlaylistExpander builder = playlistExpander.fromResources(this, R.array.Audio164256_track_files, R.array.Audio164256_track_titles, R.array.Audio164256_track_descriptions, R.array.Audio164256_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.loadShuffleMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.updateTrackList();
            }
        }
        else {
            // With a bundle the expandable flags were already restored; a fresh start computes
            // them again.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio164256_track_types, R.array.Audio164256_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running keeps its spinner; a load in progress shows none.
            if (Audio164256_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display can be null, and then the rotation stays -1.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the tint colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates managed dialogs: 2 is the track info dialog and 3 the indeterminate "getting info"
     * progress; other ids go to the base class. Contents are filled later in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            // OK and cancel both clear showingTrackInfo, so the dialog is not rebuilt after
            // recreation.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio164256.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio164256.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Cancelling this dialog aborts the running fetch and removes the dialog so the next
            // show creates it afresh.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // With no task running, a cancel leaves the fields and dialog as they are.
                        if (Audio164256.this.infoTask != null) {
                            Audio164256.this.infoTask.cancel(true);
                            Audio164256.this.infoTask = null;
                            Audio164256.this.pendingInfoItem = null;
                            Audio164256.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins the share action when enabled, keeps refresh only for
     * expandable playlists and starts a deferred spinner; the base call takes the inflater and a
     * false flag.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered for the progress methods; removing it sets
        // refreshMenuItem to null so they fall back to the flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference; the service was already
     * unbound in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles options menu items. Shuffle items return false so the base class also sees them;
     * repeat items count as handled only when a playlist exists; unknown ids go to the base class.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // A prepared service supplies the share text from its now-playing text, skipping
                // the no_track placeholder, followed by the track address for url items.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    // Example: now-playing "Song" on a url track gives the listening_to text for
                    // "Song", a space, then the address.
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, our current track's description is used, which
                    // may be empty.
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                // An empty text falls back to the listening_to phrase with the theme's hashtag, so
                // a share never goes out empty.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, SystemUtils.getHashtag(this, this.themeId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saves the scroll and playback state first, then runs a fresh expansion; the result
            // comes back as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            }
            // The mode changes silently here; the checked state is refreshed by
            // onPrepareOptionsMenu.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item falls through to the base
                // class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // This item always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Items not handled above still reach the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Scroll and playback state are saved on every pause, so they survive even if the activity is
     * killed later.
     */
    protected void onPause()
    {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the track info fields each time it is shown, and for dialog 3 starts the
     * matching info fetch. Because showDialog(3) calls this on every show, each show of the
     * progress dialog starts a new fetch for pendingInfoItem.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Content is filled only while showingTrackInfo is set and the view exists, which
            // onCreateDialog ensures.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleHeading = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleHeading != null) {
                    // An empty title shows the track_has_no_title string rather than a blank
                    // heading.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleHeading.setText(this.trackInfoTitle);
                    }
                    else {
                        titleHeading.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each section follows one rule: a non-empty value shows the heading, rule line
                // and text, and an empty or null value hides all three.
                final View artistSection = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistSectionLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistDetails = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistSection != null) {
                        artistSection.setVisibility(View.VISIBLE);
                    }
                    if (artistSectionLine != null) {
                        artistSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (artistDetails != null) {
                        artistDetails.setText(this.trackInfoArtist);
                        artistDetails.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumSection = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumSectionLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumDetails = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumSection != null) {
                        albumSection.setVisibility(View.VISIBLE);
                    }
                    if (albumSectionLine != null) {
                        albumSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (albumDetails != null) {
                        albumDetails.setText(this.trackInfoAlbum);
                        albumDetails.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearSection = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearSectionLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearDetails = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearSection != null) {
                        yearSection.setVisibility(View.VISIBLE);
                    }
                    if (yearSectionLine != null) {
                        yearSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (yearDetails != null) {
                        yearDetails.setText(this.trackInfoYear);
                        yearDetails.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastSection = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastSectionLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastDetails = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastSection != null) {
                        shoutcastSection.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSectionLine != null) {
                        shoutcastSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDetails != null) {
                        shoutcastDetails.setText(this.trackInfoShoutcast);
                        shoutcastDetails.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionSection = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionSectionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionDetails = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionSection != null) {
                        descriptionSection.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSectionLine != null) {
                        descriptionSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDetails != null) {
                        descriptionDetails.setText(this.trackInfoDescription);
                        descriptionDetails.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the description
                            // height is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio164256.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Read into a local so the listeners keep the item even after the field is cleared.
            final AudioItem pendingInfoItem = this.pendingInfoItem;
            if (pendingInfoItem != null) {
                // Live streams use the stream lookup unless the last lookup for this same address
                // failed; then the dialog opens at once with the title only.
                if (pendingInfoItem.type.isLiveStream()) {
                    if (this.isNewHtml(pendingInfoItem.uri)) {
                        this.pendingInfoItem = pendingInfoItem;
                        // The listener hands the result to showTrackInfo, which also records the
                        // address when the result is null.
                        final TrackInfoTask.Listener downloadListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoReady(final DownloadResult downloadResult) {
                                Audio164256.this.showTrackInfo(pendingInfoItem, downloadResult);
                            }
                        };
                        final Downloader downloader = new Downloader(downloadListener);
                        this.infoTask = downloader;
                        downloader.execute(pendingInfoItem.uri);
                    }
                    else {
                        // The empty result makes showTrackInfo show the title without the station
                        // block.
                        this.showTrackInfo(pendingInfoItem, DownloadResult.empty());
                    }
                }
                else {
                    // File and url tracks read their tags: an asset through a file descriptor,
                    // anything else through its address.
                    this.pendingInfoItem = pendingInfoItem;
                    final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfoReady(final DownloadResult result) {
                            // A result fills title, artist, album and year from the tags, keeps
                            // the item's own description and posts the swap from progress to info
                            // dialog.
                            if (result != null) {
                                Audio164256.this.trackInfoTitle = result.getTitle();
                                Audio164256.this.trackInfoArtist = result.artist;
                                Audio164256.this.trackInfoAlbum = result.album;
                                Audio164256.this.trackInfoYear = result.year;
                                Audio164256.this.trackInfoShoutcast = "";
                                Audio164256.this.trackInfoDescription = pendingInfoItem.description;
                                Audio164256.this.infoTask = null;
                                Audio164256.this.pendingInfoItem = null;
                                if (Audio164256.this.handler != null) {
                                    Audio164256.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio164256.this.removeDialog(3);
                                            Audio164256.this.trackInfoScrollY = 0;
                                            Audio164256.this.showingTrackInfo = true;
                                            Audio164256.this.showDialog(2);
                                        }
                                    });
                                }
                                return;
                            }
                            // A null result closes the progress dialog and shows an error toast.
                            Audio164256.this.infoTask = null;
                            Audio164256.this.pendingInfoItem = null;
                            if (Audio164256.this.handler != null) {
                                Audio164256.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio164256.this.removeDialog(3);
                                        Toast.makeText(Audio164256.this, Audio164256.this.getString(R.string.error_cant_get_track_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the app package; an IOException reports the same
                    // error as an empty result.
                    if (pendingInfoItem.isAsset()) {
                        final AudioFileInfoTask fileInfoTask = new AudioFileInfoTask(infoListener);
                        this.infoTask = fileInfoTask;
                        try {
                            final String uri = pendingInfoItem.uri;
                            final String assetFolder = this.playlist.folder;
                            String path;
                            // A non-empty folder is joined with a slash: folder "music" and uri
                            // "a.mp3" open "music/a.mp3"; otherwise the uri is used as the asset
                            // path.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + uri;
                            }
                            else {
                                path = uri;
                            }
                            fileInfoTask.execute(this.getAssets().openFd(path));
                        }
                        catch (IOException ex) {
                            // The task was assigned before opening failed, so it is cleared again
                            // here.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio164256.this.removeDialog(3);
                                        Toast.makeText(Audio164256.this, Audio164256.this.getString(R.string.error_cant_get_track_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final UrlInfoTask remoteInfoTask = new UrlInfoTask(infoListener);
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(pendingInfoItem.uri);
                    }
                }
            }
            else if (this.handler != null) {
                // No pending item, for example after the fetch finished, closes the progress
                // dialog with an error toast.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio164256.this.removeDialog(3);
                        Toast.makeText(Audio164256.this, Audio164256.this.getString(R.string.error_cant_get_track_info), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the stored modes before the menu is
     * shown.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                // Anything other than SEQUENTIAL ticks shuffle on.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                final MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int repeatId;
                // OFF and any other mode both tick the off item.
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        repeatId = R.id.repeat_mode_off;
                        break;
                    }
                    default: {
                        repeatId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request for codes 1 to 3 by setting the pending track as
     * ringtone, notification or alarm sound when granted. A denied or empty result does nothing;
     * other codes go to the base class.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1:
            case 2:
            case 3: {
                // An empty grant array, which can happen when the request is interrupted, counts
                // as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1: {
                            this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        }
                        case 2: {
                            this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        }
                        case 3: {
                            this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
        // The pending pair is cleared for every code, including ones handled by the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On coming back, an expandable playlist is reloaded according to the manager's last status:
     * after an expansion it expands again, after a save it loads the saved file with a one-day
     * limit.
     */
    protected void onRestart()
    {
        super.onRestart();
        // Ads are refreshed only on this path, so non-expandable screens skip it.
        if (this.playlistExpandable)
        {
            AdHelper.refresh();
            final PlaylistStatus playlistStatus = Audio164256_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, fetch and refresh state that onCreate reads back, under the same keys.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a fetch still in progress stores the item; onCreate sees its absence as no fetch.
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll is read from the live dialog only while it is showing; otherwise no value is
        // written and onCreate uses 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // The spinner flag is kept so the menu rebuilt after recreation shows progress again.
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the playback service, registers the three broadcast receivers once each, and
     * refreshes the seek bar; onStop undoes the binding and registrations.
     */
    protected void onStart() {
        super.onStart();
        // The player type is read on each start, so a preference change takes effect when the
        // screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds without starting the service, so nothing plays until a play intent is sent.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null, and onStop clears the fields, so
        // each start registers exactly once.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pelralor.lagu.lagu.persebaya.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelralor.lagu.lagu.persebaya.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Refreshes with whatever service is still bound; after connection, onServiceConnected
        // refreshes again.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters receivers, drops cached views and hides the spinner.
     */
    protected void onStop()
    {
        super.onStop();
        // Skipping the save while the manager works avoids two writers on the same playlist file.
        if (this.playlistExpandable && !Audio164256_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }
        // Cancelled with interruption; the task checks isCancelled between items.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending at stop is unbound too, so onStart binds again.
        if (this.serviceBound || this.bindRequested)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null)
        {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These are looked up again after restart, since the layout may have been rebuilt.
        this.titleView = null;
        this.seekBar = null;
        // Hiding here also clears refreshSpinning, so the spinner does not return by itself on
        // restart.
        this.hideRefreshProgress();
    }

    /**
     * Receives toolbar colors: a background other than -1 also paints the music controls, and the
     * foreground color becomes the tint through applyToolbarColors, where -1 means derive it from
     * the theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, final int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors playback broadcasts onto the screen, but only while the service holds our playlist;
     * broadcasts about another screen's list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (Audio164256.this.isPlayingCurrentPlaylist())
            {
                if ("com.pelralor.lagu.lagu.persebaya.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateString = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.STATE");
                    // A missing or unknown state name makes valueOf throw, since no default is
                    // given.
                    switch (AudioService.PlayerState.valueOf(stateString))
                    {
                        // Stopped resets the bar and time, shows play, stops the blink with the
                        // time visible, and blanks the title unless it already reads no_track.
                        case Stopped:
                        {
                            if (Audio164256.this.seekBar == null)
                            {
                                Audio164256.this.seekBar = (SeekBar)Audio164256.this.findViewById(R.id.seekbar);
                            }
                            if (Audio164256.this.seekBar != null)
                            {
                                Audio164256.this.seekBar.setProgress(0);
                            }
                            Audio164256.this.setCurrentTimeText("0:00");
                            Audio164256.this.updatePlayPauseButtons(false);
                            if (Audio164256.this.blinker != null && Audio164256.this.timeCurrentView != null)
                            {
                                Audio164256.this.blinker.stop();
                                Audio164256.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Audio164256.this.statusText != null && !Audio164256.this.statusText.equals(Audio164256.this.getString(R.string.no_track)))
                            {
                                Audio164256.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        // Paused shows play and starts the blink of the current time.
                        case Paused:
                        {
                            Audio164256.this.updatePlayPauseButtons(false);
                            if (Audio164256.this.blinker != null)
                            {
                                Audio164256.this.blinker.start();
                                break;
                            }
                            break;
                        }
                        // Playing refreshes the seek bar, which restarts the once-a-second
                        // updater, shows pause and stops the blink.
                        case Playing:
                        {
                            Audio164256.this.updateSeekBar();
                            Audio164256.this.updatePlayPauseButtons(true);
                            if (Audio164256.this.blinker != null && Audio164256.this.timeCurrentView != null)
                            {
                                Audio164256.this.blinker.stop();
                                Audio164256.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Preparing writes the now-playing title, shows pause early and resets the
                        // bar and time to the start.
                        case Preparing:
                        {
                            if (Audio164256.this.audioService != null)
                            {
                                Audio164256.this.setTrackTitle(Audio164256.this.audioService.getNowPlayingText());
                            }
                            Audio164256.this.updatePlayPauseButtons(true);
                            if (Audio164256.this.blinker != null && Audio164256.this.timeCurrentView != null)
                            {
                                Audio164256.this.blinker.stop();
                                Audio164256.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Audio164256.this.seekBar != null)
                            {
                                Audio164256.this.seekBar.setProgress(0);
                            }
                            Audio164256.this.setCurrentTimeText("0:00");
                            break;
                        }
                    }
                    // Every state change redraws the list so the playing row's indicator follows.
                    final RecyclerView.Adapter adapter = Audio164256.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelralor.lagu.lagu.persebaya.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position broadcasts move the bar and label directly, between updater ticks.
                    if (Audio164256.this.seekBar != null)
                    {
                        final int position = intent.getIntExtra("com.pelralor.lagu.lagu.persebaya.extra.SEEK_POSITION", 0);
                        Audio164256.this.seekBar.setProgress(position);
                        Audio164256.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.pelralor.lagu.lagu.persebaya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped and the title shows
                    // something else, the title is blanked, matching the Stopped case.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = Audio164256.this.getString(R.string.no_track);
                    }
                    else if (Audio164256.this.audioService != null && Audio164256.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio164256.this.statusText != null && !Audio164256.this.statusText.equals(Audio164256.this.getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    Audio164256.this.setTrackTitle(nowPlayingText);
                }
                else if ("com.pelralor.lagu.lagu.persebaya.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title with the message; a null message leaves the title
                    // as it is.
                    final String errorMessage = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        Audio164256.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces ours and is
     * synced to the service, a failed load starts an expansion, and expansion results or errors
     * hide the spinner. PLAYLIST_SAVED is registered for but has no branch, so it is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before our playlist is replaced: true when a service is bound and either
                // has no playlist or holds one that is the same as our old one, so a service
                // playing another screen's list is left alone.
                final boolean updateService = !(Audio164256.this.audioService == null || (Audio164256.this.audioService.getPlaylist() != null && !Audio164256.this.audioService.getPlaylist().isSameAs(Audio164256.this.playlist)));
                final Playlist.RepeatMode repeatMode = Audio164256.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio164256.this.loadShuffleMode();
                // The loaded instance is taken from the manager's shared slot.
                final Playlist currentPlaylist = Audio164256_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    Audio164256.this.playlist = currentPlaylist;
                    // Stored modes override whatever the file held, so the user's last choice
                    // wins.
                    Audio164256.this.playlist.repeatMode = repeatMode;
                    Audio164256.this.playlist.shuffleMode = shuffleMode;
                    // Must run after this.playlist is replaced, since syncServicePlaylist compares
                    // the service's list against it.
                    Audio164256.this.syncServicePlaylist(Audio164256.this.playlist);
                    Audio164256.this.updateTrackList();
                    Audio164256.this.updateShuffleIcon(Audio164256.this.loadShuffleMode());
                    Audio164256.this.updateRepeatIcon(Audio164256.this.loadRepeatMode());
                    // Writing the loaded list back refreshes the saved file.
                    Audio164256.this.savePlaylist();
                    if (updateService)
                    {
                        Audio164256.this.audioService.setPlaylist(Audio164256.this.playlist);
                        Audio164256.this.audioService.startPosition = 0;
                    }
                    // Redraws the bar for the new list and restarts the blink when our list is
                    // paused.
                    Audio164256.this.updateSeekBar();
                    if (Audio164256.this.audioService != null && Audio164256.this.isPlayingCurrentPlaylist() && Audio164256.this.audioService.getState() == AudioService.PlayerState.Paused && Audio164256.this.blinker != null)
                    {
                        Audio164256.this.blinker.start();
                    }
                }
            }


            else if ("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved playlist falls back to rebuilding it from resources.
                Audio164256.this.expandPlaylist();
            }


            else if ("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as a load, without savePlaylist, because expansion was asked to save
                // on its own.
                final boolean updateService = !(Audio164256.this.audioService == null || (Audio164256.this.audioService.getPlaylist() != null && !Audio164256.this.audioService.getPlaylist().isSameAs(Audio164256.this.playlist)));
                final Playlist.RepeatMode repeatMode = Audio164256.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio164256.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio164256_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    Audio164256.this.playlist = currentPlaylist;
                    Audio164256.this.playlist.repeatMode = repeatMode;
                    Audio164256.this.playlist.shuffleMode = shuffleMode;
                    Audio164256.this.syncServicePlaylist(Audio164256.this.playlist);
                    Audio164256.this.updateTrackList();
                    Audio164256.this.updateShuffleIcon(Audio164256.this.loadShuffleMode());
                    Audio164256.this.updateRepeatIcon(Audio164256.this.loadRepeatMode());
                    if (updateService) {
                        Audio164256.this.audioService.setPlaylist(Audio164256.this.playlist);
                        Audio164256.this.audioService.startPosition = 0;
                    }
                }
                // Hidden even when no playlist came back, so the spinner never stays on.
                Audio164256.this.hideRefreshProgress();
            }


            else if ("com.pelralor.lagu.lagu.persebaya.Audio164256.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING hides the spinner; other statuses and a null status do
                // nothing.
                final String status = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                        {
                            Audio164256.this.hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Reconciles cache entries with the playlist and playback state in the background and reports
     * whether anything changed. The activity field must be set before execution, as every step
     * reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio164256 activity;

        /**
         * Returns a Boolean. With a bound service it fixes file flags, starts queued downloads,
         * stops stale play states and marks the current track; without one it only fixes file
         * flags. Without a playlist or cache service it returns false.
         */
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Caching being enabled gates the file existence check; being allowed gates
                // starting queued downloads.
                final boolean storageReadable = CachePrefs.isCachingEnabled();
                final boolean storageWritable = CachePrefs.isAllowed();
                if (this.activity.audioService != null) {
                    // When another list is playing, an empty item stands in as current, so no row
                    // here is marked as playing.
                    final boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    boolean itemsChanged = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameTrack(currentItem);
                            // Entries marked downloaded whose file is gone, or which cannot be
                            // checked because caching is off, are marked not downloaded.
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                boolean fileExists = false;
                                if (cacheItem.downloaded) {
                                    if (storageReadable && this.activity.cacheService != null && uri != null && uri.length() > 0 && new File(this.activity.cacheService.getPath(uri)).exists()) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        itemsChanged = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable non-live tracks start downloading without
                                // autoplay when caching is allowed.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the current track on our list is set to stopped.
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current track on our list is marked streaming or playing while
                            // playing, and paused while paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                    // Only the first branch uses itemsChanged; the loop ends early if the task is
                    // cancelled.
                    changed = itemsChanged;
                }
                else {
                    // Without a service only the downloaded flag is checked, the same way as
                    // above.
                    final int count = this.activity.playlist.size();
                    int i = 0;
                    while (i < count && !this.isCancelled()) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (storageReadable && this.activity.cacheService != null && uri != null && uri.length() > 0 && new File(this.activity.cacheService.getPath(uri)).exists()) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        ++i;
                    }
                }
            }
            else {
                changed = false;
            }
            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed, the task was not cancelled and the list
         * still exists.
         */
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean)o;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
