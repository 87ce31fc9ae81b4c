/*
 * Keeps an in-memory cache of audio entries keyed by source URI and coordinates the helper
 * services that download the files and persist the cache. Every AudioCacheStore method is
 * forwarded to the `cache` map. Requests arrive either as actions in onStartCommand or as direct
 * calls from clients bound through LocalBinder. FileDownloader, AudioCacheSaver and
 * AudioCacheLoader report back through broadcasts that the inner receivers handle; those receivers
 * update entry status and re-broadcast results under AudioCache actions. Status changes on the map
 * reach a listener that sends a STATUS_CHANGE broadcast and then calls the client listener.
 * switchFile runs a save-then-load sequence, tracked by loadedFile, savingFile, loadingFile and
 * pendingFile.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Forwarding methods check `cache` for null first, because onDestroy sets it to null. In that case
 * they do nothing or return a neutral default such as an empty string, NONE or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Each receiver is created and registered once in onCreate, so a non-null field means the
     * receiver is registered. onDestroy unregisters each one and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Names the file whose contents currently back `cache`. It stays empty until the first LOADED
     * reply arrives. switchFile uses it to choose between a direct load and a save followed by a
     * load.
     */
    private String loadedFile = "";
    private boolean loading;
    /**
     * The in-flight file names do two jobs. They stop the same load or save from being started
     * twice, and they filter replies, because the receivers ignore any broadcast whose FILENAME
     * does not equal them.
     */
    private String loadingFile;
    private boolean saving;
    private String savingFile;
    /**
     * Holds the file to load once the current save ends, whether it succeeds, is cancelled or
     * fails. It is cleared as soon as that load starts.
     */
    private String pendingFile = "";

    /**
     * Starts as an empty AudioCacheMap. It is replaced by the deserialized map on each matching
     * LOADED reply and set to null in onDestroy.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * The client listener lives on the service, not on the map, so it survives when a load
     * replaces the map.
     */
    private CacheStatusListener listener;

    private final Handler handler = new Handler();

    /**
     * Like the other setters below, this changes the entry only while a map exists; after
     * onDestroy the call is silently dropped.
     */
    @Override
    public final void setProgress(String key, int percent) {
        if (cache != null) {
            cache.setProgress(key, percent);
        }
    }

    @Override
    public final void setProgressStatus(String key, int percent, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(key, percent, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setPath(String key, String path) {
        if (cache != null) {
            cache.setPath(key, path);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Only stores the client listener. The map itself keeps an internal listener that broadcasts
     * the change first and then calls this one.
     */
    @Override
    public final void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String key) {
        return cache != null && cache.contains(key);
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public final String getTempPath(String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    @Override
    public final String createPath(String key) {
        return cache != null ? cache.createPath(key) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Returns true when the request was handled, either by reporting an existing file or by
     * starting a download. It returns false for a null cache, a null or empty URI, or when
     * CachePrefs disallows caching.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // With overwrite set, the cached-copy shortcut is skipped. An entry that is marked cached
        // but whose file is missing also falls through and is downloaded again.
        if (!overwrite && cache.isCached(fromUri)) {
            String path = cache.getPath(fromUri);
            File file = new File(path);

            if (file.exists()) {
                // Setting READY fires the map listener, so STATUS_CHANGE goes out before the
                // ALREADY_IN_CACHE broadcast below.
                cache.setStatus(fromUri, CacheItem.CacheState.READY);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.TO_PATH", path);
                broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);

                return true;
            }
        }

        // The permission check comes after the cached-copy path, so files already on disk are
        // still reported even when new downloads are not allowed.
        if (!CachePrefs.isAllowed()) {
            return false;
        }

        // QUEUED marks the request before the downloader starts. DOWNLOADING is set later, when
        // FileDownloaderReceiver gets the downloader's DOWNLOADING broadcast.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // The cache directory must exist before a path inside it is handed to the downloader. The
        // mkdirs result is not checked.
        new File(cache.getCacheDirectory()).mkdirs();
        String path = cache.createPath(fromUri);
        // The path is stored on the entry so that later calls such as deleteCache and getPath find
        // the same file; TO_PATH is read back from the entry.
        cache.setPath(fromUri, path);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.AUTOPLAY", autoplay);
        // The downloader always receives OVERWRITE false. The overwrite argument only decides
        // whether the cached-copy shortcut above is skipped.
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.OVERWRITE", false);

        ArrayList<String> types = new ArrayList<String>();
        types.add("text/html");
        intent.putStringArrayListExtra("com.pelralor.lagu.lagu.persebaya.extra.UNACCEPTABLE_MIME_TYPES", types);
        startService(intent);

        return true;
    }

    /**
     * Sends the whole map as a parcelable extra, so `cache` must be an AudioCacheMap for the cast
     * to hold. savingFile is set before the service starts so that AudioCacheSaverReceiver can
     * match the reply. A request for the file already being saved is ignored.
     */
    private void startSave(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cache != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME", fileName);
            saving = true;
            savingFile = fileName;

            startService(intent);
        }
    }

    /**
     * The loaded map does not come back from this call; it arrives later in the LOADED broadcast.
     * If this file was the pending one, it is cleared so the saver receiver does not load it a
     * second time.
     */
    final void startLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cache != null && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME", fileName);
            loading = true;
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * newFileName must not be null. Example: with loadedFile "a.dat", switchFile("b.dat") sets
     * pendingFile to "b.dat" and saves "a.dat". The saver receiver then loads "b.dat" when the
     * save ends. With nothing loaded yet, "b.dat" is loaded at once.
     */
    public final void switchFile(String newFileName) {
        if (newFileName.length() <= 0) {
            return;
        }

        if (loadedFile == null || loadedFile.length() == 0) {
            startLoad(newFileName);
        } else if (!newFileName.equals(loadedFile)) {
            // The current cache is saved first; the pending file is loaded once saving ends.
            pendingFile = newFileName;
            startSave(loadedFile);
        } else {
            // The requested file is already loaded, so any switch that was queued earlier is
            // dropped.
            pendingFile = "";
        }
    }

    /**
     * Only entries in DOWNLOADING get a cancel request; QUEUED or finished entries are left alone.
     * The downloader's CANCELLED reply then sets the entry to CANCELLED through
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.pelralor.lagu.lagu.persebaya.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    /**
     * Returns true as soon as a permitted, cached entry is found, even though the file is deleted
     * asynchronously. The outcome is reported later as a DELETED or ERROR broadcast. An entry with
     * an empty path also returns true, with nothing changed.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !CachePrefs.isAllowed()) {
            return false;
        }

        if (!cache.isCached(fromUri)) {
            return false;
        }

        final String path = cache.getPath(fromUri);

        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                // Deletes the file off the calling thread. The callback then updates the entry and
                // broadcasts the result.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (!success) {
                            String errorMessage = getString(R.string.unable_to_delete_file, path);
                            broadcastError(fromUri, errorMessage);
                        } else {
                            // The entry is kept but marked not downloaded and READY, so a later
                            // download call fetches the file again instead of taking the
                            // cached-copy path.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        }
                    }
                });

                task.execute(path);
            } else {
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * The status travels as the enum's name string, so receivers must turn it back with
     * CacheState.valueOf.
     */
    final void broadcastStatus(String url, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.STATUS", status.name());
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILE", url);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    void broadcastError(String url, String error) {
        Intent intent = new Intent();
        intent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILE", url);
        sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE extra. It is used when a save or
     * load fails, or when the downloader gives no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", from);
        intent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    /**
     * LocalBinder hands bound clients a reference to this service, so they can call download,
     * switchFile and the store methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The map is replaced when it is null or is the shared AudioCacheMap.EMPTY instance, so that
     * listener and entry changes never land on the shared object.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Installs the listener that broadcasts STATUS_CHANGE for every map status change and then
        // calls the client listener.
        cache.setListener(new CacheStatusListener() {

            @Override
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                broadcastStatus(key, status);

                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelralor.lagu.lagu.persebaya.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelralor.lagu.lagu.persebaya.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelralor.lagu.lagu.persebaya.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelralor.lagu.lagu.persebaya.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelralor.lagu.lagu.persebaya.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelralor.lagu.lagu.persebaya.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelralor.lagu.lagu.persebaya.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save and load state is reset only when its receiver is newly registered.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelralor.lagu.lagu.persebaya.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelralor.lagu.lagu.persebaya.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelralor.lagu.lagu.persebaya.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 on, a dynamically registered receiver must declare whether it is exported.
     * RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app; older versions
     * take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered and savingFile is reset first, so the final startSave below is
     * not skipped as a duplicate. Its reply is then no longer handled here. startSave must run
     * before `cache` is set to null, because it checks and sends the map. If no file was ever
     * loaded, loadedFile is empty and nothing is saved.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        startSave(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * START and SET_ITEM only get the service running. SAVE_CACHE and LOAD_CACHE fall back to the
     * default file name when FILENAME is missing or empty. START_NOT_STICKY means the system does
     * not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fileName;

        switch (action) {
            case "com.pelralor.lagu.lagu.persebaya.AudioCache.action.START":
                break;
            case "com.pelralor.lagu.lagu.persebaya.AudioCache.action.SAVE_CACHE":
                fileName = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.pelralor.lagu.lagu.persebaya_cache.dat";
                }
                startSave(fileName);
                break;
            case "com.pelralor.lagu.lagu.persebaya.AudioCache.action.LOAD_CACHE":
                fileName = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.pelralor.lagu.lagu.persebaya_cache.dat";
                }
                startLoad(fileName);
                break;
            case "com.pelralor.lagu.lagu.persebaya.AudioCache.action.SET_ITEM":
                break;
            case "com.pelralor.lagu.lagu.persebaya.AudioCache.action.DOWNLOAD":
                download(intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI"),
                        intent.getBooleanExtra("com.pelralor.lagu.lagu.persebaya.extra.OVERWRITE",
                                false),
                        intent.getBooleanExtra("com.pelralor.lagu.lagu.persebaya.extra.AUTOPLAY",
                                false));

                break;
            case "com.pelralor.lagu.lagu.persebaya.AudioCache.action.DELETE":
                deleteCache(intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI"));
                break;
        }

        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into entry status changes and AudioCache broadcasts. It acts
     * only for URIs that already have an entry in the current map, so replies for unknown URIs are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if ("com.pelralor.lagu.lagu.persebaya.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                String url = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI");

                if (url != null && url.length() > 0 && cache.contains(url)) {
                    String filePath = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.TO_PATH");

                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.TO_PATH", filePath);
                    sendBroadcast(broadcastIntent);
                }
            }

            if ("com.pelralor.lagu.lagu.persebaya.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                String url = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI");

                if (url != null && url.length() > 0 && cache.contains(url)) {
                    String filePath = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.TO_PATH");

                    // The downloaded flag is set before the status, so the flag is already true
                    // when the status listener runs for DOWNLOADED.
                    cache.setDownloaded(url, true);
                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.pelralor.lagu.lagu.persebaya.extra.AUTOPLAY",
                            false);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.TO_PATH", filePath);
                    broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.pelralor.lagu.lagu.persebaya.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String url = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI");

                if (url != null && url.length() > 0 && cache.contains(url)) {
                    // No dedicated broadcast is sent; clients learn of the cancellation through
                    // the STATUS_CHANGE sent by the map listener.
                    cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.pelralor.lagu.lagu.persebaya.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String url = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FROM_URI");

                if (url != null && url.length() > 0 && cache.contains(url)) {
                    cache.setStatus(url, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded together with the URI when present.
                    // Without one, only the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILE", url);
                        sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles replies for the in-flight save. Saved, cancelled and failed saves all clear the
     * saving state and start any pending load, so a switchFile still goes ahead when its save
     * fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            String fileName;

            if ("com.pelralor.lagu.lagu.persebaya.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
                fileName = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.pelralor.lagu.lagu.persebaya.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
                fileName = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.pelralor.lagu.lagu.persebaya.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
                fileName = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes loadedFile and replaces the map. Cancelled or failed loads keep the
     * current map and loadedFile, and only clear the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            String fileName;

            if ("com.pelralor.lagu.lagu.persebaya.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
                fileName = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFile)) {
                    loadedFile = fileName;
                    // The parcel yields a new map object, which replaces the old one and all its
                    // entries; entries added since the last save are lost unless they were saved.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.pelralor.lagu.lagu.persebaya.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // The new map has no listener of its own, so the broadcasting listener is
                    // installed again; without it, status changes on loaded entries would send no
                    // STATUS_CHANGE and never reach the client listener.
                    cache.setListener(new CacheStatusListener() {

                        @Override
                        public void onStatusChanged(String url, CacheItem.CacheState status) {
                            broadcastStatus(url, status);

                            if (listener != null) {
                                listener.onStatusChanged(url, status);
                            }
                        }
                    });

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelralor.lagu.lagu.persebaya.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.pelralor.lagu.lagu.persebaya.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
                fileName = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.pelralor.lagu.lagu.persebaya.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
                fileName = intent.getStringExtra("com.pelralor.lagu.lagu.persebaya.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
