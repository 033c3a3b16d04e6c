package com.norvirex.haribon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: issue B writes it.
 */
public class AudioService extends Service {
    private Playlist playlist;
    private boolean autoResume;
    private PlayerState state = PlayerState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return "com.norvirex.haribon.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.norvirex.haribon.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.norvirex.haribon.audio.action.STOP";
    }

    String getNextAction() {
        return "com.norvirex.haribon.audio.action.NEXT";
    }

    String getPreviousAction() {
        return "com.norvirex.haribon.audio.action.PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void refresh() {
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    boolean shouldAutoPlay() {
        return autoResume;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPrepared() {
        return false;
    }

    boolean isIdle() {
        return true;
    }

    int getCurrentPosition() {
        return -1;
    }

    int getDuration() {
        return -1;
    }

    void seekTo(int position) {
    }

    String getNowPlayingText() {
        return "";
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    void resetPlayback() {
    }

    void setListPosition(int index) {
    }

    void setRepeatMode(RepeatMode mode) {
    }

    RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    PlaylistMode getPlaylistMode() {
        return PlaylistMode.SEQUENTIAL;
    }
}
