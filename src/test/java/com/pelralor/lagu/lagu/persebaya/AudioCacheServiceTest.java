/*
 * Drives AudioCacheService as the app does, by action intents whose names are ACTION plus a verb,
 * each with one EXTRA-prefixed string. Host runs every service the cache service starts and waits
 * for each to stop itself, and its local HTTP server answers the song's address. Assertions then
 * read the service's state, the cached file on disk, the server's request log and the broadcasts.
 * broadcasts() clears what it reads, so each call sees only what was sent since the call before
 * it.
 */
package com.pelralor.lagu.lagu.persebaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 10: AudioCacheService by its intents and public methods, through the downloader, saver,
 * loader and delete task it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Rule
    public final Host host = new Host();
    private static final String ACTION = "com.pelralor.lagu.lagu.persebaya.AudioCache.action.";
    private static final String EXTRA = "com.pelralor.lagu.lagu.persebaya.extra.";
    private static final String SONG = "http://audio.example.com/persebaya/surabaya.ogg";
    private static final String AUDIO = "OggS audio of the song";

    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The Host rule's before() runs ahead of this method and clears every answer, so the song
        // path is registered again for each test; AUDIO is the body the saved file must hold.
        Host.answer("/persebaya/surabaya.ogg", "audio/ogg", AUDIO);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private void send(String action, String extra, String value) {
        // Flags 0 and start id 1 on every call; deliver() then idles the main looper and runs each
        // queued service start, so the lines after send see the finished work.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        Host.deliver();
    }

    /** The AudioCache broadcasts sent since the last call, by their last name. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (intent.getAction().contains(".AudioCache.broadcast.")) {
                // Keeps the text after the last dot: an action ending in
                // ".AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED".
                sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        shadowOf(Host.app()).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void downloadPutsTheFileInTheCacheOnce() throws Exception {
        send("DOWNLOAD", "FROM_URI", SONG);
        assertTrue(service.isCached(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(SONG));
        File file = new File(service.getPath(SONG));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(AUDIO, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(broadcasts().containsAll(List.of("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED")));

        send("DOWNLOAD", "FROM_URI", SONG);
        // A second download of a cached song broadcasts just these two, in this order, and makes
        // no new request, so the server's request log still holds one entry.
        assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), broadcasts());
        assertEquals(1, Host.requests.size());

        send("DELETE", "FROM_URI", SONG);
        // Deletion finishes in a delete task that can outlast deliver(), so the looper is idled
        // until the song is no longer cached.
        Host.waitFor(() -> !service.isCached(SONG));
        assertFalse(file.exists());
        assertTrue(broadcasts().contains("DELETED"));
        // After deletion the song is not dropped but goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(SONG));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        // Replaces the song's answer with a 200 HTML page: the download must end in ERROR, keep no
        // file, and broadcast an ERROR intent naming the song and the refused content type.
        Host.answer("/persebaya/surabaya.ogg", "text/html; charset=utf-8", "<html>Not found</html>");
        send("DOWNLOAD", "FROM_URI", SONG);
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(SONG));
        assertFalse(service.isCached(SONG));
        assertFalse(new File(service.getPath(SONG)).exists());
        Intent error = null;
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (intent.getAction().endsWith("AudioCache.broadcast.ERROR")) {
                error = intent;
            }
        }
        assertEquals(SONG, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        // With the latch set, the server sends half of the body and blocks, which keeps the
        // download under way until countDown().
        Host.hold = new CountDownLatch(1);
        assertTrue(service.download(SONG, false, false));
        // The downloader is started without waiting for it to stop itself, since it stays blocked
        // on the held answer.
        Service downloader = Host.deliverStarting(shadowOf(Host.app()).getNextStartedService());
        Host.waitFor(() -> service.getStatus(SONG) == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(SONG);
        // cancelDownload asks for another service start; it is handed to the same running
        // downloader, with start id 2, so the cancel reaches the download that is still blocked.
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
        // Releasing the latch lets the rest of the body arrive; the download must still end
        // CANCELLED and leave no file.
        Host.hold.countDown();
        Host.waitFor(() -> service.getStatus(SONG) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(SONG));
        assertFalse(new File(service.getPath(SONG)).exists());
    }

    @Test
    public void aSavedCacheLoadsIntoANewService() {
        send("DOWNLOAD", "FROM_URI", SONG);
        send("SAVE_CACHE", "FILENAME", "songs.dat");
        assertTrue(broadcasts().contains("SAVED"));
        // The first service is destroyed, and a new one starts with an empty list until LOAD_CACHE
        // reads songs.dat back.
        service.onDestroy();

        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.contains(SONG));
        send("LOAD_CACHE", "FILENAME", "songs.dat");
        // Loading broadcasts LOADED and nothing else.
        assertEquals(List.of("LOADED"), broadcasts());
        assertTrue(service.isCached(SONG));
        assertTrue(new File(service.getPath(SONG)).exists());
    }

    @Test
    public void switchFileSavesTheCurrentCacheBeforeLoadingTheNext() {
        service.switchFile("first.dat");
        // switchFile asks for service starts, so deliver() is needed before its effect can be
        // seen.
        Host.deliver();
        send("DOWNLOAD", "FROM_URI", SONG);
        // Discards the download's broadcasts so that the next check sees only the switch.
        broadcasts();

        service.switchFile("second.dat");
        Host.deliver();
        // Switching saves the current list before loading the other file, and the song is gone
        // from the list second.dat loads.
        assertEquals(List.of("SAVED", "LOADED"), broadcasts());
        assertFalse(service.contains(SONG));

        service.switchFile("first.dat");
        Host.deliver();
        assertTrue(service.isCached(SONG));
    }

    @Test
    public void storageThatCannotBeWrittenRefusesADownload() {
        // With read-only storage a download returns false and starts no service, and deleteCache
        // also returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(service.download(SONG, false, false));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertFalse(service.deleteCache(SONG));
    }
}
