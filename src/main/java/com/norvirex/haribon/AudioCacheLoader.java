/*
 * The file name is taken from the intent when the start arrives. A posted job then reads the file
 * and sends the answer with category DEFAULT, and after that stops its own start ID.
 */
package com.norvirex.haribon;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Reads the JSON file FILENAME from the app's files directory into an AudioCacheMap, off the main
 * thread. LOADED carries FILENAME and the map as AUDIO_CACHE; a missing file loads as an empty
 * map. A file that can't be read or parsed answers ERROR with FILENAME.
 */
public class AudioCacheLoader extends WorkerService {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.norvirex.haribon.extra.FILENAME");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent broadcast;
                try {
                    AudioCacheMap cache = read(new File(getFilesDir(), fileName));
                    broadcast = new Intent("com.norvirex.haribon.AudioCacheLoader.broadcast.LOADED");
                    broadcast.putExtra("com.norvirex.haribon.extra.AUDIO_CACHE", cache);
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    broadcast = new Intent("com.norvirex.haribon.AudioCacheLoader.broadcast.ERROR");
                }
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Both answers carry the file name, so a receiver can tell which file an answer is
                // for.
                broadcast.putExtra("com.norvirex.haribon.extra.FILENAME", fileName);
                sendBroadcast(broadcast);
                // Stops the service only if this is its latest start, so overlapping loads each
                // still get their answer.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private static AudioCacheMap read(File file) throws IOException, JSONException {
        if (!file.exists()) {
            return new AudioCacheMap();
        }
        return AudioCacheMap.fromJson(new JSONObject(readText(file)));
    }
}
