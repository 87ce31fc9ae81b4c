/*
 * Runs download requests one after another on the service's worker thread: each streams an address
 * into a file and reports its progress by broadcast. A cancel request is recorded on the main
 * thread in a shared concurrent set, which the copy loop checks before each read, so it can stop a
 * download that is already running. Every broadcast carries all of the request's extras, plus an
 * error message on failure. The file is deleted on cancel or error.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one address at a time to a file, reporting DOWNLOADING, then DOWNLOADED, CANCELLED or
 * ERROR by broadcast.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.pelralor.lagu.lagu.persebaya.extra.";
    private static final String BROADCAST = "com.pelralor.lagu.lagu.persebaya.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.pelralor.lagu.lagu.persebaya.FileDownloader.action.CANCEL";

    /**
     * Addresses whose download is to stop; filled on the main thread and read by the worker.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here, on the main thread, because the worker is busy with the
        // download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The cancel intent is queued for the worker as well; onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        // Clears a cancel left over from an earlier request for this address, so it cannot stop
        // this one.
        cancelled.remove(fromUri);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Must be set before getContentType, which opens the connection.
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String refusedType : refused) {
                    // A prefix match, so a refused "text/html" also refuses "text/html;
                    // charset=UTF-8".
                    if (type.startsWith(refusedType)) {
                        connection.disconnect();
                        // Thrown so that the catch below deletes the file and broadcasts ERROR
                        // with this message.
                        throw new IOException(getString(R.string.download_refused, fromUri, type));
                    }
                }
            }
            broadcast(intent, "DOWNLOADING");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; !cancelled.contains(fromUri) && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            // True only when a cancel arrived during this download; removing it also leaves no
            // mark behind for a later request.
            if (cancelled.remove(fromUri)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            file.delete();
            // Put on the request itself, since broadcast copies the request's extras.
            intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            broadcast(intent, "ERROR");
        }
    }

    /**
     * Sends the result with the request's own address, path, autoplay flag and error message.
     */
    private void broadcast(Intent request, String result) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can match the result to its address and
        // path.
        intent.putExtras(request);
        sendBroadcast(intent);
    }
}
