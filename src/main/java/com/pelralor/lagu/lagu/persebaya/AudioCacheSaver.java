/*
 * Runs on the IntentService worker thread and takes the map parcelled in the intent. It flattens
 * the map with writeToParcel and writes the raw parcel bytes to a private app file, which
 * AudioCacheLoader reads back with unmarshall.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an audio cache map to a file in the app's files and broadcasts SAVED or ERROR with the
 * file's name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.pelralor.lagu.lagu.persebaya.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        // If the map extra is missing, writeToParcel throws NullPointerException, which ends as
        // ERROR just like an I/O failure.
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        // The result string picks the action's last part, SAVED or ERROR.
        Intent broadcast = new Intent("com.pelralor.lagu.lagu.persebaya.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
