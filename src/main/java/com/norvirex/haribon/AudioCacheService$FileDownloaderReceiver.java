package com.norvirex.haribon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns downloader broadcasts into status changes on the current cache. service.cache is read
 * without a null check; onDestroy unregisters this receiver before clearing it.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.norvirex.haribon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.norvirex.haribon.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                // URIs missing from the current map, for instance after a cache switch, are
                // ignored.
                if (service.cache.contains(fromUri)) {
                    String fileName = intent.getStringExtra("com.norvirex.haribon.extra.TO_PATH");
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, fileName);
                }
            }
        }
        // This is a plain if rather than else if, but the actions differ, so only one branch runs.
        if ("com.norvirex.haribon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.norvirex.haribon.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    String fileName = intent.getStringExtra("com.norvirex.haribon.extra.TO_PATH");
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
                    // A cancel only updates the status; the service sends no broadcast of its own.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
        } else if ("com.norvirex.haribon.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.norvirex.haribon.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.norvirex.haribon.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The message itself goes out as the FILE extra; a missing or empty
                        // message gives a general error.
                        service.broadcastError(errorMessage);
                    } else {
                        service.broadcastGeneralError();
                    }
                }
            }
        }
    }
}
