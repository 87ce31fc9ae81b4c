/*
 * Checks Playlist rules without a manager: the order tracks play in under shuffle and repeat, and
 * how PLAYLIST entries given as addresses are expanded by the builder. The shuffle test walks the
 * list with advance and previous and records each index; the address test answers one .pls address
 * through Host and leaves an .m3u address unanswered.
 */
package com.pelralor.lagu.lagu.persebaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the player and the managers rest on: the play order of the modes, and the entries a
 * playlist address gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule
    public final Host host = new Host();

    private static Playlist.PlaylistExpander expander() {
        return new Playlist.PlaylistExpander("list", "folder");
    }

    /**
     * Five ASSET tracks whose file, title and description are the same name, so indices 0 to 4 are
     * a.ogg to e.ogg.
     */
    private static Playlist fiveTracks() {
        String[] files = {"a.ogg", "b.ogg", "c.ogg", "d.ogg", "e.ogg"};
        String[] types = {"ASSET", "ASSET", "ASSET", "ASSET", "ASSET"};
        return expander().addTracks(files, files, files, types).build();
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = fiveTracks();
        // Shuffling from index 2 must keep 2 first; the four completions that follow visit the
        // other four tracks, 5 distinct indices in all.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>();
        order.add(playlist.getCurrentIndex());
        for (int i = 1; i < 5; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceType.COMPLETION));
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(2, (int) order.get(0));
        assertEquals(5, new HashSet<>(order).size());
        // With ALL_TRACKS the fifth completion wraps back to 2, and previous goes back to the last
        // track of that round, order.get(4).
        assertTrue(playlist.advance(Playlist.AdvanceType.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(order.get(4), Integer.valueOf(playlist.getCurrentIndex()));

        // With repeat off a completion at the end of the round returns false, but a manual advance
        // still wraps to 2.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.advance(Playlist.AdvanceType.COMPLETION));
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // Starting at a track from the middle of the shuffled order, completions still play 5
        // distinct tracks before stopping.
        int chosen = order.get(3);
        playlist.setCurrentIndex(chosen);
        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceType.COMPLETION)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(chosen, (int) played.get(0));
        assertEquals(5, played.size());
        assertEquals(5, new HashSet<>(played).size());
    }

    @Test
    public void aPlsAddressGivesItsEntriesAndAnUnreachableOneNone() {
        // The .pls gives two rows: File1 with its Title1, then File2 carrying the address row's
        // title Radio and description live; the unreachable .m3u gives none, so a.ogg is at index
        // 2.
        Host.answer("/radio.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=http://radio.example.net:8000/live\n"
                + "Title1=Radio Persebaya\nLength1=-1\nFile2=http://radio.example.net:8002/low\nVersion=2\n");
        String[] files = {"http://audio.example.com/radio.pls", "http://audio.example.com/gone.m3u", "a.ogg"};
        String[] titles = {"Radio", "Gone", "A"};
        String[] types = {"PLAYLIST", "PLAYLIST", "ASSET"};
        Playlist playlist = expander().addTracks(files, titles, new String[] {"live", "", ""}, types).build();

        assertEquals(3, playlist.size());
        assertEquals("http://radio.example.net:8000/live", playlist.getUri(0));
        assertEquals("Radio Persebaya", playlist.getItem(0).title);
        assertEquals("Radio", playlist.getItem(1).title);
        assertEquals("live", playlist.getItem(1).description);
        assertTrue(playlist.getItem(1).isUrl());
        assertEquals("a.ogg", playlist.getUri(2));
    }
}
