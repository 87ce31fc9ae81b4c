/*
 * Runs the same checks against both playlist manager services, one parameter row per service
 * class, by sending them action intents and reading back the broadcasts, the current playlist and
 * the stored status. setUp makes the same unexpanded source playlist current, and each manager's
 * static current-playlist slot is the state shared between steps: a test that clears or replaces
 * it relies on the next intent reading it. The helpers dispatch on the manager class because the
 * two services name their static accessors differently. The cancel tests start the service through
 * a controller with explicit start ids, so the cancel's timing and the stop id can be checked.
 */
package com.pelralor.lagu.lagu.persebaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Job 7: each playlist manager by its own intents: load, expand, save and cancel.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * As a JUnit rule it wraps each test, including setUp, so Host.app() and the other static
     * helpers are ready before the source playlist is built.
     */
    @Rule
    public final Host host = new Host();
    /**
     * Every extra key is this prefix plus a name such as FILENAME or STATUS, so the names appended
     * here must match the keys the managers use.
     */
    private static final String EXTRA = "com.pelralor.lagu.lagu.persebaya.PlaylistManager.extra.";
    /**
     * Sent with every intent; file() resolves the same name under the app's files directory to
     * check what SAVE and EXPAND wrote.
     */
    private static final String FILE = "playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row pairs the screen string used in action names with its manager class; both rows
        // expand the Audio164256 arrays, so the expected counts are the same for both.
        return Arrays.asList(new Object[][] {{"Audio164255", Audio164255_PlaylistManager.class},
                {"Audio164256", Audio164256_PlaylistManager.class}});
    }

    /**
     * Middle part of every action string; for example Audio164255 with LOAD gives
     * ...Audio164255.PlaylistManager.action.LOAD.
     */
    private final String screen;
    private final Class<? extends Service> manager;

    public PlaylistManagerTest(String screen, Class<? extends Service> manager) {
        this.screen = screen;
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        setCurrentPlaylist(source());
    }

    /**
     * Names only a folder and an author, with no tracks; the expanded and reloaded playlists must
     * still pass isSameAs against it.
     */
    private static Playlist source() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Host.app());
        builder.path = "Audio164256/playlist_635290_647135_164256";
        builder.author = "Persebaya";
        return builder.build();
    }

    /**
     * Each manager keeps its own static current playlist; setting null gives a manager with
     * nothing loaded.
     */
    private void setCurrentPlaylist(Playlist playlist) {
        if (manager == Audio164255_PlaylistManager.class) {
            Audio164255_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio164256_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist currentPlaylist() {
        return manager == Audio164255_PlaylistManager.class ? Audio164255_PlaylistManager.getCurrentPlaylist()
                : Audio164256_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status() {
        return manager == Audio164255_PlaylistManager.class ? Audio164255_PlaylistManager.getStatus(Host.app())
                : Audio164256_PlaylistManager.readStatus(Host.app());
    }

    /**
     * The explicit class name sends the intent to the manager under test; FILENAME is always
     * attached, so tests that want no file name override it with an empty string.
     */
    private Intent intent(String action) {
        Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya." + screen + ".PlaylistManager.action." + action);
        intent.setClassName(Host.PACKAGE, manager.getName());
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /**
     * EXPAND always carries the Audio164256 track arrays for either manager; save decides whether
     * PLAYLIST_SAVED follows PLAYLIST_EXPANDED and a file is written.
     */
    private Intent expand(boolean save) {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio164256_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio164256_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio164256_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio164256_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** Delivers the intent and returns the broadcasts it made, as "NAME STATUS". */
    private String run(Intent intent) {
        // Clearing first keeps earlier broadcasts out of the result, so only those caused by this
        // intent are reported.
        shadowOf(Host.app()).clearBroadcastIntents();
        Host.deliver(intent);
        Host.idle();
        StringBuilder sent = new StringBuilder();
        for (Intent broadcast : shadowOf(Host.app()).getBroadcastIntents()) {
            String action = broadcast.getAction();
            // Keeps what follows the last dot, so a PLAYLIST_NOT_LOADED broadcast with STATUS
            // NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND;".
            sent.append(action.substring(action.lastIndexOf('.') + 1));
            if (broadcast.hasExtra(EXTRA + "STATUS")) {
                sent.append(' ').append(broadcast.getStringExtra(EXTRA + "STATUS"));
            }
            sent.append(';');
        }
        return sent.toString();
    }

    private File file() {
        return new File(Host.app().getFilesDir(), FILE);
    }

    @Test
    public void expandFetchesThePlaylistAddressThenSavesAndLoadsBack() throws Exception {
        assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", run(expand(true)));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = currentPlaylist();
        // Six entries come from the expanded arrays; index 5 is the last of them.
        assertEquals(6, expanded.size());
        assertEquals("http://audio.example.com/persebaya/chant2.ogg", expanded.getUri(5));
        assertTrue(expanded.isSameAs(source()));
        assertEquals("Persebaya", expanded.author);

        // Moving the index before SAVE checks that the file keeps the current index, so it must
        // read 4 again after LOAD.
        expanded.setCurrentIndex(4);
        assertEquals("PLAYLIST_SAVED;", run(intent("SAVE")));
        // Clearing the slot shows that LOAD rebuilt the playlist from the file and did not keep
        // the old object.
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED;", run(intent("LOAD")));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = currentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertTrue(loaded.hasSameTracks(expanded));
        assertEquals(4, loaded.getCurrentIndex());
        assertEquals("Audio164256/playlist_635290_647135_164256", loaded.folder);
        assertEquals("Persebaya", loaded.author);
    }

    @Test
    public void loadTellsWhyNoPlaylistWasLoaded() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", run(intent("LOAD")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        run(expand(true));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp 90,000,000 ms, that is 25 hours, into the past; a default LOAD
        // rejects the file as STALE, while the same file loads when MAX_AGE_MILLISECS is 0.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED STALE;", run(intent("LOAD")));
        assertEquals("PLAYLIST_LOADED;", run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));

        // A cut-off JSON body makes parsing fail: PLAYLIST_NOT_LOADED with ERROR_LOADING, whereas
        // an empty file name gives an ERROR broadcast instead.
        Files.write(file().toPath(), "{\"id\": ".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", run(intent("LOAD")));
        assertEquals("ERROR ERROR_LOADING;", run(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
    }

    @Test
    public void saveWithoutAPlaylistOrAFileNameFails() {
        setCurrentPlaylist(null);
        // SAVE fails both with no current playlist and with an empty file name, and neither
        // attempt leaves a file behind.
        assertEquals("ERROR ERROR_SAVING;", run(intent("SAVE")));
        setCurrentPlaylist(source());
        assertEquals("ERROR ERROR_SAVING;", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(file().exists());

        setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING;", run(expand(true)));
    }

    @Test
    public void cancelStopsAnExpandBetweenEntries() throws Exception {
        // The latch exists before the service starts and is released only after CANCEL has been
        // started, so the cancel reaches the service after the first request and before the held
        // expand goes on.
        Host.hold = new CountDownLatch(1);
        // Built through a controller rather than run(), which would wait for the expand to end;
        // start id 1 is the expand and id 2 the cancel.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager, expand(true)).create().startCommand(0, 1);
        Host.waitFor(() -> !Host.requests.isEmpty());
        shadowOf(Host.app()).clearBroadcastIntents();
        controller.withIntent(intent("CANCEL")).startCommand(0, 2);
        Host.hold.countDown();
        Host.waitFor(() -> !shadowOf(Host.app()).getBroadcastIntents().isEmpty());

        // Even with SAVE_AFTER_EXPANDING true, a cancelled expand ends in an ERROR broadcast
        // carrying CANCELLED_EXPANDING, an empty playlist and no file.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        Intent broadcast = shadowOf(Host.app()).getBroadcastIntents().get(0);
        assertTrue(broadcast.getAction().endsWith(".broadcast.ERROR"));
        assertEquals("CANCELLED_EXPANDING", broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(0, currentPlaylist().size());
        assertFalse(file().exists());
    }

    @Test
    public void anExpandAfterACancelIsOnlyReportedAsCancelled() {
        // CANCEL comes before any expand, so the EXPAND started with id 2 must give exactly one
        // broadcast, end as cancelled and stop the service with id 2.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager, intent("CANCEL")).create().startCommand(0, 1);
        shadowOf(Host.app()).clearBroadcastIntents();
        controller.withIntent(expand(true)).startCommand(0, 2);
        Host.waitFor(() -> shadowOf(controller.get()).getStopSelfId() == 2);

        assertEquals(1, shadowOf(Host.app()).getBroadcastIntents().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
