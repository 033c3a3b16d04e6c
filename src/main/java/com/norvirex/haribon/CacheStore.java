/*
 * Declares the cache's lookups and setters, all keyed by the remote URI: status, progress, local
 * path and availability, plus the cache directory and the building of new file paths. setListener
 * attaches the one CacheListener that hears status changes, and setProgressDetail takes a
 * DownloadState along with the progress value.
 */
package com.norvirex.haribon;

import com.yasseapps.milfat1.DownloadState;

/**
 * The audio cache: per remote URI, its download status, progress, local file and availability.
 */
interface CacheStore {
    boolean isCached(String fromUri);

    CacheStatus getStatus(String fromUri);

    boolean contains(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String createFilePath(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressDetail(String fromUri, int progress, DownloadState status);

    void setStatus(String fromUri, CacheStatus status);

    void setPath(String fromUri, String path);

    void setAvailable(String fromUri, boolean value);
}
