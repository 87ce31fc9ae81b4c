/*
 * Runs the ringtone, notification and alarm choices of both screens through the context menu, the
 * write-settings and storage permission steps, and the service that copies the track. A content
 * provider registered under the media store authority records each inserted row, so tests can
 * check the copy's path, title and alarm flag and the row id the default-sound setting points to.
 * answerPermission delivers the storage answer as an activity result, the way the platform's
 * permission dialog does, and allowWriteSettings switches the write-settings app op. The context
 * menu group chooses the kind of sound: 1 ringtone, 2 notification, 3 alarm.
 */
package com.pelralor.lagu.lagu.persebaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 6 on both screens: a track set as ringtone, notification or alarm sound through the
 * permission steps and SetRingtoneService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    @Rule
    public final Host host = new Host();

    /** The host's media store: it keeps what is inserted and knows audio files' type. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Static so the tests can read it, and therefore shared across provider instances; setUp
         * clears it before each test.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The id is the count after adding, so the first insert gives .../1 and the second
            // .../2, which is what the default-sound URI is checked to end with.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed audio/ogg, whatever it points to.
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Keeps no rows for reading: query returns null, and update and delete change nothing.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio164255.class}, {Audio164256.class}});
    }

    private final Class<? extends AndromoActivity> screen;
    private AndromoActivity activity;

    public RingtoneTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        MediaStoreHost.inserted.clear();
        // Registered before the screen opens, so the service's inserts reach this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreHost());
        activity = PlaybackTest.open(screen);
        Host.deliver();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings op for this app's uid; with MODE_ERRORED the screen shows its
        // dialog that leads to the system settings.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), Host.PACKAGE, allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void choose(int row, int group) {
        // row is the list position and group the kind of sound; group 6 in TrackInfoTest is the
        // info item.
        activity.onContextItemSelected(Host.contextMenuItem(activity, row, group));
    }

    /** Answers the storage permission request as the user does in the platform's dialog. */
    private void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must be for external storage writes; the reply carries the names and results
        // extras the platform's dialog would return.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void anAssetBecomesEachKindOfDefaultSound() {
        allowWriteSettings(true);
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Each pass sets one kind: for group 2 NOTIFICATION_SOUND must end in /2, the second
        // insert, with the copy in the notifications folder; only group 3 sets IS_ALARM.
        for (int group = 1; group <= 3; group++) {
            choose(0, group);
            answerPermission(true);
            Host.deliver();
            String uri = Settings.System.getString(activity.getContentResolver(), settings[group - 1]);
            assertNotNull(uri);
            assertTrue(uri.endsWith("/" + group));
            ContentValues added = MediaStoreHost.inserted.get(group - 1);
            File copy = new File(added.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(copy.exists());
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[group - 1]), copy.getParentFile());
            assertEquals(PlaybackTest.item(activity, 0).title, added.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(group == 3, added.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        }
    }

    @Test
    public void aDeniedPermissionOrSettingLeavesNothingPending() {
        allowWriteSettings(false);
        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, 0, null);
        // Returning from settings with the op still refused ends the flow without asking for
        // storage.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Allowing settings before returning leads on to the storage request; denying it leaves
        // nothing inserted and the alarm setting unset.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        answerPermission(false);
        Host.deliver();
        assertTrue(MediaStoreHost.inserted.isEmpty());
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void liveStreamsMissingStorageAndNoTelephonyAreRefused() {
        allowWriteSettings(true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream, so the notification choice is refused with a toast naming the
        // kind of sound.
        choose(3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage unmounted the alarm is refused with its own toast; the state is then
        // mounted again for the next step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Storage is denied so the ringtone choice asks for it; the phone type becomes none before
        // the grant arrives, and the screen then refuses the ringtone on wifi and inserts nothing.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 1);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerPermission(true);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        Host.deliver();
        assertTrue(MediaStoreHost.inserted.isEmpty());
        // Without telephony the ringtone item must be gone: contextMenuItem then fails with an
        // AssertionError, and reaching the throw means the item is still offered.
        try {
            Host.contextMenuItem(activity, 0, 1);
            throw new IllegalStateException("ringtone offered without telephony");
        } catch (AssertionError expected) {
            // no ringtone item
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        // Starts the service directly with an asset track it can't copy; it must broadcast ERROR
        // with a non-empty message and leave no insert and no setting.
        Intent intent = new Intent(Host.app(), SetRingtoneService.class);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.AUDIO_FOLDER", "Audio164255");
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.RINGTONE_TYPE", 1);
        shadowOf(Host.app()).clearBroadcastIntents();
        Host.deliver(intent);
        Intent broadcast = shadowOf(Host.app()).getBroadcastIntents().get(0);
        assertEquals("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.ERROR", broadcast.getAction());
        assertFalse(broadcast.getStringExtra("com.pelralor.lagu.lagu.persebaya.SetRingtoneService.ERROR_MESSAGE").isEmpty());
        assertTrue(MediaStoreHost.inserted.isEmpty());
        assertNull(Settings.System.getString(Host.app().getContentResolver(), Settings.System.RINGTONE));
    }
}
