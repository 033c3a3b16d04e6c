/*
 * Robolectric tests of how the Audio68335 activity gets its playlist on start. On a first start it
 * expands the bundled items. On a later start it loads a saved JSON file when that file is fresh,
 * and expands again when the file is old or can't be read. The tests also cover the refresh
 * spinner, recreation and restart, a toast, back, and the launcher and ad helpers. Each test
 * starts the activity through AppHost, drives it, and calls host.settle() so background work
 * finishes before asserting. The helpers read adapter titles, the manager's recorded broadcasts
 * and private fields via reflection.
 */
package com.norvirex.haribon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStartTest {
    /**
     * broadcasts() keeps only actions with this prefix and strips the prefix plus "broadcast.".
     * For example, MANAGER + "broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED". An action with
     * the prefix but without "broadcast." keeps its full name.
     */
    private static final String MANAGER = "com.norvirex.haribon.Audio68335.PlaylistManager.";
    private final AppHost host = new AppHost();
    /**
     * Tests write this file before start to act as an earlier save, and read it afterwards to
     * check that a save happened.
     */
    private final File saved = new File(host.app.getFilesDir(), "Audio68335_playlist.json");

    /**
     * Titles come out in adapter order, and each item is cast to AudioItem, so any other item type
     * throws ClassCastException.
     */
    private List<String> titles(Audio68335 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            titles.add(((AudioItem)activity.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Robolectric records every broadcast in the order it was sent, so the assertions on these
        // lists also check ordering.
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().startsWith(MANAGER)) {
                actions.add(i.getAction().replace(MANAGER + "broadcast.", ""));
            }
        }
        return actions;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared exactly there or NoSuchFieldException is thrown.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static boolean spinning(Audio68335 activity) throws Exception {
        com.actionbarsherlock.view.MenuItem refresh = (com.actionbarsherlock.view.MenuItem)field(activity, "refreshMenuItem");
        // A refresh item with an action view counts as the spinner being shown. The field is only
        // set once the options menu exists; before that this dereferences null.
        return refresh.getActionView() != null;
    }

    /**
     * Each of the count items points at the bundled chime.wav and is titled "Saved 0", "Saved 1"
     * and so on; count 2 gives exactly those two. The file's modification time is now, which the
     * tests treat as a fresh save.
     */
    private void writeSaved(int count) throws Exception {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < count; i++) {
            items.append(i > 0 ? "," : "").append("{\"uri\":\"chime.wav\",\"type\":\"ASSET\",\"title\":\"Saved " + i + "\"}");
        }
        Files.writeString(saved.toPath(), "{\"folder\":\"Audio68335/playlist_488220_530269_68335\",\"activityClass\":\""
            + Audio68335.class.getName() + "\",\"items\":[" + items + "]}");
    }

    @Test
    public void firstStartExpandsSavesAndShowsStoredModes() throws Exception {
        // The modes are committed before start so the activity reads them while building. The
        // indicators and the playlist mode must then reflect SHUFFLE and ALL_TRACKS.
        host.app.getSharedPreferences("com.norvirex.haribon.AudioActivity", Context.MODE_PRIVATE).edit()
            .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio68335 activity = host.start().get();

        // With no saved file there are exactly two broadcasts, in this order: not loaded, then
        // expanded.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts());
        assertEquals(List.of("Chime", "Voice", "Tones"), titles(activity));
        // Expansion writes the save file, and the last bundled title must be in it.
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("\"title\":\"Tones\""));
        assertFalse(spinning(activity));
        assertEquals(R.drawable.ic_indicator_shuffle_on,
            shadowOf(((ImageView)activity.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_indicator_repeat_all,
            shadowOf(((ImageView)activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
    }

    @Test
    public void laterStartLoadsAFreshSaveAndExpandsAStaleOrUnreadableOne() throws Exception {
        writeSaved(2);
        ActivityController<Audio68335> controller = host.start();
        // Only the first broadcast is checked, because later ones depend on playback.
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts().subList(0, 1));
        assertEquals(List.of("Saved 0", "Saved 1"), titles(controller.get()));
        // The activity is torn down and settled so the next start begins with no pending work.
        controller.pause().stop().destroy();
        host.settle();

        writeSaved(2);
        // The file time is set back two days (2 × 86400000 ms). The expected bundled titles show
        // that a save this old is treated as stale and expanded again.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        controller = host.start();
        assertEquals(List.of("Chime", "Voice", "Tones"), titles(controller.get()));
        controller.pause().stop().destroy();
        host.settle();

        // Content that isn't a playlist also falls back to expansion rather than failing the
        // start.
        Files.writeString(saved.toPath(), "not a playlist");
        assertEquals(List.of("Chime", "Voice", "Tones"), titles(host.start().get()));
    }

    @Test
    public void refreshSavesThePositionAndShowsTheSpinnerUntilTheRowsComeBack() throws Exception {
        Audio68335 activity = host.start().get();
        // Index 2 is the third row, "Tones".
        activity.playlist.setCurrentIndex(2);
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        assertTrue(spinning(activity));
        // Choosing refresh stores the current index in the activity's private preferences and in
        // the static list position straight away, before the expansion completes. The default of
        // -1 would show that nothing was stored.
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
        assertEquals(2, Audio68335.getListPosition());
        // Settling lets the expansion finish; only then do the spinner go away and the rows
        // return.
        host.settle();
        assertFalse(spinning(activity));
        assertEquals(List.of("Chime", "Voice", "Tones"), titles(activity));
    }

    @Test
    public void recreationKeepsStatusTextAndListPositionAndRestartReloads() throws Exception {
        // 40 rows give the list room to scroll. Selecting 20 and clicking row 21 plays "Saved 21".
        writeSaved(40);
        ActivityController<Audio68335> controller = host.start();
        controller.get().getListView().setSelection(20);
        controller.get().getListView().performItemClick(null, 21, 21);
        host.settle();
        // Pausing through the service keeps that track as the status text across recreation.
        controller.get().startService(new Intent("com.norvirex.haribon.audio.action.PAUSE", null, host.app, AudioService.class));
        host.settle();
        controller.recreate();
        Audio68335 activity = controller.get();
        // The status text is already restored right after recreate. The list position is only
        // checked after settling.
        assertEquals("Saved 21", activity.statusText);
        host.settle();
        assertEquals(20, activity.getListView().getFirstVisiblePosition());

        // Pause and stop save the playlist, so a restart finds a SAVED playlist and loads it
        // instead of expanding.
        controller.pause().stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio68335_PlaylistManager.getStatus(activity));
        // Clearing the recorded broadcasts makes get(0) the first broadcast after the restart.
        shadowOf(host.app).clearBroadcastIntents();
        controller.restart();
        host.settle();
        assertEquals("PLAYLIST_LOADED", broadcasts().get(0));
    }

    @Test
    public void gotoCurrentTrackToastsAndBackFinishes() {
        Audio68335 activity = host.start().get();
        // Nothing has played yet, so going to the current track only shows a toast.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedExpansionHidesTheSpinner() throws Exception {
        Audio68335 activity = host.start().get();
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        // Clearing the manager's playlist while the refresh expansion is pending makes it fail.
        // The result is ERROR_EXPANDING, a final ERROR broadcast, and the spinner hidden.
        Audio68335_PlaylistManager.setPlaylist(null);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio68335_PlaylistManager.getStatus(activity));
        assertEquals("ERROR", broadcasts().get(broadcasts().size() - 1));
        assertFalse(spinning(activity));
    }

    @Test
    public void activityLauncherStartsByNameOrIntentAndIgnoresUnknownNames() throws Exception {
        Audio68335 activity = host.start().get();
        ActivityLauncher.launchActivityByName(activity, "Audio68335", "main");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio68335.class.getName(), started.getComponent().getClassName());
        // Launching by a known name resolves the activity class and sets FLAG_ACTIVITY_CLEAR_TOP,
        // checked here as a bit in the flags.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // An unknown name starts nothing and throws nothing.
        ActivityLauncher.launchActivityByName(activity, "NoSuchActivity", "none");
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW);
        ActivityLauncher.startActivityWithIntent(activity, view);
        // The intent is expected to arrive exactly as it was passed in.
        assertEquals(view, shadowOf(activity).getNextStartedActivity());

        AdFallbackManager ads = new AdFallbackManager();
        // After a reset, one fallback lookup is expected to leave the network field read below as
        // null.
        ads.resetFallbackIndex();
        ads.getNextFallbackNetwork(activity, activity.getListView());
        assertNull(field(ads, "leadBoltNetwork"));
    }
}
