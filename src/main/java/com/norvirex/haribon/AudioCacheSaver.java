/*
 * The map is taken from the start intent and turned into JSON text right away. A posted job then
 * writes that text, sends the SAVED or ERROR answer with category DEFAULT, and stops its own start
 * ID.
 */
package com.norvirex.haribon;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map as JSON to the file FILENAME in the app's files directory, off the
 * main thread, and answers with SAVED or ERROR carrying FILENAME.
 */
public class AudioCacheSaver extends WorkerService {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.norvirex.haribon.extra.FILENAME");
        AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.norvirex.haribon.extra.AUDIO_CACHE");
        // The JSON is taken here, on the main thread, so later changes to the map are not saved
        // half-way.
        String json = null;
        try {
            json = cache.toJson().toString();
        } catch (JSONException e) {
            // A failed conversion is kept as null, so the job still runs and answers ERROR instead
            // of sending nothing.
            json = null;
        }
        final String data = json;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String reply = "SAVED";
                try {
                    if (data == null) {
                        throw new IOException("The cache could not be written as JSON");
                    }
                    writeText(new File(getFilesDir(), fileName), data);
                } catch (IOException e) {
                    reply = "ERROR";
                }
                // The reply completes the action name, giving an action that ends in
                // broadcast.SAVED or broadcast.ERROR.
                Intent broadcast = new Intent("com.norvirex.haribon.AudioCacheSaver.broadcast." + reply);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.norvirex.haribon.extra.FILENAME", fileName);
                sendBroadcast(broadcast);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
