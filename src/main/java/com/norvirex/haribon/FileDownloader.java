/*
 * Takes download and cancel requests as service start intents. A download is posted to the worker
 * handler, while a cancel only marks its URI in a shared synchronized set. The worker clears any
 * old mark for its URI, then fetches the URI, checks the status and content type, streams the body
 * to disk, and reports each stage as a broadcast. The set is the only state that the main thread
 * and the worker share.
 */
package com.norvirex.haribon;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH with HttpURLConnection, one download after another on a worker
 * thread. It broadcasts DOWNLOADING once the answer is accepted, then DOWNLOADED, CANCELLED or
 * ERROR (with ERROR_MESSAGE); a content type in UNACCEPTABLE_MIME_TYPES is an error. The CANCEL
 * action stops the download of its FROM_URI.
 */
public class FileDownloader extends WorkerService {
    /**
     * Action prefix; an error, for example, goes out as this prefix followed by ERROR.
     */
    static final String BROADCAST = "com.norvirex.haribon.FileDownloader.broadcast.";

    /**
     * URIs whose download in progress is to stop; the worker checks it after every read.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra("com.norvirex.haribon.extra.FROM_URI");
        // A cancel neither queues work nor stops the service; it only marks the URI for the worker
        // to see.
        if ("com.norvirex.haribon.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(fromUri);
            return START_NOT_STICKY;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                download(intent, fromUri);
                // stopSelf with the start id stops the service only if no later start has arrived,
                // so queued downloads still run.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread. A partly written file is deleted on a cancel or an error.
     */
    private void download(Intent intent, String fromUri) {
        String toPath = intent.getStringExtra("com.norvirex.haribon.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.norvirex.haribon.extra.AUTOPLAY", false);
        // A cancel sent before this download began was meant for an earlier one.
        cancelled.remove(fromUri);
        HttpURLConnection connection = null;
        File file = new File(toPath);
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.norvirex.haribon.extra.ACCEPT_HEADER"));
            // Any status but 200, such as 404, raises an IOException whose message, for example
            // HTTP 404 for the URI, becomes ERROR_MESSAGE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norvirex.haribon.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before the lookup, so audio/mpeg; charset=x is checked as
            // audio/mpeg. A missing content type is let through.
            if (type != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // DOWNLOADING goes out only after both checks pass, and it carries the target path.
            Intent downloading = broadcast("DOWNLOADING", fromUri);
            downloading.putExtra("com.norvirex.haribon.extra.TO_PATH", toPath);
            sendBroadcast(downloading);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // remove both tests for the mark and consumes it, so one cancel stops one
                    // download; the chunk just read is not written.
                    if (cancelled.remove(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                file.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
                return;
            }
            Intent downloaded = broadcast("DOWNLOADED", fromUri);
            downloaded.putExtra("com.norvirex.haribon.extra.TO_PATH", toPath);
            downloaded.putExtra("com.norvirex.haribon.extra.AUTOPLAY", autoPlay);
            sendBroadcast(downloaded);
        } catch (IOException e) {
            // Any failure from connecting to the last write lands here; the target file is deleted
            // before ERROR is sent.
            file.delete();
            Intent error = broadcast("ERROR", fromUri);
            error.putExtra("com.norvirex.haribon.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
        } finally {
            // connection is still null only when building the URL or opening the connection
            // failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast carries category DEFAULT and the FROM_URI extra, so receivers can match it
     * to its request.
     */
    private static Intent broadcast(String name, String fromUri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvirex.haribon.extra.FROM_URI", fromUri);
        return intent;
    }
}
