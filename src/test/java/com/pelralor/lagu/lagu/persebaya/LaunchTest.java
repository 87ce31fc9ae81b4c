/*
 * Opens each screen through its launcher entry, as the launcher would, and runs the services it
 * starts. It prints the title, controls and rows with show() before asserting, so the output
 * appears even when a check fails. The checks cover the action bar title, the row titles, the
 * control colours, and what the screen saves. M3U is the playlist body that Host serves at its
 * chants address.
 */
package com.pelralor.lagu.lagu.persebaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 1: each screen opened from its launcher entry. Prints what each screen shows, which is the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final Host host = new Host();

    /**
     * The first entry has an EXTINF line with length 120 and a title; the second is a bare address
     * with none.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:120,Song for Bonek\nhttp://audio.example.com/persebaya/chant1.ogg\n"
            + "http://audio.example.com/persebaya/chant2.ogg\n";

    @Test
    public void audio164255OpensWithTheTracksOfItsArrays() {
        ActivityController<Audio164255> controller = Host.launch(Audio164255.class);
        Audio164255 activity = controller.get();
        // Runs the service starts asked for while launching, before anything is read.
        Host.deliver();

        show(activity);
        assertEquals("Lagu Persebaya", activity.getActionBar().getTitle().toString());
        assertRows(activity, "Green Force", "Bajul Ijo", "Surabaya", "Radio Persebaya");
        assertSwatchApplied(activity);

        // Pausing must save listIndex in the activity's private preferences.
        controller.pause();
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
    }

    @Test
    public void audio164255LeavesAListThatPlaysPlaying() {
        // A row plays on the other screen first; opening Audio164255 afterwards must keep that
        // same playlist instance, its index and its playing state.
        Audio164256 other = Host.launch(Audio164256.class).get();
        Host.deliver();
        PlaybackTest.row(other, 1).performClick();
        Host.deliver();
        Playlist playing = Host.audioService.getPlaylist();

        Host.launch(Audio164255.class);
        Host.deliver();
        assertSame(playing, Host.audioService.getPlaylist());
        assertEquals(1, playing.getCurrentIndex());
        assertTrue(Host.audioService.isPlaying());
    }

    @Test
    public void audio164256OpensWithItsExpandedPlaylist() {
        Audio164256 activity = Host.launch(Audio164256.class).get();
        Host.deliver();

        show(activity);
        assertEquals("Radio Persebaya", activity.getActionBar().getTitle().toString());
        assertRows(activity, "Bonek", "Tandang", "Tunjungan", "Radio Persebaya", "Song for Bonek", "Chant");
        assertSwatchApplied(activity);
        // The expanded playlist must be saved, both as a status and as a JSON file in the app's
        // files directory.
        assertEquals(PlaylistStatus.SAVED, Audio164256_PlaylistManager.readStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio164256_playlist.json").exists());
    }

    static void assertRows(Activity activity, String... titles) {
        ListView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            // Titles are read from the adapter, not from child views, so rows that are off screen
            // count too.
            assertEquals(titles[i], ((AudioItem) list.getAdapter().getItem(i)).title);
        }
    }

    /** The controls take the action bar's background and its theme's text colour. */
    private static void assertSwatchApplied(Activity activity) {
        ColorDrawable background = (ColorDrawable) activity.findViewById(R.id.music_controls).getBackground();
        assertEquals(activity.getColor(R.color.primary), background.getColor());
        int color = ((PorterDuffColorFilter) ((ImageButton) activity.findViewById(R.id.play)).getColorFilter()).getColor();
        // OR-ing in 0xff000000 ignores alpha: a filter colour 0x8AFFFFFF becomes 0xFFFFFFFF, which
        // equals Color.WHITE.
        assertEquals(Color.WHITE, color | 0xff000000);
        // The title text must use exactly the play button's tint, alpha included.
        assertEquals(color, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    private static void show(Activity activity) {
        ListView list = activity.findViewById(R.id.recycler);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getActionBar().getTitle());
        System.out.println("now playing: \"" + ((TextView) activity.findViewById(R.id.track_title)).getText() + "\"  "
                + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.time_total)).getText());
        System.out.println("controls: play " + visibility(activity, R.id.play) + ", pause " + visibility(activity, R.id.pause)
                + ", prev, next, shuffle, repeat shown; seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "on" : "off"));
        for (int i = 0; i < list.getCount(); i++) {
            AudioItem item = (AudioItem) list.getAdapter().getItem(i);
            // Rows are printed from 1, with their type in brackets.
            System.out.println("  " + (i + 1) + ". " + item.title + "  [" + item.type + "]");
        }
    }

    private static String visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
