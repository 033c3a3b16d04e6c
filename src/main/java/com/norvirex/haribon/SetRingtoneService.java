/*
 * Runs each start request on a new thread. There, setSound copies the chosen track into a public
 * sound folder and registers it with RingtoneManager, and the thread then broadcasts the result
 * and stops the service for that start id. The intent carries the item, its playlist folder and
 * the sound type under keys built from PREFIX.
 */
package com.norvirex.haribon;

import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, off the main thread. The track
 * (an asset under the playlist folder, or a file by its path) is copied to the external storage
 * folder for that sound type and made the default sound of the type. The outcome is broadcast as
 * RINGTONE_SET or ERROR with category DEFAULT, which the activity's receiver filter requires.
 */
public class SetRingtoneService extends Service {
    static final String PREFIX = "com.norvirex.haribon.SetRingtoneService.";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays RINGTONE_SET unless copying or registering throws.
                String result = "RINGTONE_SET";
                try {
                    setSound((AudioItem)intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                        intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                        intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
                } catch (IOException | SecurityException e) {
                    // SecurityException comes from storage or system settings writes that the
                    // platform refuses.
                    result = "ERROR";
                }
                Intent broadcast = new Intent(PREFIX + result);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(broadcast);
                // Stops only after the broadcast; with several starts in flight, only the newest
                // start id stops the service.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Copies the item into the external storage folder for the type and sets the copy's file URI
     * as the type's default sound.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, TYPE_RINGTONE included, goes to the ringtones
        // folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is ignored; a missing folder shows up as an IOException when the file
        // is opened.
        dir.mkdirs();
        // Only the last path part is kept: a URI of music/intro.mp3 is saved as intro.mp3,
        // replacing any file of that name.
        File file = new File(dir, new File(item.getUri()).getName());

        // Assets are opened relative to the playlist folder, so folder tones and URI a.mp3 give
        // tones/a.mp3; other items are read as a plain file path.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri()) : new FileInputStream(item.getUri());
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Registered only after both streams have closed, so the sound points at a complete file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
    }
}
