/*
 * Drives AudioService by its action intents, on the simulated media player, with a playlist built
 * from the Audio164255 resource arrays. Each test starts from a service that holds this playlist
 * and has had START. Time moves only when the main looper is idled for a span. So the end of a
 * 3000 ms track is reached by idling 3100 ms, and the repeat mode then chooses what plays next.
 * broadcasts() gives each intent as its last name plus one extra value and clears them.
 */
package com.pelralor.lagu.lagu.persebaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 9, and the end of a track in job 2: AudioService driven by its action intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.pelralor.lagu.lagu.persebaya.extra.";

    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // This class has no Host rule, so the media info Host would give is set here: every source
        // lasts 3000 ms, which getDuration and the 3100 ms idles rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Host.app());
        builder.path = "Audio164255/playlist_635290_647135_164255";
        playlist = builder.fromResources(Host.app(), R.array.Audio164255_track_files, R.array.Audio164255_track_titles,
                R.array.Audio164255_track_descriptions, R.array.Audio164255_track_types).build();
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent("com.pelralor.lagu.lagu.persebaya.audio.action.START"), 0, 1);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya.audio.action." + action);
        // TRACK_INDEX is always put; -1 is passed for actions that name no track.
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        Host.idle();
    }

    /** The broadcasts sent since the last call, as "NAME value". */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // The first extra is the default value; it is replaced by each listed key that is
            // present, so the last match wins. TRACK_CHANGED carrying TRACK_INDEX 1 gives
            // "TRACK_CHANGED 1".
            Object value = intent.getExtras().get(intent.getExtras().keySet().iterator().next());
            for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "TRACK_INDEX", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(EXTRA + key)) {
                    value = intent.getExtras().get(EXTRA + key);
                }
            }
            sent.add(name + " " + value);
        }
        shadowOf(Host.app()).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void actionsDriveThePlayerAndAreBroadcast() {
        send("PLAY", 1);
        // Playing track 1 broadcasts the track change first, then Preparing, its title, and
        // Playing.
        assertEquals(List.of("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Bajul Ijo",
                "STATE_CHANGED Playing"), broadcasts());
        assertEquals(3000, service.getDuration());

        // One second of play makes the paused position non-zero, so resuming must keep that
        // position rather than restart at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send("PAUSE", -1);
        int paused = service.getPosition();
        send("PLAY", 1);
        assertEquals(List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing"), broadcasts());
        assertEquals(paused, service.getPosition());

        service.seekTo(2000);
        Host.idle();
        assertEquals(List.of("POSITION_CHANGED 2000"), broadcasts());

        // From track 1, NEXT gives track 2, a streamed address; two PREVIOUS steps then go 2 to 1
        // to 0.
        send("NEXT", -1);
        assertEquals("Surabaya", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals("Green Force", service.getNowPlayingText());
        broadcasts();

        send("STOP", -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), broadcasts());
        // Stopping resets the position and duration to -1 and the text to the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 3);
        // Track 3 is the last; with repeat OFF its end stops the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        broadcasts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // ONE_TRACK replays track 1 and broadcasts TRACK_CHANGED 1 again.
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(broadcasts().contains("TRACK_CHANGED 1"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(service.isPlaying());
        // ALL_TRACKS wraps from the last track to track 0.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // With repeat OFF, the end of track 0 still moves on to track 1, since only the last track
        // stops.
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedSendsError() {
        // Preparing track 2's address fails with an IOException; the service must broadcast
        // Stopped, then an ERROR naming the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://audio.example.com/persebaya/surabaya.ogg"),
                new IOException("unreachable"));
        send("PLAY", 2);
        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play Surabaya"), broadcasts());
        assertTrue(service.isStopped());
    }
}
