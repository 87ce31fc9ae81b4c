/*
 * Opens each screen, attaches metadata to its media and answers the live stream's status page
 * through Host, then picks the info item, group 6, from a row's context menu and reads the
 * sections of the dialog it shows. The two screens keep their lookup task in differently named
 * fields, and lookUp waits for that field to become null before reading the latest dialog. Where
 * the screens behave differently, the flag first picks the expected texts.
 */
package com.pelralor.lagu.lagu.persebaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 5 on both screens, and job 8's info dialog across recreation: the context menu's track info
 * for an asset, an address and a live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public final Host host = new Host();
    /**
     * Status expected from the answered page: the text shows 12 listeners, 9 unique, 40 peak, 100
     * max and 128 kbps, and the trailing "Bonek, Anthem" becomes the stream title.
     */
    private static final String STATUS = "Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio164255.class}, {Audio164256.class}});
    }

    private final Class<? extends AndromoActivity> screen;
    private ActivityController<? extends AndromoActivity> controller;
    private boolean first;

    public TrackInfoTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
        // first marks Audio164255, whose task field and expected texts differ from Audio164256.
        this.first = screen == Audio164255.class;
    }

    @Before
    public void setUp() throws Exception {
        Host.answer("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Bonek, Anthem</body></html>");
        // Keys every file-descriptor source by its offset alone, so the source tag() builds for an
        // asset matches the one the screen's retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        controller = Host.launch(screen);
        Host.deliver();
    }

    private AndromoActivity activity() {
        return controller.get();
    }

    /**
     * Addresses starting with http are keyed by the address; other paths are opened from assets so
     * the key carries the asset's start offset.
     */
    private void tag(String path, String title, String artist, String album, String year) throws Exception {
        DataSource source;
        if (path.startsWith("http")) {
            source = DataSource.toDataSource(path, new HashMap<>());
        } else {
            try (AssetFileDescriptor descriptor = activity().getAssets().openFd(path)) {
                source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Asks for the row's track info and returns the info dialog once shown, or null. The host
     * prepares a managed dialog only when it creates it, so the last info dialog is removed first.
     */
    private Dialog lookUp(int row) {
        activity().removeDialog(2);
        activity().onContextItemSelected(Host.contextMenuItem(activity(), row, 6));
        // The field going back to null is what marks the lookup as ended.
        Host.waitFor(() -> (first ? ((Audio164255) activity()).mTrackInfoTask : ((Audio164256) activity()).infoTask) == null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If a ProgressDialog is still the latest, or the latest dialog is not showing, no info
        // dialog came up and null is returned.
        return !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    /** Returns the text of the dialog's section, or null when the section is hidden. */
    private static String section(Dialog dialog, String name) {
        // Ids are found by name, so artist gives artist_text and artist_heading; except for title,
        // heading and text must share one visibility.
        int text = dialog.getContext().getResources().getIdentifier(name + "_text", "id", Host.PACKAGE);
        int heading = dialog.getContext().getResources().getIdentifier(name + "_heading", "id", Host.PACKAGE);
        TextView view = dialog.findViewById(text);
        if (!name.equals("title")) {
            assertEquals(view.getVisibility(), dialog.findViewById(heading).getVisibility());
        }
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetShowsItsTags() throws Exception {
        String folder = first ? "Audio164255/playlist_635290_647135_164255/green_force.ogg"
                : "Audio164256/playlist_635290_647135_164256/bonek.ogg";
        tag(folder, first ? "Green Force" : "Bonek", "Green Nord", "Tribun", "2021");
        Dialog info = lookUp(0);
        assertTrue(info instanceof AlertDialog);
        // Audio164255 shows the list title, a blank line, then the tag title; Audio164256 shows
        // only the tag title.
        assertEquals(first ? "Green Force\n\nGreen Force" : "Bonek", section(info, "title"));
        assertEquals("Green Nord", section(info, "artist"));
        assertEquals("Tribun", section(info, "album"));
        assertEquals("2021", section(info, "year"));
        assertNull(section(info, "shoutcast"));
        assertEquals(first ? "The club song." : "For the supporters.", section(info, "description"));
    }

    @Test
    public void anAddressShowsItsTagsAndALiveStreamItsStatus() throws Exception {
        String address = first ? "http://audio.example.com/persebaya/surabaya.ogg"
                : "http://audio.example.com/persebaya/tunjungan.ogg";
        tag(address, "City Song", "Green Nord", "", "");
        Dialog info = lookUp(2);
        // Row 2 is an address; its empty album tag hides the album section, and it has no stream
        // status.
        assertEquals(first ? "Surabaya\n\nCity Song" : "City Song", section(info, "title"));
        assertEquals("Green Nord", section(info, "artist"));
        assertNull(section(info, "album"));
        assertNull(section(info, "shoutcast"));

        // Row 3 is the live stream: the stream title from the status page follows its list title,
        // its status fills the status section and it has no artist.
        info = lookUp(3);
        assertEquals("Radio Persebaya\n\nBonek, Anthem", section(info, "title"));
        assertEquals(STATUS, section(info, "shoutcast"));
        assertNull(section(info, "artist"));
        assertEquals("The club's radio, live.", section(info, "description"));
    }

    @Test
    public void aFailedLookupEndsAsTheScreensCodeSays() {
        // Without the page's answer the status lookup fails, so the live row shows only its list
        // title and no status.
        Host.answers.remove("/7.html");
        Dialog info = lookUp(3);
        assertEquals("Radio Persebaya", section(info, "title"));
        assertNull(section(info, "shoutcast"));

        String address = first ? "http://audio.example.com/persebaya/surabaya.ogg"
                : "http://audio.example.com/persebaya/tunjungan.ogg";
        // The retriever throws for the address: Audio164255 still shows a dialog with its list
        // title, while Audio164256 shows no dialog but a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(address, new HashMap<>()),
                new IllegalArgumentException("unreachable"));
        info = lookUp(2);
        if (first) {
            assertEquals("Surabaya", section(info, "title"));
            assertNull(section(info, "shoutcast"));
        } else {
            assertNull(info);
            assertEquals(activity().getString(R.string.error_cant_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() throws Exception {
        // Held so the lookup is still running when its progress dialog is cancelled.
        Host.hold = new CountDownLatch(1);
        activity().onContextItemSelected(Host.contextMenuItem(activity(), 3, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Kept in a local so its status can be polled after it finishes.
        TrackInfoTask<?> task = first ? ((Audio164255) activity()).mTrackInfoTask : ((Audio164256) activity()).infoTask;
        progress.cancel();
        Host.hold.countDown();
        Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // A cancelled lookup ends as cancelled with the progress closed, and no info dialog
        // follows, since the latest dialog is still the ProgressDialog.
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void theInfoDialogComesBackAfterRecreation() {
        // Dialog id 2 is the info dialog that lookUp removes before each lookup; after recreation
        // the new instance must build it again.
        Dialog old = lookUp(3);
        controller.recreate();
        Host.idle();
        // The platform shows a dialog that was showing again on the new instance; the host does
        // not, so the test does its part.
        old.dismiss();
        activity().showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // A new dialog object with the same title and status shows that the looked-up info
        // outlived the old activity.
        assertNotSame(old, info);
        assertTrue(info.isShowing());
        assertEquals("Radio Persebaya\n\nBonek, Anthem", section(info, "title"));
        assertEquals(STATUS, section(info, "shoutcast"));
    }
}
