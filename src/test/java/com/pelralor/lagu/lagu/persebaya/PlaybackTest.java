/*
 * Plays through the bound AudioService from both screens: the parameters run every test once with
 * each screen as the main one and the other as the second. Taps, button clicks and menu picks are
 * followed by Host.deliver(), so the service starts they request reach the service before checks.
 * The checks then read the service's state, the controls, the shared preferences that hold the
 * shuffle and repeat modes, the options menu's checked items and the share intents. row() and
 * item() are shared with LaunchTest and Host.
 */
package com.pelralor.lagu.lagu.persebaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 2, 3 and 4 on both screens: playing through AudioService, the shuffle and repeat modes,
 * and sharing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public final Host host = new Host();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Two rows, each a screen and its other screen; the test name uses the first class.
        return Arrays.asList(new Object[][] {{Audio164255.class, Audio164256.class}, {Audio164256.class, Audio164255.class}});
    }

    private final Class<? extends AndromoActivity> screen;
    private final Class<? extends AndromoActivity> otherScreen;
    private AndromoActivity activity;

    public PlaybackTest(Class<? extends AndromoActivity> screen, Class<? extends AndromoActivity> otherScreen) {
        this.screen = screen;
        this.otherScreen = otherScreen;
    }

    @Before
    public void setUp() throws Exception {
        activity = open(screen);
    }

    static AndromoActivity open(Class<? extends AndromoActivity> screen) {
        AndromoActivity activity = Host.launch(screen).get();
        Host.deliver();
        return activity;
    }

    static View row(android.app.Activity activity, int index) {
        ListView list = activity.findViewById(R.id.recycler);
        // Turns an adapter index into a child index by subtracting the first visible position;
        // only visible rows have a child view.
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Clicks the view, then delivers the service starts the click requested.
        Host.deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioItem item(int index) {
        return item(activity, index);
    }

    static AudioItem item(android.app.Activity activity, int index) {
        return (AudioItem) ((ListView) activity.findViewById(R.id.recycler)).getAdapter().getItem(index);
    }

    @Test
    public void tappingARowPlaysItWithTheControlsFollowing() {
        row(activity, 1).performClick();
        Host.deliver();

        AudioService service = Host.audioService;
        assertTrue(service.isPlaying());
        // The current item is compared with isSameTrack rather than by identity.
        assertTrue(service.getCurrentItem().isSameTrack(item(1)));
        assertEquals(item(1).title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The 3000 ms duration shows as "0:03": 3000 / 1000 gives 3 seconds, that is 0 minutes and
        // 03.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(row(activity, 1).isActivated());

        // After 1100 ms of play the time shows "0:01" and the seek bar has moved at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would be; 2500 ms must seek the
        // service and show "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        Host.idle();
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausePlayStopAndSkipGoThroughTheService() {
        row(activity, 0).performClick();
        Host.deliver();
        AudioService service = Host.audioService;

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));

        click(R.id.next);
        // NEXT from row 0 gives row 1; two PREV steps go back to row 0 and then wrap to the last
        // row.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(item(1).title, text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        int last = ((ListView) activity.findViewById(R.id.recycler)).getCount() - 1;
        assertEquals(item(last).title, text(R.id.track_title));

        // Stop comes from the options menu; it empties the title and shows play again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.deliver();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void skippingWhileAnotherScreensListPlaysOnlyMovesTheSelection() {
        // The other screen's list plays row 0 before this screen's skip buttons are pressed.
        AndromoActivity other = open(otherScreen);
        row(other, 0).performClick();
        Host.deliver();
        Playlist playing = Host.audioService.getPlaylist();

        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.prev).performClick();
        // Only the looper is idled: the skips must request no service start and leave the other
        // list playing.
        Host.idle();

        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals(playing, Host.audioService.getPlaylist());
        assertTrue(Host.audioService.isPlaying());
        // The row that ends up selected after next, next, prev differs by screen: row 1 on
        // Audio164255, row 0 on Audio164256.
        int expected = screen == Audio164255.class ? 1 : 0;
        assertTrue(row(activity, expected).isActivated());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuChangeTheModes() {
        // The play button's tint is the active colour that the mode buttons must take when on.
        int active = ((PorterDuffColorFilter) ((ImageButton) activity.findViewById(R.id.play)).getColorFilter()).getColor();
        // Each shuffle click toggles PLAYLIST_MODE in preferences, shows a toast, changes the
        // button's tint and the menu's checked item.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(active, tint(R.id.indicator_shuffle));
        assertChecked(R.id.shuffle_mode_on);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertFalse(active == tint(R.id.indicator_shuffle));
        assertChecked(R.id.shuffle_mode_off);

        // Three repeat clicks cycle OFF to ONE_TRACK to all songs and back to OFF.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(active, tint(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertChecked(R.id.repeat_mode_all);
        click(R.id.indicator_repeat);
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        assertFalse(active == tint(R.id.indicator_repeat));

        // The menu items set the modes directly, without the button cycle.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertChecked(R.id.repeat_mode_single);
        assertChecked(R.id.shuffle_mode_on);
    }

    private android.content.SharedPreferences modes() {
        // Both screens keep their modes in this one preferences file, so either screen sees what
        // the other set.
        return activity.getSharedPreferences("com.pelralor.lagu.lagu.persebaya.AudioActivity", Context.MODE_PRIVATE);
    }

    private int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageButton) activity.findViewById(id)).getColorFilter()).getColor();
    }

    private void assertChecked(int id) {
        Menu menu = new MenuBuilder(activity);
        // A fresh menu is created and then prepared, so its checked items follow the current
        // modes.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(id).isChecked());
    }

    @Test
    public void sharingSendsWhatIsPlayingOrTheAppsOwnText() {
        String appText = activity.getString(R.string.listening_to, activity.getString(R.string.app_name));
        // The share text with nothing playing is checked only on Audio164256.
        if (screen == Audio164256.class) {
            assertEquals(appText, shareFromOptionsMenu());
        }
        row(activity, 0).performClick();
        Host.deliver();
        assertEquals(activity.getString(R.string.listening_to, item(0).title), shareFromOptionsMenu());

        // Group 4 of row 2's context menu shares that row; its text holds the title, a space and
        // the address.
        assertTrue(activity.onContextItemSelected(Host.contextMenuItem(activity, 2, 4)));
        Intent sent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, item(2).title + " " + item(2).uri),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private String shareFromOptionsMenu() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // getNextStartedActivity takes the started intent off the queue, so each share is read
        // once.
        Intent sent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
