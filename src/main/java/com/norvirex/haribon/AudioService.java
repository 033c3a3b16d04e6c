/*
 * The bound activity hands over a Playlist and calls the package-private methods directly, while
 * playback commands arrive as start intents. play and playCurrent load a track and call
 * prepareAsync; onPrepared starts it, and onCompletion either moves on or stops. onError and open
 * failures both go through fail. Every state change passes through setState, which copies it into
 * the playlist and broadcasts it, so the service, the playlist and listeners agree. The
 * MediaPlayer exists from onCreate until onDestroy, and every method that touches it relies on
 * that span.
 */
package com.norvirex.haribon;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of its playlist with one MediaPlayer. The activity binds to it and drives it
 * with start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS); every change goes out as a broadcast
 * with category DEFAULT that AudioServiceReceiver matches. The playlist's state follows the
 * player's, since the list rows show it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Created in onCreate and released in onDestroy; the same player is reset and reused for every
     * track.
     */
    private MediaPlayer player;
    /**
     * Null until setPlaylist is called; play, NEXT and PREVIOUS do nothing while it is null.
     */
    private Playlist playlist;
    /**
     * Only stored here and handed back by shouldAutoPlay.
     */
    private boolean autoResume;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Sent with every state broadcast, and kept across starts that lack the extra.
     */
    private int playerType;
    /**
     * The item the player holds, so that PLAY of it while paused resumes instead of starting over,
     * even when the playlist was replaced by an equal one.
     */
    private AudioItem loadedItem;

    @Override
    public void onCreate() {
        super.onCreate();
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        this.player.release();
        this.player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * START only brings the service up. NEXT and PREVIOUS play the track they move to, and do
     * nothing when the playlist can't move that way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The current value serves as the default, so a start without PLAYER_TYPE leaves it
        // unchanged.
        this.playerType = intent.getIntExtra("com.norvirex.haribon.extra.PLAYER_TYPE", this.playerType);
        if (getPlayAction().equals(action)) {
            // A missing index gives -1, which play treats as outside the playlist.
            play(intent.getIntExtra("com.norvirex.haribon.extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pauses only while Playing, so a PAUSE during Preparing is ignored and onPrepared
            // still starts the track.
            if (this.state == PlayerState.Playing) {
                this.player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            resetPlayback();
        } else if (getNextAction().equals(action)) {
            // The reason passed here is MANUAL, unlike the TRACK_ENDED passed by onCompletion.
            if (this.playlist != null && this.playlist.moveToNext(TrackChangeReason.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if (this.playlist != null && this.playlist.moveToPrevious()) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Makes index current and plays it. The paused track resumes where it was, the track being
     * played or prepared goes on, and any other starts from its beginning. An index outside the
     * playlist plays the current track, or the first of the play order when there is none.
     */
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        // For example, index 2 of a five-item list becomes current; index -1 keeps the current
        // track, and when there is none moveToNext picks one.
        if (this.playlist.isValidIndex(index)) {
            this.playlist.setCurrentIndex(index);
        } else if (this.playlist.getCurrentItem() == null) {
            this.playlist.moveToNext(TrackChangeReason.MANUAL);
        }
        AudioItem item = this.playlist.getCurrentItem();
        // Still null when the playlist is empty or moveToNext found no track.
        if (item == null) {
            return;
        }
        // Stopped always reloads, because reset left the player without a data source. An equal
        // item that is still Preparing is left for onPrepared to start.
        if (this.state != PlayerState.Stopped && AudioItem.areEqual(item, this.loadedItem)) {
            if (this.state == PlayerState.Paused) {
                this.player.start();
                setState(PlayerState.Playing);
            }
        } else {
            playCurrent();
        }
    }

    /**
     * Loads the playlist's current item into the player and prepares it; onPrepared starts it.
     * Assets are opened under the playlist folder (an empty folder leaves the URI as it is),
     * everything else by its path or URI. A track that can't be opened stops the player and is
     * reported by an ERROR broadcast.
     */
    private void playCurrent() {
        AudioItem item = this.playlist.getCurrentItem();
        // reset returns the player to its idle state, where setDataSource is accepted, whatever
        // the player was doing before.
        this.player.reset();
        // Set before opening, so fail and onError can name this item even when opening fails.
        this.loadedItem = item;
        try {
            if (item.isAsset()) {
                String path = item.getUri();
                String folder = this.playlist.getFolder();
                // With folder music and URI a.mp3, the asset opened is music/a.mp3.
                if (folder != null && folder.equals("") == false) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once the player has been given its data source.
                afd.close();
            } else {
                this.player.setDataSource(item.getUri());
            }
            // Returns at once; onPrepared or onError follows later.
            this.player.prepareAsync();
        } catch (IOException e) {
            fail(item);
            return;
        }
        // Reached only when opening succeeded; otherwise fail has already sent Stopped.
        setState(PlayerState.Preparing);
        broadcast(new Intent("com.norvirex.haribon.broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
    }

    /**
     * Stops, then tells why: the Stopped broadcast clears the title, and the ERROR one after it
     * puts the message there.
     */
    private void fail(AudioItem item) {
        resetPlayback();
        Intent error = new Intent("com.norvirex.haribon.broadcast.ERROR");
        error.putExtra("com.norvirex.haribon.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, item.getUri()));
        broadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once the track prepared by playCurrent is ready, so playback begins without a
        // further command.
        this.player.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its repeat mode and play order; past its end the
     * player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.playlist != null && this.playlist.moveToNext(TrackChangeReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            resetPlayback();
        }
    }

    /**
     * A track the player can't decode is reported like one that can't be opened; returning true
     * keeps onCompletion from running.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(this.loadedItem);
        return true;
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.setState(state);
        }
        // Broadcasts on every call, even when the state is unchanged.
        sendState();
    }

    private void sendState() {
        Intent intent = new Intent("com.norvirex.haribon.broadcast.STATE_CHANGED");
        intent.putExtra("com.norvirex.haribon.extra.STATE", this.state.name());
        intent.putExtra("com.norvirex.haribon.extra.PLAYER_TYPE", this.playerType);
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent("com.norvirex.haribon.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.norvirex.haribon.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast from the service gets CATEGORY_DEFAULT here, so receivers filtering on
        // that category match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * onStartCommand compares actions with equals against these getters; any other action, START
     * included, falls through every branch.
     */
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

    /**
     * Sends the state and the now-playing text again, for a receiver that has just taken the
     * playlist.
     */
    void refresh() {
        sendState();
        sendNowPlayingText();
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

    /**
     * The player holds a prepared track: it plays or is paused.
     */
    boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    /**
     * In ms; -1 while no track is prepared.
     */
    int getCurrentPosition() {
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 while no track is prepared.
     */
    int getDuration() {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track and tells the new position.
     */
    void seekTo(int position) {
        if (isPrepared()) {
            // The broadcast carries the requested position and is sent as soon as the seek is
            // asked for, not when the seek completes.
            this.player.seekTo(position);
            Intent intent = new Intent("com.norvirex.haribon.broadcast.POSITION_CHANGED");
            intent.putExtra("com.norvirex.haribon.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /**
     * The current item's title; "" with no current track.
     */
    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.getTitle() : "";
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * Stops the player; the position goes with the prepared track.
     */
    void resetPlayback() {
        // reset drops the loaded track, so the next PLAY reloads it through playCurrent.
        this.player.reset();
        setState(PlayerState.Stopped);
    }

    /**
     * Makes index the current track when it is one of the playlist's.
     */
    void setListPosition(int index) {
        // Does not start playback; an out-of-range index is ignored.
        if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
    }

    void setRepeatMode(RepeatMode mode) {
        // Ignored without a playlist; getRepeatMode then reports OFF and getPlaylistMode reports
        // SEQUENTIAL.
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }
}
