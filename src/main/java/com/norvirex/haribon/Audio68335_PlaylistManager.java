/*
 * Each start intent is counted on the calling thread and then handled as a posted job. The job
 * reads or writes the playlist file, updates the static status and playlist, and sends one
 * broadcast named by the outcome. It then lowers the counters and stops its own start ID. Callers
 * hand a playlist over with setPlaylist before starting SAVE or EXPAND, and after the broadcast
 * they read the result with getPlaylist and getStatus. The two counters are guarded by the class
 * lock, while playlist and status are volatile and are written without it.
 */
package com.norvirex.haribon;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Loads, saves and expands Audio68335's playlist off the main thread, one request after another.
 * The playlist is a JSON file in the app's files directory. Playlists are handed over through the
 * static getPlaylist and setPlaylist, and each outcome is broadcast with category DEFAULT.
 */
public class Audio68335_PlaylistManager extends WorkerService {
    /**
     * Prefix of the accepted actions; LOAD, SAVE and EXPAND are appended to it.
     */
    static final String ACTION = "com.norvirex.haribon.Audio68335.PlaylistManager.action.";
    /**
     * Prefix of the answer actions; the reply of handle is appended, for example PLAYLIST_SAVED or
     * ERROR.
     */
    static final String BROADCAST = "com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.";
    static final String EXTRA = "com.norvirex.haribon.PlaylistManager.extra.";

    /**
     * Shared by every start of the service and by callers; LOAD and a successful EXPAND replace
     * it, and SAVE never does.
     */
    private static volatile Playlist playlist;
    private static volatile PlaylistStatus status;
    /**
     * Starts whose broadcast has not gone out yet; guarded by the class lock, like
     * pendingExpansions.
     */
    private static int pendingRequests;
    private static int pendingExpansions;

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * True while a request has been started and not yet answered.
     */
    static synchronized boolean isActive(Context context) {
        return pendingRequests > 0;
    }

    static synchronized boolean isExpanding(Context context) {
        return pendingExpansions > 0;
    }

    /**
     * The outcome of the last request, or null before any.
     */
    static PlaylistStatus getStatus(Context context) {
        return status;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Decided once here so that the increment and the later decrement of pendingExpansions
        // always match.
        final boolean expanding = (ACTION + "EXPAND").equals(intent.getAction());
        synchronized (Audio68335_PlaylistManager.class) {
            // Counted before posting, so isActive is already true when this call returns and stays
            // true until the answer has been sent.
            pendingRequests++;
            if (expanding) {
                pendingExpansions++;
            }
        }
        // The playlist handed over for a save or an expansion is the one set before this start.
        final Playlist handedOver = playlist;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String reply = handle(intent, handedOver);
                Intent broadcast = new Intent(BROADCAST + reply);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Only an ERROR answer carries the status, such as ERROR_SAVING or
                // ERROR_EXPANDING, because SAVE and EXPAND share the same ERROR action name.
                if (reply.equals("ERROR")) {
                    broadcast.putExtra(EXTRA + "STATUS", status.name());
                }
                sendBroadcast(broadcast);
                synchronized (Audio68335_PlaylistManager.class) {
                    pendingRequests--;
                    if (expanding) {
                        pendingExpansions--;
                    }
                }
                // stopSelf with this start ID stops the service only when no later start has
                // arrived, so queued requests still run.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Runs one request on the worker thread and names the broadcast that answers it.
     */
    private String handle(Intent intent, Playlist handedOver) {
        String action = intent.getAction();
        File file = new File(getFilesDir(), intent.getStringExtra(EXTRA + "FILENAME"));
        if ((ACTION + "LOAD").equals(action)) {
            long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0);
            Playlist loaded = null;
            // A maxAge of 0 accepts any age. With maxAge 60000, a file written 90000 ms ago fails
            // the test and answers PLAYLIST_NOT_LOADED without being read.
            if (file.exists() && (maxAge == 0 || System.currentTimeMillis() - file.lastModified() < maxAge)) {
                try {
                    loaded = read(file);
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    loaded = null;
                }
            }
            if (loaded == null) {
                // The previous static playlist is kept when nothing could be loaded.
                status = PlaylistStatus.NOT_LOADED;
                return "PLAYLIST_NOT_LOADED";
            }
            playlist = loaded;
            status = PlaylistStatus.LOADED;
            return "PLAYLIST_LOADED";
        } else if ((ACTION + "SAVE").equals(action)) {
            try {
                if (handedOver == null) {
                    // A missing playlist takes the same ERROR_SAVING path as a failed write.
                    throw new IOException("No playlist to save");
                }
                write(handedOver, file);
            } catch (IOException | JSONException e) {
                status = PlaylistStatus.ERROR_SAVING;
                return "ERROR";
            }
            status = PlaylistStatus.SAVED;
            return "PLAYLIST_SAVED";
        } else if ((ACTION + "EXPAND").equals(action)) {
            try {
                Resources res = getResources();
                // A missing resource ID defaults to 0, which names no string array, so
                // getStringArray throws and the request answers ERROR_EXPANDING.
                String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
                String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
                String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
                String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
                // Every array is indexed up to the files array's length, so a shorter titles,
                // descriptions or types array throws; items appended before that point are not
                // removed.
                for (int i = 0; i < files.length; i++) {
                    // Expanded items have no artist, album or year; they are stored as empty
                    // strings.
                    handedOver.add(new AudioItem(files[i], TrackType.valueOf(types[i]), titles[i], descriptions[i], "", "", ""));
                }
                // The file is written only when asked; otherwise the expansion lives in memory
                // until a SAVE.
                if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                    write(handedOver, file);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                status = PlaylistStatus.ERROR_EXPANDING;
                return "ERROR";
            }
            // The static playlist is set only after every step has succeeded.
            playlist = handedOver;
            status = PlaylistStatus.EXPANDED;
            return "PLAYLIST_EXPANDED";
        }
        throw new IllegalArgumentException("Unknown action: " + action);
    }

    /**
     * Enums are stored by name, which read turns back into values with valueOf; the items keep
     * their playlist order.
     */
    private static void write(Playlist p, File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("folder", p.getFolder());
        json.put("activityClass", p.getActivityClass());
        json.put("currentIndex", p.getCurrentIndex());
        json.put("repeatMode", p.getRepeatMode().name());
        json.put("playlistMode", p.getPlaylistMode().name());
        JSONArray items = new JSONArray();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            items.put(new JSONObject()
                .put("uri", item.getUri())
                .put("type", item.getType().name())
                .put("title", item.getTitle())
                .put("description", item.getDescription())
                .put("artist", item.getArtist())
                .put("album", item.getAlbum())
                .put("year", item.getYear()));
        }
        json.put("items", items);
        writeText(file, json.toString());
    }

    private static Playlist read(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(readText(file));
        // folder and items are required and throw when absent; every other key falls back to a
        // default.
        Playlist p = new Playlist(json.getString("folder"), json.optString("activityClass", null));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            p.add(new AudioItem(item.getString("uri"), TrackType.valueOf(item.getString("type")),
                item.optString("title", ""), item.optString("description", ""), item.optString("artist", ""),
                item.optString("album", ""), item.optString("year", "")));
        }
        // Index and modes are restored after the items are added, and default to -1, OFF and
        // SEQUENTIAL for a file that lacks them.
        p.setCurrentIndex(json.optInt("currentIndex", -1));
        p.setRepeatMode(RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name())));
        p.setPlaylistMode(PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name())));
        return p;
    }
}
