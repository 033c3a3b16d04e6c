package com.norvirex.haribon;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the JSON file FILENAME from the app's files directory into an AudioCacheMap, off the main
 * thread. LOADED carries FILENAME and the map as AUDIO_CACHE; a missing file loads as an empty
 * map. A file that can't be read or parsed answers ERROR with FILENAME.
 */
public class AudioCacheLoader extends Service {
    private HandlerThread worker;
    private Handler handler;

    @Override
    public void onCreate() {
        worker = new HandlerThread("AudioCacheLoader");
        worker.start();
        handler = new Handler(worker.getLooper());
    }

    @Override
    public void onDestroy() {
        worker.quitSafely();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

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
                broadcast.putExtra("com.norvirex.haribon.extra.FILENAME", fileName);
                sendBroadcast(broadcast);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private static AudioCacheMap read(File file) throws IOException, JSONException {
        if (!file.exists()) {
            return new AudioCacheMap();
        }
        byte[] data = new byte[(int)file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
    }
}
