package com.pelralor.lagu.lagu.persebaya;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, whatever screen is showing: assets from the
 * playlist's folder, addresses and live streams by their uri. It is driven by its action intents
 * and tells its state by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * States are broadcast by name(), so renaming one changes the STATE extra receivers see.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION = "com.pelralor.lagu.lagu.persebaya.audio.action.";
    private static final String BROADCAST = "com.pelralor.lagu.lagu.persebaya.broadcast.";
    private static final String EXTRA = "com.pelralor.lagu.lagu.persebaya.extra.";

    /**
     * Where the next prepared track starts, in milliseconds, when a resume is requested.
     */
    int startPosition;
    private boolean resumeRequested;

    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * The player type the last intent gave, sent back with each state.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An intent without the extra keeps the type given last.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                // -1, or any index outside the list, plays the current track.
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                // advance returning false, as past the last track, leaves playback as it is.
                if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                    playCurrent();
                }
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
            }
        }
        // START_NOT_STICKY: once killed, the service is not restarted, and the playlist and
        // position are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing here frees the MediaPlayer's resources when the service ends.
        release();
        super.onDestroy();
    }

    /**
     * Plays the track at the index, or the current track (the first when none) for an index
     * outside the list. The paused current track resumes where it was.
     */
    private void play(int index) {
        // Play is ignored with no playlist or an empty one, and nothing is broadcast.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // With no current track (-1) this is 0. Index 7 in a three-track list gives the
            // current track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs the same index and the same track, so a playlist changed while paused
        // starts afresh instead.
        if (state == PlayerState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Prepares the playlist's current track; it starts once prepared.
     */
    private void playCurrent() {
        // Releasing first keeps one MediaPlayer at a time.
        release();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The descriptor may be closed as soon as setDataSource returns, so
                // try-with-resources closes it.
                try (AssetFileDescriptor descriptor = getAssets().openFd(Playlist.assetPath(playlist.folder, currentItem.uri))) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The new index is broadcast before Preparing, so receivers know which track the state
            // is for.
            broadcast("TRACK_CHANGED", EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
            setState(PlayerState.Preparing);
            broadcast("NOW_PLAYING_TEXT_CHANGED", EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
            // The track starts in onPrepared; errors while preparing come to onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers openFd and setDataSource failures, and MediaPlayer's IllegalStateException.
            fail();
        }
    }

    private void pause() {
        // Only a playing track pauses; a track still preparing does not.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    /**
     * Stops and tells the track could not be played; the message comes after the stop, so it stays
     * shown.
     */
    private void fail() {
        // With no item ever set, the message has an empty title.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast("ERROR", EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // resumeRequested is not cleared here, so it applies to every later prepared track until
        // set false.
        if (resumeRequested && startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * Goes on with the track the playlist's repeat and shuffle modes give, or stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // COMPLETION lets the playlist apply its repeat mode, unlike the MANUAL step of the next
        // action.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.COMPLETION)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    private void broadcast(String name, String extra, Object value) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only Integer and String values are handled; any other type throws ClassCastException.
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else {
            intent.putExtra(extra, (String) value);
        }
        sendBroadcast(intent);
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * Whether a track is ready to play, playing or paused.
     */
    boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * Whether the current track is played from an address.
     */
    boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Returns the track last played, or null before any.
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Returns the playback position in milliseconds, or -1 without a prepared track.
     */
    int getPosition() {
        // Preparing gives -1 too, as a preparing MediaPlayer has no position yet.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Returns the track's duration in milliseconds, or -1 without a prepared track.
     */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Moves a prepared track to the position and broadcasts it.
     */
    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Nothing is broadcast when no track is prepared.
            broadcast("POSITION_CHANGED", EXTRA + "SEEK_POSITION", position);
        }
    }

    /**
     * Returns the current track's title, or the no-track text while stopped.
     */
    String getNowPlayingText() {
        return currentItem != null && state != PlayerState.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode gives OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether the next prepared track starts at startPosition rather than at its beginning.
     */
    void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
