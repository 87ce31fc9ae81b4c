package com.pelralor.lagu.lagu.persebaya;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads an audio cache map from a file in the app's files and broadcasts LOADED with the map, or
 * ERROR, with the file's name. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME");
        Intent broadcast = new Intent("com.pelralor.lagu.lagu.persebaya.AudioCacheLoader.broadcast.LOADED");
        // A Parcel from the pool must be recycled; the finally does it on every path.
        Parcel parcel = Parcel.obtain();
        try {
            AudioCacheMap cache = new AudioCacheMap();
            File file = getFileStreamPath(fileName);
            // A missing file is not an error: the empty map is broadcast as LOADED.
            if (file.exists()) {
                byte[] data = Files.readAllBytes(file.toPath());
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end, so it goes back to 0 before reading.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            broadcast.putExtra("com.pelralor.lagu.lagu.persebaya.extra.AUDIO_CACHE", cache);
        } catch (IOException | RuntimeException e) {
            // A read or parse failure, such as an unknown state name, gives ERROR. The map extra
            // is then absent, since it is only added after a full read.
            broadcast.setAction("com.pelralor.lagu.lagu.persebaya.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name goes with both outcomes, so a receiver can match the reply to its file.
        broadcast.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
