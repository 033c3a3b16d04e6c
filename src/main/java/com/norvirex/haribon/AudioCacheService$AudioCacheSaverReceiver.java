package com.norvirex.haribon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every outcome of a save, including a cancel or an error, ends it and starts any load deferred by
 * switchCache. A failed save therefore does not hold up the switch.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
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
                // Only the reply for the save in flight is acted on.
                if (fileName.equals(service.pendingSaveFile)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.pendingSaveFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        // Also cleared when loadCache skipped the request because that file is
                        // already loading.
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
                    // Save failures are reported without a file name.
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
