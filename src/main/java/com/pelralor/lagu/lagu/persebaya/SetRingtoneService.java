/*
 * Copies a track from the app's assets or from its address into the public folder for its sound
 * type, registers the copy in the MediaStore with the flag of that type, and makes the new entry
 * the system default for the type. Each request ends in exactly one broadcast: RINGTONE_SET on
 * success, or ERROR with the failure's message.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared folder
 * of that kind of sound, adds it to the MediaStore as that kind and sets it as the default.
 * Broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    private static final String NAME = "com.pelralor.lagu.lagu.persebaya.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(NAME + "AUDIO_ITEM");
        String folder = intent.getStringExtra(NAME + "AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra(NAME + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent(NAME + "RINGTONE_SET");
        try {
            // Any type other than alarm or notification goes to the ringtones folder.
            File directory = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_RINGTONES);
            directory.mkdirs();
            // Named after the last segment of the track's address, so ".../a/song.mp3" becomes
            // "song.mp3"; a file of that name already there is overwritten.
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            // Asset tracks are opened relative to the request's folder; all others are fetched by
            // URL.
            try (InputStream in = item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.uri))
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag of the requested type is true; for any other type all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // A failed insert ends as an ERROR broadcast with this message, and no default is
                // set.
                throw new IOException(getString(R.string.unable_to_add_sound, file.getPath()));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // The action is swapped rather than a second intent built, so one broadcast goes out
            // either way; a missing item extra ends here too.
            broadcast.setAction(NAME + "ERROR");
            broadcast.putExtra(NAME + "ERROR_MESSAGE", e.getMessage());
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
