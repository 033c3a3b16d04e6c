package com.norvirex.haribon;

import android.os.Parcel;
import android.os.Parcelable;

import com.yasseapps.milfat1.DownloadState;

/**
 * SKELETON: issue E writes it.
 */
final class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private CacheListener listener;

    @Override
    public boolean isCached(String fromUri) {
        return false;
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        return CacheStatus.NONE;
    }

    @Override
    public boolean contains(String fromUri) {
        return false;
    }

    @Override
    public String getFilePath(String fromUri) {
        return "";
    }

    @Override
    public String getFileName(String fromUri) {
        return "";
    }

    @Override
    public String createFilePath(String fromUri) {
        return "";
    }

    @Override
    public String getCacheDirectory() {
        return "";
    }

    @Override
    public CacheItem getItem(String fromUri) {
        return CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
    }

    @Override
    public void setProgressDetail(String fromUri, int progress, DownloadState status) {
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
    }

    @Override
    public void setPath(String fromUri, String path) {
    }

    @Override
    public void setAvailable(String fromUri, boolean value) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap();
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
