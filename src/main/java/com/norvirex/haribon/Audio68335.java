/*
 * Runs a playlist screen that lists the tracks of one bundled folder, drives a bound AudioService
 * through intents and direct calls, and mirrors its state in the play, pause, seek and time
 * controls. The playlist either comes straight from a PlaylistBuilder or, when expandable, is
 * loaded, expanded and saved as a JSON file by Audio68335_PlaylistManager. PlaylistManagerReceiver
 * turns that manager's broadcasts back into calls here, and AudioServiceReceiver does the same for
 * player broadcasts. onStart binds the player and cache services and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so the two must stay balanced.
 * Shuffle and repeat modes live in a shared preferences file, list scroll position lives in the
 * activity's own preferences, and dialogs 2 and 3 show track info fetched by background tasks.
 */
package com.norvirex.haribon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio68335 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Stream URI that hasNewHtml compares against: a live stream whose URI equals it skips the web
     * lookup and shows empty info. It is saved and restored under the key "LastBad7Html", so both
     * places must keep that spelling.
     */
    volatile String lastBadHtml;

    /**
     * Theme resource id, where -1 means not yet looked up; onCreate fills it from ThemeUtils only
     * in that case.
     */
    int themeId = -1;
    private static boolean sSeekEnabled = true;
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Set once a bind to the playback service has been requested, so onStart does not bind twice
     * while the connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindingStarted = false;
    /**
     * Read by playTrack and onStart to decide whether to bind; onStop unbinds only when it is true
     * and then clears it.
     */
    boolean serviceBound = false;
    /**
     * Guards the cache-service bind in onStart and the matching unbind in onStop.
     */
    boolean cacheServiceBound;
    /**
     * Toggled by BlinkRunnable on every blink step of the paused time label.
     */
    boolean blinkVisible;
    /**
     * Current-track index stored by savePosition; -1 until a position has been saved.
     */
    private static int listPosition = -1;

    /**
     * Bound player service: null until the connection delivers it and again after onDestroy, so
     * nearly every use checks it first.
     */
    AudioService audioService;
    /**
     * Bound cache service, set to null by onCacheDisconnected; while it is null, the download and
     * delete menu actions fall back to starting AudioCacheService with an intent.
     */
    AudioCacheService audioCacheService;
    /**
     * Playlist shown in the list. It comes from PlaylistBuilder in onCreate or from
     * PlaylistManagerReceiver after a load or expand, and may be null in between.
     */
    Playlist playlist;
    TaskCallback pendingTask;
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * True while the track info dialog is up; it is saved across recreation, and a true value
     * makes onCreate load the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by dialog 2. fillTrackInfo sets them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState so the
     * description can be scrolled back after recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info dialog 3 is fetching. It is saved under "GettingTrackInfo" so a recreated
     * activity knows a lookup was under way; showTrackInfo and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task for dialog 3, cancelled in onDestroy.
     */
    TaskCallback trackInfoTask;


    boolean startedPlayback = false;


    /**
     * Added to a list row position to get a playlist index, and subtracted in restoreSelection to
     * go back.
     */
    private int listOffset;

    /**
     * Whether the playlist comes from the playlist manager; onRestart and onStop talk to the
     * manager only when it is true.
     */
    private boolean playlistExpandable;

    /**
     * Set when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then shows the progress.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;


    private TaskCallback metadataTask;

    String statusText;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = true;

    private ImageView frostingView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private Toast toast = null;

    /**
     * List view state captured by onRestoreInstanceState and applied once in onResume, after which
     * it is cleared.
     */
    private Parcelable listState;
    /**
     * When true, refreshList may start track 0 after the playlist arrives; refreshList then clears
     * it.
     */
    boolean needsSelectionRestore;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private TextView timeTotalView;

    /**
     * Created along with the activity on the main thread, so runnables posted through it run on
     * that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    private ServiceConnection playerConnection = new PlaybackServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Posted by updateSeekBar to run one second later while the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);
    /**
     * Drives the blinking time label while paused. Its handler posts runnable after interval, and
     * running keeps the runnable from being posted twice; both receivers and onPlaybackPaused
     * check and set that flag.
     */
    TimeUpdater timeUpdater = new TimeUpdater(new BlinkRunnable(this));

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Asks the playlist manager service to load the saved JSON playlist. The file name must match
     * the one used by savePlaylist and expandPlaylist. maxPlaylistAgeMsecs is sent as the max-age
     * extra. Callers pass 0 or one day.
     */
    private void loadPlaylist(long maxPlaylistAgeMsecs) {
        // The explicit component sends the action to Audio68335_PlaylistManager; its answer comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent m = new Intent("com.norvirex.haribon.Audio68335.PlaylistManager.action.LOAD", null, this, Audio68335_PlaylistManager.class);
        m.putExtra("com.norvirex.haribon.PlaylistManager.extra.FILENAME", "Audio68335_playlist.json");
        m.putExtra("com.norvirex.haribon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMsecs);
        this.startService(m);
    }

    /**
     * Puts the current playlist into the list and scrolls to the saved position. The adapter is
     * created on the first call only; later calls hand it the new playlist instead of replacing
     * it, so the list view keeps its adapter. A null list view makes the call do nothing.
     */
    void refreshList(ListView lv) {
        if (lv != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The scroll position comes from the activity's own preferences, written by
            // savePosition; with nothing saved, the list goes to row 0 at offset 0.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }

            // Starts track 0 when the service asks for auto-play, or when it is idle and holds a
            // different playlist, for example an idle service left on another list. The flag is
            // cleared either way, so this runs at most once per setting.
            if (this.needsSelectionRestore && this.playlist != null && this.audioService != null) {
                boolean servicePlayingList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.shouldAutoPlay() || (this.audioService.isIdle() && !servicePlayingList)) {
                    this.playTrack(0);
                }
                this.needsSelectionRestore = false;
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. It requires
     * mounted external storage and a valid index. Live streams are refused, and ringtones are
     * refused when isPhone is false. Every refusal shows a long toast. type must be one of the
     * three RingtoneManager types, because getSoundTypeName throws on any other value.
     */
    private void setAsSound(int index, int type) {
        // The checks run in this order: storage mounted, playlist present, index valid, live
        // stream, ringtone on a non-phone device. The first one that fails decides which toast is
        // shown.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem item = null;
                if (p.isValidIndex(index)) {
                    item = p.getItem(index);
                }

                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its folder and the sound type go to SetRingtoneService; the
                        // outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.norvirex.haribon.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.norvirex.haribon.SetRingtoneService.AUDIO_FOLDER", p.getFolder());
                        i.putExtra("com.norvirex.haribon.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (album, artist, year)" with empty parts left out, appends the URI when the
     * item asks for it, and wraps the result in the listening_to string. For example, title
     * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". With no title the
     * URI alone is used, and with neither the format gets an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String t = item.getTitle();
            if (t != null && t.length() > 0) {
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                String album = item.getAlbum();
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                String artist = item.getArtist();
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                String year = item.getYear();
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveAlbum || haveArtist || haveYear) {
                    t += " (";
                    if (haveAlbum) {
                        t += album;
                        if (haveArtist) {
                            t += ", " + artist;
                        }
                        if (haveYear) {
                            t += ", " + year;
                        }
                    } else if (haveArtist) {
                        t += artist;
                        if (haveYear) {
                            t += ", " + year;
                        }
                    } else if (haveYear) {
                        t += year;
                    }
                    t += ")";
                }
                // The URI follows the title after one space; untitled items get the URI from the
                // else branch instead.
                if (item.shouldShowUri()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.getUri();
                }
                nowPlaying = t;
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    nowPlaying = item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Fills the dialog 2 texts for an item, which must not be null. Shoutcast info other than the
     * shared empty instance adds the stream's song title under the item title, after a blank line,
     * plus a five-line status block; otherwise the title stands alone and the block is empty.
     * Artist, album and year are always blanked, so onPrepareDialog hides those sections.
     */
    void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Compared by identity with ShoutcastInfo.empty(), the value the live-stream path passes
        // when no lookup is made.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.getTitle();
            }
            // The lines are, in order: online or offline (any nonzero stream status counts as
            // online), current and unique listeners, peak, max, then bitrate, joined with the
            // platform line separator.
            this.trackInfoShoutcast = new StringBuilder()
                .append(info.getStreamStatus() != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(newline)
                .append(this.getString(R.string.metadata_current_listeners,
                    info.getListeners(), info.getUniqueListeners())).append(newline)
                .append(this.getString(R.string.metadata_peak_listeners,
                    info.getPeakListeners())).append(newline)
                .append(this.getString(R.string.metadata_max_listeners,
                    info.getMaxListeners())).append(newline)
                .append(this.getString(R.string.metadata_bitrate,
                    info.getBitrate())).toString();
        } else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * Ends a lookup by clearing the task and the pending item, so a later onSaveInstanceState no
     * longer records the lookup, then posts PlayItemRunnable with the result to the main thread.
     * It is called with ShoutcastInfo.empty() when a live stream is not looked up.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new PlayItemRunnable(this, item, info));
        }
    }

    /**
     * Shows the shuffle-on icon only for SHUFFLE, and every other mode gets the off icon; a
     * missing indicator view is skipped. mode must not be null, because a switch on a null enum
     * throws.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service's playlist, the indicator and
     * the shared preferences, then shows the message if there is one. Switching to SHUFFLE also
     * reorders the lists; switching to SEQUENTIAL only sets the mode.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // The service list is shuffled only when there is no activity playlist or hasSameOrder
            // reports that its order differs from the activity list's; when the orders match, it
            // is left as is.
            if (mode == PlaylistMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        // Saved under PLAYLIST_MODE in the shared AudioActivity file that getPlaylistMode reads;
        // commit writes the value before returning.
        SharedPreferences prefs = this.getSharedPreferences("com.norvirex.haribon.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their icons, and any other value gets the off icon.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the playlist, whichever exist, updates the
     * indicator and stores the name under REPEAT_MODE, which getRepeatMode reads back first.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.norvirex.haribon.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored; the playlist, then the
     * service, then OFF are consulted only when no preferences object comes back.
     * RepeatMode.valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.norvirex.haribon.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getRepeatMode();
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Uses the same lookup order as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as
     * the default.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.norvirex.haribon.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getPlaylistMode();
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Before onCreateOptionsMenu
     * has found the item, it only sets progressWhenReady, and onCreateOptionsMenu calls back here
     * once the item exists.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Restores the refresh item's icon and drops any pending request. It is called after an expand
     * finishes or fails, and from onStop.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the folder and the four track
     * resource arrays, and to save it afterwards. The template playlist, carrying the stored
     * shuffle and repeat modes, goes through the manager's static setter rather than the intent.
     * The result comes back as PLAYLIST_EXPANDED or ERROR, and PlaylistManagerReceiver then hides
     * the progress shown here.
     */
    final void expandPlaylist() {
        Intent expand = new Intent("com.norvirex.haribon.Audio68335.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio68335_PlaylistManager.class);

        Playlist p = new PlaylistBuilder(this)
            .folder("Audio68335/playlist_488220_530269_68335")
            .order(PlaylistOrder.AUTOMATIC)
            .playlistMode(this.getPlaylistMode())
            .repeatMode(this.getRepeatMode())
            .activityClass(this.getClass().getName()).build();
        if (p != null) {
            Audio68335_PlaylistManager.setPlaylist(p);
            expand.putExtra("com.norvirex.haribon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68335_track_files);
            expand.putExtra("com.norvirex.haribon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68335_track_titles);
            expand.putExtra("com.norvirex.haribon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68335_track_descriptions);
            expand.putExtra("com.norvirex.haribon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68335_track_types);
            expand.putExtra("com.norvirex.haribon.PlaylistManager.extra.FILENAME", "Audio68335_playlist.json");
            expand.putExtra("com.norvirex.haribon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(expand);
            this.showRefreshProgress();
        } else {
            // When the builder returns null, the list is redrawn with whatever playlist the
            // activity already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(this.getListView());
        }
    }

    /**
     * Hands the current playlist, possibly null, to the manager's static setter before
     * startService, so the playlist is in place before the SAVE intent is sent.
     */
    final void savePlaylist() {
        Intent save = new Intent("com.norvirex.haribon.Audio68335.PlaylistManager.action.SAVE", null, this, Audio68335_PlaylistManager.class);
        save.putExtra("com.norvirex.haribon.PlaylistManager.extra.FILENAME", "Audio68335_playlist.json");
        Audio68335_PlaylistManager.setPlaylist(this.playlist);
        this.startService(save);
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
    void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a bound service and a loaded playlist. A service without a
        // playlist simply receives the loaded one, with no index or state copied.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // PlaylistManagerReceiver assigns the loaded list to this.playlist before calling
                // here, so this test asks whether the service already holds that very object. If
                // the service holds another object, it must be the same playlist as the loaded
                // one, or the service keeps its own list.
                if (!current.isSameInstance(this.playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there equals the
                    // service's current item; otherwise the item is looked up in the loaded list,
                    // first by equality and then by URI. For example, if the item at index 4 no
                    // longer matches and the current item sits at index 2 of the loaded list,
                    // index 2 becomes current. An item that is not found gives -1 and leaves the
                    // index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, including when
                // it is the same object.
                loaded.setState(this.audioService.getState());
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.refresh();
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache
     * service's path for that URI.
     */
    boolean isCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
            && new File(this.audioCacheService.getFilePath(uri)).exists();
    }


    /**
     * Stores the first visible row and its top pixel offset (0 when the list has no children) in
     * the activity's own preferences for refreshList and restoreScroll. When there is a playlist,
     * it also stores the player state name and the current index, and copies that index into the
     * static listPosition.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                edit.putInt("listTop", top);

                if (playlist != null) {
                    edit.putString("playerState", playlist.getState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                    listPosition = playlist.getCurrentIndex();
                }

                edit.commit();
            }
        }
    }


    /**
     * Shows pause while playing and play otherwise, so exactly one of the two is visible once both
     * are found. Playing only counts when the activity's playlist is the one the service plays; a
     * service playing another list leaves play showing.
     */
    void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingPlaylist();

        // Each button is looked up on first use and cached in its field.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example, 65000 gives
     * "1:05" and 3723000 gives "1:02:03".
     */
    static String formatTime(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }

    /**
     * Shared by all instances; -1 until savePosition has run with a playlist.
     */
    static int getListPosition() {
        return listPosition;
    }

    static void checkState() {
    }

    /**
     * Shows the paused state: the play button, and the blinking current time.
     */
    void onPlaybackPaused() {
        this.updatePlayPauseButtons(false);
        // running keeps the blink runnable from being posted a second time when a Paused broadcast
        // has already started it.
        if (this.timeUpdater != null && !this.timeUpdater.running) {
            this.timeUpdater.handler.postDelayed(this.timeUpdater.runnable, this.timeUpdater.interval);
            this.timeUpdater.running = true;
        }
    }

    /**
     * Selects the playlist's current track in the list.
     */
    void restoreSelection() {
        // Nothing is selected when there is no playlist or no current track (index -1).
        if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            this.getListView().setSelection(this.playlist.getCurrentIndex() - this.listOffset);
        }
    }

    /**
     * Scrolls the list back to the row and offset that savePosition stored.
     */
    void restoreScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        this.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
    }

    /**
     * Redraws the rows once the player connection has been handled.
     */
    void onConnectionComplete() {
        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing the field makes the download and delete actions fall back to intents, and makes
     * isCached return false.
     */
    void onCacheDisconnected() {
        this.audioCacheService = null;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog fetches web metadata
     * for a live stream only then.
     */
    boolean hasNewHtml(String uri) {
        return (uri != null && !uri.equals(this.lastBadHtml));
    }

    /**
     * Starts a track by playlist index. The adapter must already be set, because the item is read
     * from it. The service receives this activity's playlist, has auto-resume turned off and gets
     * a play intent carrying the index; if it is not bound yet, the same intent is used to bind,
     * and otherwise the seek bar is refreshed at once.
     */
    void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoResume(false);
            Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            play.putExtra("com.norvirex.haribon.extra.TRACK_INDEX", index);
            this.startService(play);
            // Dropping the cached title view makes the next updateSeekBar look it up again and
            // reset the title from the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingStarted = true;
                this.bindService(play, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Reuses one Toast, created on first use with empty text, so a new message replaces the text
     * of the current toast instead of queuing another. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The view is found on first use and cached; if the layout lacks it, the text is dropped.
     */
    private void setTotalTime(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    final void setCurrentTime(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so onSaveInstanceState can
     * carry it and onCreate can put it back.
     */
    final void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Most playback controls test this: the activity's playlist must be the same playlist the
     * service holds, as judged by isSamePlaylist.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Treats a missing TelephonyManager as a phone; only PHONE_TYPE_NONE counts as a device
     * without telephony.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. A prepared service supplies its now-playing text,
     * skipped when it equals the no_track string, plus the URI when the item shows it; otherwise
     * the playlist's current item is formatted. If both give nothing, the text names the app for
     * the current theme.
     */
    private Intent createShareIntent() {
        String text = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null && item.shouldShowUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.formatNowPlaying(this.playlist.getCurrentItem());
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ThemeUtils.getAppName(this, this.themeId));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        return share;
    }

    /**
     * Rebuilds the seek bar from the service. It is enabled only while the service plays this
     * playlist, and once the service is prepared, max is set to the duration and progress to the
     * current position. A position or duration of -1 shows as 0:00. While playing, it posts
     * progressRunnable after one second, and it reattaches the seek listener and sets the play and
     * pause buttons on every call.
     */
    final void updateSeekBar() {
        // Looked up on every call, because onStop clears the cached field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when the view is not yet cached; playTrack drops
                    // the cache to force this.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(formatTime(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(formatTime(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Dispatches the control buttons by view id. Play and pause go to the service as intents. Prev
     * and next go to the service only while it plays this playlist; otherwise they just move the
     * activity's list cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 without a playlist,
                    // after the service has been given this activity's playlist.
                    play.putExtra("com.norvirex.haribon.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    play.putExtra("com.norvirex.haribon.extra.PLAYER_TYPE", 0);
                    this.startService(play);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(TrackChangeReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item ids are list row positions, as added in onCreateContextMenu, so adding listOffset gives
     * the playlist index; an id of -1 goes to the superclass. The group id picks the action: 1 to
     * 3 sound types, 4 share, 6 track info, 11 and 12 download with and without autoplay, 13
     * cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete from cache. Unknown
     * groups go to the superclass, and all the listed ones return true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int index = this.listOffset + itemId;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Shares the selected row's formatted text, not the playing track's, and starts the
            // intent directly with startActivity.
            case 4:
                if (this.shareEnabled) {
                    Intent share = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(index);
                        if (selected != null) {
                            String text = this.formatNowPlaying(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeUtils.getAppName(this, this.themeId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        this.startActivity(share);
                    }
                }
                break;
            // Only records the item and opens progress dialog 3; onPrepareDialog then starts the
            // lookup for pendingTrackItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(index);
                    if (selected != null) {
                        this.pendingTrackItem = selected;
                        this.showDialog(3);
                    }
                }
                break;
            // Downloads only items that are downloadable and not live streams. A bound cache
            // service is called directly; otherwise a DOWNLOAD intent carries the URI and the
            // autoplay flag, which is true here and false in group 12.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.getType().isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(selected.getUri(), false, true);
                        } else {
                            Intent download = new Intent("com.norvirex.haribon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.norvirex.haribon.extra.FROM_URI", selected.getUri());
                            download.putExtra("com.norvirex.haribon.extra.AUTOPLAY", true);
                            this.startService(download);
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.getType().isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(selected.getUri(), false, false);
                        } else {
                            Intent download = new Intent("com.norvirex.haribon.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.norvirex.haribon.extra.FROM_URI", selected.getUri());
                            download.putExtra("com.norvirex.haribon.extra.AUTOPLAY", false);
                            this.startService(download);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(index);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.getUri());
                    }
                }
                break;
            case 14:
                this.playTrack(index);
                break;
            case 15:
                this.playTrack(index);
                break;
            // Pause and stop act only on the track the service is playing from this playlist; any
            // other row is ignored.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.refresh();
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.refresh();
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewinds the row. For the playing track the player seeks to 0 and the cached progress
            // is reset; for any other row only the cached progress is reset, which needs the cache
            // service. Rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackUri(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getTrackUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(index);
                    if (selected != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(selected.getUri());
                        } else {
                            Intent delete = new Intent("com.norvirex.haribon.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.norvirex.haribon.extra.FROM_URI", selected.getUri());
                            this.startService(delete);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Builds the row menu with the row position as item id and the group id as the action,
     * matching onContextItemSelected. Nothing is added for an invalid index. A null item still
     * gets the sound and share entries under a generic header, but no track info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // menuInfo is cast to the list's AdapterContextMenuInfo, since onCreate registers the menu
        // on the list view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + this.listOffset;

        // group ids are matched in onContextItemSelected
        Playlist p = this.playlist;
        if (p != null && p.isValidIndex(index)) {
            AudioItem item = p.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry follows the same isPhone rule that setAsSound applies.
            if (this.ringtoneEnabled && this.isPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PlaybackHelper sees the back press before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        PlaybackHelper.onBackPressed(this);
        super.onBackPressed();
    }


    /**
     * Inflates the layout and controls, wires the clicks, applies the theme and restores saved
     * dialog and refresh state, then picks the playlist source. If the playlist manager is idle,
     * an expandable playlist is loaded from its saved file and a fixed one is built at once. If
     * the manager is busy, its broadcast will deliver the list, and progress shows while it
     * expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);


        TextView v;
        String color;
        // The controls come from a ViewStub; if inflating yields no view, the stub is hidden.
        ViewStub vs = (ViewStub)this.findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id instead of taking the stub's id.
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
            } else {
                v = (TextView)view.findViewById(R.id.track_title);
                if (v != null) {
                    // This value has seven characters, so it passes the expansion unchanged; a
                    // four-character "#abc" would become "#aabbcc". A value that Color.parseColor
                    // rejects leaves the title at its layout color.
                    color = "#bebebe";
                    try {
                        // expand the short #rgb / #argb forms to full length
                        if (color.charAt(0) == '#') {
                            switch (color.length()) {
                                case 4:
                                case 5:
                                    StringBuilder sb = new StringBuilder("#");
                                    for (int i = 1; i < color.length(); i++) {
                                        char c = color.charAt(i);
                                        sb.append(c).append(c);
                                    }
                                    color = sb.toString();
                                    break;
                                default:
                                    break;
                            }
                        }
                        v.setTextColor(Color.parseColor(color));
                    } catch (IllegalArgumentException iae) {
                    }
                }
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; prev, next and the two
        // indicator boxes are only wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton)this.findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)this.findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        View view = this.findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = this.findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }


        if (this.themeId == -1) {
            this.themeId = ThemeUtils.getThemeId(this);
        }

        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ThemeUtils.setupActionBar(ab, false, themeHelper.getStyle(this, "classic"));
            ThemeUtils.applyTheme(this, ab, this.themeId);
        }


        ListView list = this.getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        this.registerForContextMenu(list);

        view = this.findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7f333333);
        }

        boolean gettingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState. A saved pending item
        // means a lookup was under way, which later selects a playlist max age of 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.needsSelectionRestore = false;

        // When the manager is not running, this activity starts the work itself; when it is
        // running, the manager's coming broadcast brings the playlist, so nothing is built here.
        if (!Audio68335_PlaylistManager.isActive(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 0 when track info is shown or being fetched, and one day
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) otherwise.
                long maxAge = this.showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built directly with the stored modes and shown at once;
                // unlike the one in expandPlaylist, it is given this activity as owner.
                this.playlist = new PlaylistBuilder(this)
                    .folder("Audio68335/playlist_488220_530269_68335")
                    .owner(this)
                    .order(PlaylistOrder.AUTOMATIC)
                    .playlistMode(this.getPlaylistMode())
                    .repeatMode(this.getRepeatMode())
                    .activityClass(this.getClass().getName()).build();
                this.refreshList(list);
            }
        } else {
            // Expandability is worked out again only on a fresh start; after recreation the saved
            // flags stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio68335_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        PlaybackHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentLayout));

        WindowHelper.setup(this);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.displayRotation = d.getRotation();
        }
    }


    /**
     * Creates dialog 0 through DialogFactory, dialog 2 as the track info alert and dialog 3 as an
     * indeterminate progress dialog for the lookup; other ids go to the superclass. The content is
     * filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                    .setOnCancelListener(new DialogCancelListener(this))
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the audio menu, then the default one. The share provider gets an intent built now,
     * so it reflects the track at menu creation. The refresh item is kept only when
     * needRefreshAction is set, and a progress request made earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track info task and drops the pending item, the service reference and the
     * frosting view's drawables.
     */
    @Override
    protected void onDestroy() {
        PlaybackHelper.onDestroy(this);

        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        if (this.frostingView != null) {
            this.frostingView.setImageDrawable(null);
            this.frostingView.setBackgroundDrawable(null);
            this.frostingView = null;
        }

    }


    /**
     * A tap plays the tapped row; a row that maps to a negative index is skipped.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + this.listOffset;
        if (index >= 0) {
            this.playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }


    /**
     * Returns true when the item is handled here; otherwise ThemeUtils and then the superclass get
     * the item. The shuffle items leave handled false, so they are also offered to those after the
     * mode is set. The repeat items count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand, so refreshList can return to it
                // when the new list arrives.
                this.savePosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent share = this.createShareIntent();
                this.startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled ||
            ThemeUtils.handleOptionsItem(this, item) ||
            super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track each time the activity leaves the front, and
     * clears retainingConfig.
     */
    @Override
    protected void onPause() {
        PlaybackHelper.onPause(this);
        super.onPause();
        this.savePosition();

        this.retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the stored texts or, for dialog 3, starts the lookup for
     * pendingTrackItem. Each lookup ends in a runnable or a callback posted to the main thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem pendingItem;

        switch (id) {
            case 2:
                // Sections are filled only while showingTrackInfo is set and the view exists. Each
                // of artist, album, year, shoutcast and description shows its heading, line and
                // text only when its text is non-empty, and hides all three otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title.setText(this.trackInfoTitle);
                        } else {
                            title.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted to the scroll view's queue, so it runs after
                            // the current pass rather than inside onPrepareDialog.
                            ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new ScrollRunnable(this, sv));
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams use a web metadata task unless their URI equals lastBadHtml, in
                // which case empty Shoutcast info is shown at once. Bundled assets are opened by
                // descriptor under the playlist folder, and other items go to a local task by URI.
                pendingItem = this.pendingTrackItem;
                if (pendingItem != null) {
                    boolean online = false;
                    if (pendingItem != null) {
                        if (pendingItem.getType().isLiveStream()) {
                            online = true;
                        }
                    }
                    if (online) {
                        if (this.hasNewHtml(pendingItem.getUri())) {
                            this.pendingTrackItem = pendingItem;
                            OnlineCallback callback = new OnlineCallback(this, pendingItem);
                            WebMetadataTask task = new WebMetadataTask(callback);
                            this.trackInfoTask = task;
                            task.execute(pendingItem.getUri());
                        } else {
                            this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = pendingItem;
                        MetadataCallback onComplete = new MetadataCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            MetadataLoadTask task = new MetadataLoadTask(onComplete);
                            this.trackInfoTask = task;
                            try {
                                String urlString = pendingItem.getUri();
                                // A lookup restored with the activity comes before its playlist
                                // is loaded again: the activity's asset folder stands in.
                                String folder = this.playlist != null ? this.playlist.getFolder()
                                    : "Audio68335/playlist_488220_530269_68335";
                                // For folder "f" and URI "a.mp3", the asset path becomes
                                // "f/a.mp3"; a null or empty folder leaves the URI unchanged.
                                if (folder != null && folder.equals("") == false) {
                                    urlString = folder + "/" + urlString;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(urlString);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.uiHandler != null) {
                                    this.uiHandler.post(new PlayItemRunnable(this, pendingItem, null));
                                }
                            }
                        } else {
                            LocalMetadataTask task = new LocalMetadataTask(onComplete);
                            this.trackInfoTask = task;
                            task.execute(pendingItem.getUri());
                        }
                    }
                } else {
                    // Without a pending item, NoItemRunnable is posted instead.
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new NoItemRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each time the menu is about to show, checks the submenu entries that match the stored
     * shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem subItem = null;
                PlaylistMode playlistMode = this.getPlaylistMode();
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    subItem = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = sub.findItem(R.id.shuffle_mode_on);
                }

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem subItem = null;
                RepeatMode mode = this.getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = sub.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, acts on the manager's last status: EXPANDED rebuilds the list
     * again, SAVED reloads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            PlaybackHelper.onRestart();
            PlaylistStatus status = Audio68335_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Keeps the list state for onResume to apply.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        this.listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the list state once, then clears it so a later resume does not scroll back
        // again.
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        PlaybackHelper.onResume(this);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the list state, the pending lookup, the last bad stream URI, the dialog texts and
     * scroll, the refresh flags and the status text under the keys onCreate reads back. The
     * dialog's scroll position is captured only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View scrollView;

        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);

    }


    /**
     * Binds the player service unless it is bound or binding, binds the cache service, and
     * registers each of the three receivers only if it is not already registered; onStop undoes
     * each step. The playback source is reread from preferences, and the seek bar is refreshed
     * last.
     */
    @Override
    protected void onStart() {
        super.onStart();

        PlaybackHelper.onStart(this);

        ActionBar ab = this.getSupportActionBar();
        ThemeUtils.updateActionBar(ab, this.themeId);

        this.playbackSource = PodcastPreferences.getPlaybackSource(this);

        if (!serviceBound && !bindingStarted) {
            this.bindingStarted = true;
            // PLAYER_TYPE 0 matches the value the play button sends.
            Intent serviceIntent = new Intent("com.norvirex.haribon.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.norvirex.haribon.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.norvirex.haribon.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Player broadcasts cover state, now-playing text, position, track change and errors;
        // AudioServiceReceiver ignores them unless the service plays this activity's list.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvirex.haribon.broadcast.STATE_CHANGED");
            filter.addAction("com.norvirex.haribon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norvirex.haribon.broadcast.POSITION_CHANGED");
            filter.addAction("com.norvirex.haribon.broadcast.TRACK_CHANGED");
            filter.addAction("com.norvirex.haribon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvirex.haribon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norvirex.haribon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is still busy, cancels metadataTask, unbinds
     * both services and unregisters the receivers, resetting each flag or field so onStart redoes
     * the work. The cached seek bar and title views are dropped, and refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            boolean busy = Audio68335_PlaylistManager.isActive(this);
            if (!busy) {
                this.savePlaylist();
            }
        }

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            // bindingStarted is reset too; otherwise onStart would never bind again.
            this.serviceBound = false;
            this.bindingStarted = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        PlaybackHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
