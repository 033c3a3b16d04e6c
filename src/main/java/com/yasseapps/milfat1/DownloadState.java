/*
 * Single-constant enum naming the in-progress stage of a download.
 */
package com.yasseapps.milfat1;

/**
 * Detail of a download in progress, handed to CacheStore.setProgressDetail.
 */
public enum DownloadState {
    DOWNLOADING
}
