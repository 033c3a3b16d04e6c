/*
 * Drives Audio68335 and the shared AudioService through clicks, menus and clock advances, then
 * checks service state and the views. The default playlist has three rows, with row 0 titled Chime
 * and row 1 Voice. Every helper that acts also settles, so the service's reply has reached the
 * activity before any assertion. Every track lasts D ms from AppHost, so run(D) plays a track to
 * its end. Reaching a row past the last, or an error, leaves the service Stopped.
 */
package com.norvirex.haribon;

import static com.norvirex.haribon.PlayerState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final int D = AppHost.DURATION;
    /**
     * Must be initialised before svc, which asks this host for the AudioService it bound in its
     * constructor.
     */
    private final AppHost host = new AppHost();
    /**
     * The same instance the activity binds to, so service state can be asserted directly.
     */
    private final AudioService svc = host.service(AudioService.class);
    private ActivityController<Audio68335> ctl;
    private Audio68335 a;

    private void start() {
        ctl = host.start();
        a = ctl.get();
    }

    private void tap(int row) {
        // A list item click, handled the same as a user tapping that row.
        shadowOf(a.getListView()).performItemClick(row);
        host.settle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // Dispatches an options menu item by id as if the user had chosen it.
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        host.settle();
    }

    private void context(int group, int row) {
        // RoboMenuItem's id is the row; the group picks the action: 14 and 15 play, 16 pauses, 17
        // stops and 18 rewinds.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        host.settle();
    }

    private void run(long ms) {
        // Advances Robolectric's clock, so delayed posts such as the time updater and track
        // completion fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private String text(int id) {
        return ((TextView)a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int image(int id) {
        // Identifies the drawable by the resource it was created from.
        return shadowOf(((ImageView)a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertPlaying(int index, PlayerState state) {
        assertEquals(state, svc.getState());
        assertEquals(index, svc.getPlaylist().getCurrentIndex());
    }

    @Test
    public void tapPlaysRowAndSeekBarFollows() {
        start();
        tap(1);
        // Collects the STATE extra of every broadcast so far, in send order.
        String states = shadowOf(host.app).getBroadcastIntents().stream()
            .map(i -> i.getStringExtra("com.norvirex.haribon.extra.STATE")).filter(s -> s != null)
            .collect(Collectors.joining(","));
        assertTrue(states, states.endsWith("Preparing,Playing"));
        assertPlaying(1, Playing);
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("Voice", text(R.id.track_title));
        View row = a.getListView().getChildAt(1);
        assertTrue(((TextView)row.findViewById(android.R.id.text2)).getText().toString().startsWith("Playing"));
        SeekBar bar = (SeekBar)a.findViewById(R.id.seekbar);
        // The seek bar's range is the track duration, so D gives max 5000 and the total reads
        // "0:05".
        assertEquals(D, bar.getMax());
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        run(1000);
        assertEquals(1, bar.getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));
        // fromUser true marks it as a user drag, which must seek the service to 3000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3, svc.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
        run(1000);
        // After a seek the bar keeps advancing from the new position rather than snapping back.
        assertTrue(bar.getProgress() > 3000);
    }

    @Test
    public void pauseBlinksPlayResumesStopClears() {
        start();
        tap(0);
        // Two seconds played, so the resume below must come back at 2 s.
        run(2000);
        click(R.id.pause);
        assertEquals(Paused, svc.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        View time = a.findViewById(R.id.time_current);
        // While paused the current time blinks, hidden and shown again every 500 ms.
        run(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        run(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertPlaying(0, Playing);
        assertEquals(2, svc.getCurrentPosition() / 1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Stop resets the time to "0:00" and clears the title.
        menu(R.id.stop);
        assertEquals(Stopped, svc.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousGoThroughServiceOnlyForThisPlaylist() {
        start();
        click(R.id.play);
        assertPlaying(0, Playing);
        click(R.id.next);
        assertPlaying(1, Playing);
        assertEquals("Voice", text(R.id.track_title));
        click(R.id.prev);
        assertPlaying(0, Playing);
        assertEquals("Chime", text(R.id.track_title));
        // Once the service holds another playlist, the activity's controls must not start the
        // service for it.
        svc.setPlaylist(new Playlist("other", "Other"));
        a.findViewById(R.id.next).performClick();
        assertNull(shadowOf(host.app).getNextStartedService());
        // The activity still moves its own playlist to row 1, though no intent went out.
        assertEquals(1, a.playlist.getCurrentIndex());
    }

    @Test
    public void trackEndFollowsShuffleOrderAndRepeatMode() {
        start();
        // Turning shuffle on fixes the order that moveToNext then walks.
        click(R.id.indicator_shuffle_box);
        Playlist p = a.playlist;
        List<Integer> order = new ArrayList<>();
        // moveToNext returns false after the last track in shuffle order, so the loop records one
        // full pass.
        while (p.moveToNext(TrackChangeReason.MANUAL)) {
            order.add(p.getCurrentIndex());
        }
        // Three entries means every track came once.
        assertEquals(3, order.size());
        // Tapping the first track of the pass resets the position that the loop moved.
        tap(order.get(0));
        run(D);
        assertPlaying(order.get(1), Playing);
        run(D);
        assertPlaying(order.get(2), Playing);
        run(D);
        // With repeat off, the end of the last track in order leaves it Stopped.
        assertPlaying(order.get(2), Stopped);
        click(R.id.indicator_shuffle_box);
        // One click sets repeat to one track, so the track restarts at its end.
        click(R.id.indicator_repeat_box);
        tap(0);
        run(D);
        assertPlaying(0, Playing);
        click(R.id.indicator_repeat_box);
        // The second click sets repeat to all tracks, so the end of row 2 wraps to row 0.
        tap(2);
        run(D);
        assertPlaying(0, Playing);
        // A third click turns repeat off again, so play stops after row 2.
        click(R.id.indicator_repeat_box);
        tap(1);
        run(D);
        assertPlaying(2, Playing);
        run(D);
        assertPlaying(2, Stopped);
    }

    @Test
    public void shuffleAndRepeatModesAreSetAndKept() {
        start();
        // Each toggle shows a toast and updates the activity's playlist, the service and the
        // indicator icon.
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, a.playlist.getPlaylistMode());
        assertEquals(PlaylistMode.SHUFFLE, svc.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, svc.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, svc.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        // Destroying and restarting the activity must keep both modes in the activity and the
        // service.
        ctl.pause().stop().destroy();
        start();
        assertEquals(RepeatMode.ALL_TRACKS, a.playlist.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, svc.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
    }

    @Test
    public void contextGroupsPlayPauseStopAndRewind() {
        start();
        // Groups 14 and 15 both play the chosen row.
        context(14, 1);
        assertPlaying(1, Playing);
        context(15, 2);
        assertPlaying(2, Playing);
        run(2000);
        // Rewind sets the position back to 0 and the time display follows.
        context(18, 2);
        assertEquals(0, svc.getCurrentPosition() / 1000);
        assertEquals("0:00", text(R.id.time_current));
        // Pausing a row other than the playing one leaves play untouched.
        context(16, 0);
        assertEquals(Playing, svc.getState());
        context(16, 2);
        assertEquals(Paused, svc.getState());
        context(17, 2);
        assertEquals(Stopped, svc.getState());
    }

    @Test
    public void reconnectingToPausedServiceShowsPausedState() {
        start();
        tap(1);
        run(2000);
        click(R.id.pause);
        // The service keeps its paused state while the activity is destroyed.
        ctl.pause().stop().destroy();
        start();
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The new activity picks up the paused state, so the time blinks again.
        run(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertPlaying(1, Playing);
        assertEquals(2, svc.getCurrentPosition() / 1000);
    }

    @Test
    public void missingAssetReportsErrorWithoutCrash() throws Exception {
        // The second asset is not in the APK, so playing it must fail.
        Files.writeString(new File(host.app.getFilesDir(), "Audio68335_playlist.json").toPath(), """
            {"folder": "Audio68335/playlist_488220_530269_68335", "activityClass": "com.norvirex.haribon.Audio68335",
             "items": [{"uri": "chime.wav", "type": "ASSET", "title": "Chime"},
                       {"uri": "gone.wav", "type": "ASSET", "title": "Gone"}]}""");
        start();
        // The failure arrives as an ERROR broadcast whose message is also shown as the title.
        tap(1);
        Intent error = shadowOf(host.app).getBroadcastIntents().stream()
            .filter(i -> "com.norvirex.haribon.broadcast.ERROR".equals(i.getAction())).findFirst().get();
        assertEquals("Unable to play gone.wav", error.getStringExtra("com.norvirex.haribon.extra.ERROR_MESSAGE"));
        assertEquals("Unable to play gone.wav", text(R.id.track_title));
        assertEquals(Stopped, svc.getState());
        assertTrue(shown(R.id.play));
        // From here each new data source raises a playback error 1000 ms into the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(D, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        // Preparation still succeeds, so the track is Playing until the scheduled error stops it.
        tap(0);
        assertPlaying(0, Playing);
        run(1000);
        assertPlaying(0, Stopped);
        assertEquals("Unable to play chime.wav", text(R.id.track_title));
    }
}
