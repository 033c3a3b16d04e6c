package com.norvirex.haribon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: issue D writes it.
 */
public class SetRingtoneService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
