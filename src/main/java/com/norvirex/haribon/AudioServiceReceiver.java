/*
 * Turns player broadcasts into updates of an Audio68335 screen: state changes, seek position,
 * now-playing text and errors. Every broadcast is dropped unless the activity's playlist is the
 * one the service is playing, so a service busy with another list leaves this screen alone. State
 * changes set the play and pause buttons, reset or refresh the seek bar and time label, start or
 * stop the paused blink through the activity's TimeUpdater, and then redraw the list rows.
 */
package com.norvirex.haribon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver {
	final Audio68335 activity;
	
	public AudioServiceReceiver(Audio68335 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (this.activity.isPlayingPlaylist()) {
			if ("com.norvirex.haribon.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.norvirex.haribon.extra.STATE");
				// The STATE extra must hold a PlayerState constant name; valueOf throws for a null
				// or unknown value.
				PlayerState state = PlayerState.valueOf(stateString);
				switch (state) {
                    // Preparing already shows the pause button, takes the title from the service
                    // and resets the position to 0:00.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        // Stopping the blink depends on the cached time view: the runnable is
                        // removed, running is cleared so a later pause can post it again, and the
                        // label is made visible.
                        if (this.activity.timeUpdater != null) {
                            if (this.activity.timeCurrentView != null) {
                                TimeUpdater updater = this.activity.timeUpdater;
                                updater.handler.removeCallbacks(updater.runnable);
                                updater.running = false;
                                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.timeUpdater != null) {
                            if (this.activity.timeCurrentView != null) {
                                TimeUpdater updater = this.activity.timeUpdater;
                                updater.handler.removeCallbacks(updater.runnable);
                                updater.running = false;
                                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Stopped clears the title unless it already shows the no_track text.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through updateSeekBar, which sets max and position and
                        // restarts the one-second progress updates.
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.timeUpdater != null) {
                            if (this.activity.timeCurrentView != null) {
                                TimeUpdater updater = this.activity.timeUpdater;
                                updater.handler.removeCallbacks(updater.runnable);
                                updater.running = false;
                                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.timeUpdater != null) {
                            TimeUpdater updater = this.activity.timeUpdater;
                            // blink the current time while paused
                            if (!updater.running) {
                                updater.handler.postDelayed(updater.runnable, updater.interval);
                                updater.running = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so each row can show the new state.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

			} else if ("com.norvirex.haribon.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until the seek bar has been found.
                if (this.activity.seekBar != null) {
                    int position = intent.getIntExtra("com.norvirex.haribon.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(Audio68335.formatTime(position));
                }

			} else if ("com.norvirex.haribon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.norvirex.haribon.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is replaced by an empty title while
                // the service is stopped, unless the current title is null or the no_track string.
                if (title == null || title.length() == 0) {
                    title = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null) {
                    PlayerState state = this.activity.audioService.getState();
                    if (state == PlayerState.Stopped) {
                        if (this.activity.statusText != null) {
                            if (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                this.activity.setTrackTitle(title);

			} else if ("com.norvirex.haribon.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.norvirex.haribon.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a missing message leaves the title as
				// it is.
				String message = intent.getStringExtra("com.norvirex.haribon.extra.ERROR_MESSAGE");
				if (message != null) {
                    this.activity.setTrackTitle(message);
				}
			}
		}
	}

}
