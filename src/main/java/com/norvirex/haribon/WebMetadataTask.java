/*
 * Reads a live stream server's status page on a background thread and turns it into a
 * ShoutcastInfo, or into null on any I/O, parse or shape failure. The stream URI passed to execute
 * fixes the server to ask. The result then reaches the OnlineCallback on the main thread as either
 * a loaded or a failed call. Cancellation clears the callback, and onPostExecute checks both
 * flags, so a cancelled lookup reports nothing.
 */
package com.norvirex.haribon;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page /7.html from a live stream's server off the main thread. Its body is
 * "current,status,peak,max,unique,bitrate,song title", maybe wrapped in HTML tags; the song title
 * may hold commas. The callback gets the result on the main thread, or hears that the page could
 * not be had.
 */
final class WebMetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements TaskCallback {
    /**
     * Not final: onCancelled sets it to null.
     */
    private OnlineCallback callback;

    WebMetadataTask(OnlineCallback callback) {
        this.callback = callback;
    }

    /**
     * Same scheme, host and port as the stream URI. null when the page can't be had or read.
     */
    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)page.openConnection();
            try {
                InputStream in = connection.getInputStream();
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder body = new StringBuilder();
                char[] buffer = new char[1024];
                int n;
                // read returns -1 at end of stream; a 1024-char buffer never yields 0, so the loop
                // ends only there.
                while ((n = reader.read(buffer)) > 0) {
                    body.append(buffer, 0, n);
                }
                reader.close();
                // Tags are stripped before splitting, and a limit of 7 keeps later commas in the
                // title. "<body>3,1,10,100,2,128,Song, Part 2</body>" gives fields[6] = "Song,
                // Part 2".
                String[] fields = body.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
                // Fewer than six commas means the page is not in the expected shape.
                if (fields.length < 7) {
                    return null;
                }
                // The six numeric fields are trimmed before parsing, so spaces around commas are
                // accepted; the title keeps its inner spaces.
                return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            } finally {
                // Runs on every exit path, including the early null return and any parse
                // exception.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed stream URI, since MalformedURLException is an IOException.
            return null;
        } catch (NumberFormatException e) {
            // A non-numeric field among the first six counts as a failed read, not a crash.
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the callback means a cancelled task never reports back.
        callback = null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A task cancelled after doInBackground has already returned still reports nothing.
        if (isCancelled() || callback == null) {
            return;
        }
        if (info != null) {
            callback.onInfoLoaded(info);
        } else {
            callback.onInfoFailed();
        }
    }
}
