package com.norvirex.haribon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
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
                // Replies for any file other than the load in flight are ignored, so stale or
                // repeated loads change nothing.
                if (fileName.equals(service.pendingLoadFile)) {
                    service.loadedFile = fileName;
                    // The loaded map replaces the service's cache outright. A LOADED reply must
                    // carry it, since its listener is set below.
                    AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.norvirex.haribon.extra.AUDIO_CACHE");
                    service.cache = cache;
                    if (fileName.equals(service.pendingFile)) {
                        service.pendingFile = "";
                    }
                    // The new map gets a LoaderListener rather than the ServiceListener set in
                    // onCreate.
                    cache.setListener(new LoaderListener(this));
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
                    // Load failures are reported without a file name.
                    service.broadcastGeneralError();
                    service.loading = false;
                    service.pendingLoadFile = "";
                }
            }
        }
    }
}
