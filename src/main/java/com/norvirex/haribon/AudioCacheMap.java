/*
 * Keeps each cached download's file path, status, progress and availability, keyed by the remote
 * URI it came from. Lookups on an unknown URI fall back to CacheItem.empty() instead of failing. A
 * download therefore has to be registered through setStatus before its path, progress or
 * availability can be recorded. toJson with fromJson, and writeToParcel with CREATOR, are matching
 * pairs that carry the entries but never the listener.
 */
package com.norvirex.haribon;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.yasseapps.milfat1.DownloadState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache as a map from remote URI to its entry. setStatus creates an entry; the other setters
 * change only entries that exist. Cached files live in one folder of external storage. It travels
 * in intents as a Parcelable and is saved as JSON.
 */
final class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Folder under external storage that holds the cached files.
     */
    static final String CACHE_FOLDER = "Audio68335/cache";

    /**
     * Keyed by the URI string exactly as given, so the same file under a differently spelled URI
     * is a separate entry.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Hears only status changes, and is neither saved to JSON nor written to the parcel.
     */
    private CacheListener listener;

    /**
     * An entry is cached while its file is marked available.
     */
    @Override
    public boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An entry can exist without counting as cached until setAvailable marks its file
        // available.
        return item != null && item.available;
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        // An unknown URI gives the status of CacheItem.empty() rather than throwing; contains
        // tells the two cases apart.
        return getItem(fromUri).status;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(String fromUri) {
        // Takes the last name of the stored path; a path ending in cache/song.mp3 gives song.mp3.
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * The path in the cache folder named by the URI's last segment.
     */
    @Override
    public String createFilePath(String fromUri) {
        // Only builds the path and stores nothing; a URI whose last segment is song.mp3 maps to
        // song.mp3 inside the cache directory.
        return new File(getCacheDirectory(), Uri.parse(fromUri).getLastPathSegment()).getPath();
    }

    @Override
    public String getCacheDirectory() {
        // Resolved from Environment on every call rather than kept.
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            // No range check is made; the value is stored as given.
            item.progress = progress;
        }
    }

    @Override
    public void setProgressDetail(String fromUri, int progress, DownloadState status) {
        setProgress(fromUri, progress);
    }

    /**
     * Creates the entry when missing; the listener hears of a status that changed.
     */
    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        // A new entry starts with the status CacheItem's constructor gives it, so setting that
        // same status creates the entry without telling the listener.
        if (item.status != status) {
            item.status = status;
            if (this.listener != null) {
                this.listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setPath(String fromUri, String path) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.path = path;
        }
    }

    @Override
    public void setAvailable(String fromUri, boolean value) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.available = value;
        }
    }

    /**
     * Each entry becomes an object with uri, path, status by name, progress and available, all
     * inside one items array; fromJson reads the same keys.
     */
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                .put("uri", entry.getKey())
                .put("path", item.path)
                .put("status", item.status.name())
                .put("progress", item.progress)
                .put("available", item.available));
        }
        return new JSONObject().put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // Every key is required; a missing one throws JSONException, and an unknown status name
        // makes valueOf throw IllegalArgumentException.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = entry.getString("path");
            item.status = CacheStatus.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.available = entry.getBoolean("available");
            // A URI listed twice keeps its last entry.
            map.items.put(entry.getString("uri"), item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first, then for each entry the URI, path, status name, progress, and
        // available as 1 or 0; createFromParcel must read in this exact order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.available ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String fromUri = in.readString();
                CacheItem item = new CacheItem();
                item.path = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                // Any nonzero int reads as available.
                item.available = in.readInt() != 0;
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
