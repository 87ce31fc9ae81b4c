/*
 * Drives the Audio164256 screen through launch, the refresh menu item and recreation, checking
 * what its playlist manager does and what the screen shows. The refresh spinner is read from the
 * refresh item's action view, and an expand is held open with Host.hold so the screen can be
 * recreated while it runs. Rows are checked through LaunchTest.assertRows and clicked through
 * PlaybackTest.row.
 */
package com.pelralor.lagu.lagu.persebaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import java.util.concurrent.CountDownLatch;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 7 on Audio164256's screen (its list loaded, or expanded and saved, and the refresh action)
 * and job 8's status text and refresh state across recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    @Rule
    public final Host host = new Host();

    /**
     * The refresh item spins while it has an action view; a null action view means idle.
     */
    private static boolean spinning(ActivityController<Audio164256> controller) {
        Menu menu = shadowOf(controller.get()).getOptionsMenu();
        return menu.findItem(R.id.refresh).getActionView() != null;
    }

    @Test
    public void aSecondStartWithinADayLoadsTheSavedListWithoutFetching() {
        ActivityController<Audio164256> first = Host.launch(Audio164256.class);
        Host.deliver();
        // The first launch makes one request; after a full teardown the second launch adds none,
        // so the count stays 1 and the saved list is shown with status SAVED.
        assertEquals(1, Host.requests.size());
        first.pause().stop().destroy();
        Host.deliver();

        Audio164256 second = Host.launch(Audio164256.class).get();
        Host.deliver();
        assertEquals(1, Host.requests.size());
        assertEquals(PlaylistStatus.SAVED, Audio164256_PlaylistManager.readStatus(second));
        LaunchTest.assertRows(second, "Bonek", "Tandang", "Tunjungan", "Radio Persebaya", "Song for Bonek", "Chant");
    }

    @Test
    public void theRefreshActionSpinsUntilTheExpandEnds() {
        ActivityController<Audio164256> controller = Host.launch(Audio164256.class);
        Host.deliver();
        assertFalse(spinning(controller));

        // The chants address now answers one track, so after refresh the rows end with a single
        // Chant instead of Song for Bonek and Chant.
        Host.answer("/persebaya/chants.m3u", "audio/x-mpegurl", "http://audio.example.com/persebaya/chant3.ogg\n");
        Host.hold = new CountDownLatch(1);
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertTrue(spinning(controller));
        // Clicking refresh only starts the service; the test builds it from that intent, and two
        // requests mean the held expand is under way.
        Intent expand = shadowOf(Host.app()).getNextStartedService();
        Service manager = Robolectric.buildService(Audio164256_PlaylistManager.class, expand).create().startCommand(0, 1).get();
        Host.waitFor(() -> Host.requests.size() == 2);

        // The spinner must survive recreation during the held expand and stop only once the
        // service has stopped itself.
        controller.recreate();
        Host.idle();
        assertTrue(spinning(controller));
        Host.hold.countDown();
        Host.waitFor(() -> shadowOf(manager).isStoppedBySelf());
        assertFalse(spinning(controller));
        LaunchTest.assertRows(controller.get(), "Bonek", "Tandang", "Tunjungan", "Radio Persebaya", "Chant");

        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertTrue(spinning(controller));
        // With no current playlist the next refresh ends in ERROR_EXPANDING, which must also stop
        // the spinner.
        Audio164256_PlaylistManager.setCurrentPlaylist(null);
        Host.deliver();
        assertFalse(spinning(controller));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio164256_PlaylistManager.readStatus(controller.get()));
    }

    @Test
    public void theStatusTextComesBackAfterRecreation() {
        ActivityController<Audio164256> controller = Host.launch(Audio164256.class);
        Host.deliver();
        // Row 1 is played and paused; after recreation its title, the paused state and the visible
        // play button must all come back.
        PlaybackTest.row(controller.get(), 1).performClick();
        Host.deliver();
        controller.get().findViewById(R.id.pause).performClick();
        Host.deliver();

        controller.recreate();
        Host.deliver();
        assertEquals("Tandang", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        assertTrue(Host.audioService.isPaused());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.play).getVisibility());
    }
}
