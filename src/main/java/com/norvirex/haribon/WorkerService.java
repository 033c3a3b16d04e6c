/*
 * Gives subclasses a Handler on a private HandlerThread that lives from onCreate to onDestroy,
 * plus whole-file UTF-8 read and write helpers. Work posted to handler runs in posting order on
 * that single thread, so subclasses need no locking among their own posted tasks. handler is null
 * until onCreate runs, so nothing may post before the service is created.
 */
package com.norvirex.haribon;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A started service that does its requests one after another on its own worker thread: the
 * playlist manager, the cache saver and loader, and the downloader. Nothing binds to it.
 */
abstract class WorkerService extends Service {
    private HandlerThread worker;
    /**
     * Runs what is posted to it on the worker thread.
     */
    Handler handler;

    @Override
    public void onCreate() {
        // Named after the concrete subclass, so each service's thread is identifiable in thread
        // dumps.
        worker = new HandlerThread(getClass().getSimpleName());
        worker.start();
        handler = new Handler(worker.getLooper());
    }

    @Override
    public void onDestroy() {
        // quitSafely still delivers messages already due but drops delayed ones not yet due.
        worker.quitSafely();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null from onBind means the service is only ever started, never bound.
        return null;
    }

    static String readText(File file) throws IOException {
        // Sized from the file length up front; a zero-length file gives an empty string.
        byte[] data = new byte[(int)file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            // A single read may return fewer bytes than asked, so it repeats until the array is
            // full or the stream ends.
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
        return new String(data, "UTF-8");
    }

    static void writeText(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file, so the text replaces the whole previous
        // contents.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
