/*
 * Keeps an in-memory store of audio entries keyed by source URI strings and coordinates it with
 * separate services that save it to a file, load it from a file and download files into its
 * directory. Requests arrive as start-command actions or as direct calls through the binder, and
 * work is handed off with startService intents. Results come back as broadcasts caught by three
 * nested receivers registered in onCreate, which update entry statuses and the saving and loading
 * bookkeeping, then re-broadcast under this service's own actions. Switching cache files is
 * ordered: the current file is saved first, and the pending file is loaded once that save reports
 * saved, cancelled or error.
 */
package com.norvirex.haribon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.yasseapps.milfat1.DownloadState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Each receiver field is non-null only while registered: onCreate creates and registers it
     * when the field is null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set true when a save or load request is started, and false again when a matching result
     * broadcast arrives or the service is destroyed.
     */
    boolean saving;
    boolean loading;
    /**
     * Name of the file whose contents are in cache; set only when a LOADED result arrives. While
     * it is empty, switchCache loads directly instead of saving first, and onDestroy's final save
     * does nothing.
     */
    String loadedFile = "";
    /**
     * File that switchCache wants loaded after the current file has been saved; empty means no
     * switch is waiting.
     */
    String pendingFile = "";
    /**
     * Name of the load in flight; loader results carrying any other name are ignored, and a
     * repeated request for the same name starts no second load. It stays null until onCreate sets
     * it, which is harmless because equals against null is simply false.
     */
    String pendingLoadFile;
    /**
     * Same role as pendingLoadFile, for the save in flight.
     */
    String pendingSaveFile;
    /**
     * Every CacheStore call is delegated to this object. It is replaced wholesale when a load
     * finishes and set to null in onDestroy, which is why each delegate checks for null.
     */
    CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    CacheListener listener;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate()
    {
        // Replaces a missing store or the EMPTY_CACHE constant with a fresh map, so the listener
        // set on the next line is never attached to that constant.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceListener(this));
        // Each filter lists every result action of one worker service plus the default category;
        // the receiver is created and registered only when its field is still null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvirex.haribon.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norvirex.haribon.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norvirex.haribon.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norvirex.haribon.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvirex.haribon.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norvirex.haribon.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norvirex.haribon.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Clears save bookkeeping so a stale name cannot make saveCache skip the first
                // real save.
                saving = false;
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvirex.haribon.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norvirex.haribon.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norvirex.haribon.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Clears load bookkeeping for the same reason, since loadCache skips a name equal
                // to pendingLoadFile.
                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    /**
     * From API 33 the three-argument form is used with RECEIVER_NOT_EXPORTED, so only broadcasts
     * sent from within the app reach these receivers; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so results of the final save started below are no
        // longer seen by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFile = "";
        }
        // pendingSaveFile was just cleared above, so the duplicate check cannot skip this save;
        // the map is put into the saver intent before cache is set to null.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on every delegate returns its default value and every setter does nothing.
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START needs no work beyond onCreate having run; SET_ITEM is likewise handled as a no-op
        // here.
        if (action.equals("com.norvirex.haribon.AudioCache.action.START")) {

        } else if (action.equals("com.norvirex.haribon.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.norvirex.haribon.extra.FILENAME");
            // A missing or blank name falls back to one fixed default file, so SAVE_CACHE and
            // LOAD_CACHE without the extra use the same file.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.example.milfat1_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.norvirex.haribon.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.norvirex.haribon.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.example.milfat1_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.norvirex.haribon.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.norvirex.haribon.AudioCache.action.DOWNLOAD")) {
            // Both flags default to false when the extras are absent.
            String uri = intent.getStringExtra("com.norvirex.haribon.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.norvirex.haribon.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.norvirex.haribon.extra.AUTOPLAY", false);
            download(uri, overwrite, autoPlay);
        } else if (action.equals("com.norvirex.haribon.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.norvirex.haribon.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Needs a non-empty name and a live store. Example: saving "a.dat" twice before its result
     * arrives starts only one saver; saving "b.dat" while "a.dat" is pending starts a second one
     * and makes pendingSaveFile "b.dat", so the later "a.dat" result is ignored by the saver
     * receiver.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(pendingSaveFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The cast requires the store to be an AudioCacheMap; any other CacheStore
                    // here would throw ClassCastException.
                    intent.putExtra("com.norvirex.haribon.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                    intent.putExtra("com.norvirex.haribon.extra.FILENAME", fileName);
                    saving = true;
                    pendingSaveFile = fileName;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Saved, loaded and cancelled broadcasts carry the name under FILENAME, while the error
     * broadcasts below use the FILE key.
     */
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norvirex.haribon.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Works like saveCache but passes only the file name. A waiting switch to the same file is
     * cleared, because the load started here already covers it.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(pendingLoadFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.norvirex.haribon.extra.FILENAME", fileName);
                    loading = true;
                    pendingLoadFile = fileName;
                    startService(intent);
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norvirex.haribon.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norvirex.haribon.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastError(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norvirex.haribon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * The FILE extra is an empty string, which lets listeners tell a general error from a
     * file-specific one.
     */
    final void broadcastGeneralError() {
        Intent intent = new Intent();
        intent.setAction("com.norvirex.haribon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name string, paired with the source URI under
     * FILE.
     */
    final void broadcastStatusChange(String fromUri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.norvirex.haribon.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.STATUS", status.name());
        intent.putExtra("com.norvirex.haribon.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Example: with "a.dat" loaded, switching to "b.dat" records "b.dat" as pending and saves
     * "a.dat"; the saver receiver then loads "b.dat". Switching to "a.dat" only clears any pending
     * switch. With nothing loaded, the file is loaded straight away.
     */
    public final void switchCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (loadedFile != null && loadedFile.length() != 0) {
                if (!fileName.equals(loadedFile)) {
                    // the new cache is loaded once the current one has been saved
                    pendingFile = fileName;
                    saveCache(loadedFile);
                } else {
                    pendingFile = "";
                }
                return;
            }

            loadCache(fileName);
        }
    }
    /**
     * Each read delegate returns a neutral value when the store is null: false, NONE, an empty
     * string or CacheItem.empty().
     */
    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    @Override
    public final boolean contains(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String createFilePath(String fromUri) {
        return cache != null ? cache.createFilePath(fromUri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Same ERROR action as the other error broadcasts, with the text added under ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.norvirex.haribon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.norvirex.haribon.extra.FILE", file);
        sendBroadcast(intent);
    }
    /**
     * The listener is stored only in this service's field; the store keeps the ServiceListener
     * attached in onCreate, or the LoaderListener attached after a load.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Each setter forwards to the store when one exists; with a null store the update is silently
     * dropped.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressDetail(String fromUri, int progress, DownloadState status) {
        if (cache != null) {
            cache.setProgressDetail(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setAvailable(String fromUri, boolean value) {
        if (cache != null) {
            cache.setAvailable(fromUri, value);
        }
    }

    /**
     * Returns true when the file is already on disk or a download was started, and false when the
     * store is null, the URI is null or empty, or the network check fails.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        boolean ret = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // The cached shortcut applies only without overwrite and only when the recorded file
            // still exists. The entry is then marked READY, and ALREADY_IN_CACHE carries its path
            // and autoplay flag. If the file is gone, control falls through to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {
                String fileName = cache.getFilePath(fromUri);
                if (new File(fileName).exists()) {
                    cache.setStatus(fromUri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.norvirex.haribon.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.norvirex.haribon.extra.FROM_URI", fromUri);
                    intent.putExtra("com.norvirex.haribon.extra.TO_PATH", fileName);
                    intent.putExtra("com.norvirex.haribon.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    ret = true;
                    return ret;
                }
            }
            // When offline, nothing is changed or broadcast and false is returned.
            if (NetworkChecker.isConnected(this)) {
                // Marked QUEUED before the downloader starts; cancelDownload sends nothing for
                // this status.
                cache.setStatus(fromUri, CacheStatus.QUEUED);
                final File file = new File(cache.getCacheDirectory());
                // Creates the cache directory if needed; the mkdirs result is ignored, so an
                // existing directory is fine.
                file.mkdirs();
                // The new path is stored in the entry and then read back for TO_PATH, so the
                // downloader writes to the path the store records.
                final String fileName = cache.createFilePath(fromUri);
                cache.setPath(fromUri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.norvirex.haribon.extra.FROM_URI", fromUri);
                intent.putExtra("com.norvirex.haribon.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.norvirex.haribon.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.norvirex.haribon.extra.AUTOPLAY", autoPlay);
                // The downloader always gets overwrite false; the caller's overwrite flag only
                // decides whether the cached shortcut above is skipped.
                intent.putExtra("com.norvirex.haribon.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.norvirex.haribon.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Sends CANCEL only for an entry in DOWNLOADING status; QUEUED and every other status lead to
     * no action. The status becomes CANCELLED only when the downloader's CANCELLED broadcast
     * arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheStatus status = cache.getStatus(fromUri);
                if (status != CacheStatus.QUEUED) {
                    if (status == CacheStatus.DOWNLOADING) {
                        // The four-argument constructor gives an explicit component with the
                        // CANCEL action and no data URI.
                        Intent intent = new Intent("com.norvirex.haribon.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.norvirex.haribon.extra.FROM_URI", fromUri);
                        startService(intent);
                    }
                }
            }
        }
    }
    /**
     * Acts only on a non-empty URI whose entry is cached and only while the network check passes.
     * It returns true for any cached entry, including one with an empty path where nothing else is
     * done.
     */
    public final boolean deleteItem(String fromUri) {
        boolean ret = false;
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0 && NetworkChecker.isConnected(this)) {
                if (cache.isCached(fromUri)) {
                    String fileName = cache.getFilePath(fromUri);
                    if (fileName != null && fileName.length() > 0) {
                        if (new File(fileName).exists()) {
                            // An existing file is removed through DeleteTask, with a
                            // DeleteCallback that holds this service, the URI and the path.
                            new DeleteTask(new DeleteCallback(this, fromUri, fileName))
                                    .execute(fileName);
                        } else {
                            // A file already gone from disk is handled at once: the entry becomes
                            // unavailable with status READY, and no DELETED broadcast is sent from
                            // here.
                            cache.setAvailable(fromUri, false);
                            cache.setStatus(fromUri, CacheStatus.READY);
                        }
                    }
                    ret = true;
                }
            }
        }
        return ret;
    }
    /**
     * Progress and completion are re-broadcast with the source URI under FROM_URI and the local
     * path under TO_PATH.
     */
    final void broadcastDownloading(String fromUri, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norvirex.haribon.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.FROM_URI", fromUri);
        intent.putExtra("com.norvirex.haribon.extra.TO_PATH", fileName);
        sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String fileName, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.norvirex.haribon.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.FROM_URI", fromUri);
        intent.putExtra("com.norvirex.haribon.extra.TO_PATH", fileName);
        intent.putExtra("com.norvirex.haribon.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norvirex.haribon.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.FROM_URI", fromUri);
        intent.putExtra("com.norvirex.haribon.extra.TO_PATH", fileName);
        sendBroadcast(intent);
    }

    /**
     * Accepts loader results only for the name in pendingLoadFile, so results from superseded or
     * unknown loads are ignored.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service)
        {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.norvirex.haribon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.norvirex.haribon.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(service.pendingLoadFile)) {
                        // The whole store is replaced by the map carried in the LOADED intent; the
                        // previous map and its listener are dropped.
                        service.loadedFile = fileName;
                        AudioCacheMap cache = intent.getParcelableExtra("com.norvirex.haribon.extra.AUDIO_CACHE");
                        service.cache = cache;
                        if (fileName.equals(service.pendingFile)) {
                            service.pendingFile = "";
                        }
                        // The new map gets a LoaderListener built on this receiver, not the
                        // ServiceListener attached in onCreate.
                        cache.setListener(new LoaderListener(this));
                        // Listeners are told before the loading flags are cleared.
                        service.broadcastLoaded(fileName);
                        service.loading = false;
                        service.pendingLoadFile = "";
                    }
                }
            } else if ("com.norvirex.haribon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.norvirex.haribon.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(service.pendingLoadFile)) {
                        service.broadcastCancelled(fileName);
                        service.loading = false;
                        service.pendingLoadFile = "";
                    }
                }
            } else if ("com.norvirex.haribon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.norvirex.haribon.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(service.pendingLoadFile)) {
                        // Load errors are reported as a general error with an empty FILE extra,
                        // not with the file name.
                        service.broadcastGeneralError();
                        service.loading = false;
                        service.pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * All three outcomes end the current save and then start any pending load, so a switchCache
     * proceeds even when the save is cancelled or fails.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service)
        {
            super();
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.norvirex.haribon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.norvirex.haribon.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(service.pendingSaveFile)) {
                        service.broadcastSaved(fileName);
                        service.saving = false;
                        service.pendingSaveFile = "";
                        if (service.pendingFile != null && service.pendingFile.length() > 0) {
                            // loadCache already clears pendingFile when the name matches; the next
                            // line clears it in every case.
                            service.loadCache(service.pendingFile);
                            service.pendingFile = "";
                        }
                    }
                }
            } else if ("com.norvirex.haribon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.norvirex.haribon.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(service.pendingSaveFile)) {
                        service.broadcastCancelled(fileName);
                        service.saving = false;
                        service.pendingSaveFile = "";
                        if (service.pendingFile != null && service.pendingFile.length() > 0) {
                            service.loadCache(service.pendingFile);
                            service.pendingFile = "";
                        }
                    }
                }
            } else if ("com.norvirex.haribon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.norvirex.haribon.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(service.pendingSaveFile)) {
                        service.broadcastGeneralError();
                        service.saving = false;
                        service.pendingSaveFile = "";
                        if (service.pendingFile != null && service.pendingFile.length() > 0) {
                            service.loadCache(service.pendingFile);
                            service.pendingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into status updates and re-broadcasts them, ignoring URIs that
     * the current store does not contain.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service)
        {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // DOWNLOADING is tested in its own if statement, but the action strings differ, so at
            // most one branch handles an intent.
            if ("com.norvirex.haribon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.norvirex.haribon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        String fileName = intent.getStringExtra("com.norvirex.haribon.extra.TO_PATH");
                        service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        service.broadcastDownloading(fromUri, fileName);
                    }
                }
            }
            if ("com.norvirex.haribon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norvirex.haribon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        String fileName = intent.getStringExtra("com.norvirex.haribon.extra.TO_PATH");
                        // The entry is marked available and DOWNLOADED, and the downloader's
                        // autoplay flag is passed on, defaulting to false.
                        service.cache.setAvailable(fromUri, true);
                        service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.norvirex.haribon.extra.AUTOPLAY", false);
                        service.broadcastDownloaded(fromUri, fileName, autoPlay);
                    }
                }
            } else if ("com.norvirex.haribon.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norvirex.haribon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        // A cancelled download only changes the status; no service-level broadcast
                        // is sent.
                        service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.norvirex.haribon.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norvirex.haribon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        // The entry is marked ERROR, and a non-empty message is passed to
                        // broadcastError, which puts its argument under the FILE extra; otherwise
                        // a general error is sent.
                        service.cache.setStatus(fromUri, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.norvirex.haribon.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            service.broadcastError(errorMessage);
                        } else {
                            service.broadcastGeneralError();
                        }
                    }
                }
            }
        }
    }
}
