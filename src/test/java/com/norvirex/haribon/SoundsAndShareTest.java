/*
 * Robolectric tests of the row long-press menu and of sharing. Copying a bundled sound into public
 * storage through SetRingtoneService must make it the default ringtone, notification or alarm and
 * broadcast success. Each way of refusing must show a long toast and start no service. Share
 * intents are built from a row, from the current item, from the playing track and from the app
 * name. External storage is mounted before every test, and refuse() mounts it again after it
 * unmounts it.
 */
package com.norvirex.haribon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Toast;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundsAndShareTest {
    /**
     * DIR is the asset folder named in the saved file, also used to find each asset's source size.
     * SET is the success action the service broadcasts.
     */
    static final String DIR = "Audio68335/playlist_488220_530269_68335", SET = SetRingtoneService.PREFIX + "RINGTONE_SET";
    final AppHost host = new AppHost();
    Audio68335 a;

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The saved JSON here uses unquoted keys and single quotes, so the test relies on the
     * activity's parser accepting that form. currentIndex 1 makes the live stream current. Item
     * 0's album, artist and year feed the share text.
     */
    void start(boolean saved) throws Exception {
        if (saved) {
            Files.writeString(new File(host.app.getFilesDir(), "Audio68335_playlist.json").toPath(), "{folder:'" + DIR
                + "',currentIndex:1,items:[{uri:'chime.wav',type:ASSET,title:Chime,album:A,artist:B,year:1999},"
                + "{uri:'http://localhost/live',type:LIVE_STREAM,title:Live}]}");
        }
        a = host.start().get();
    }

    /**
     * A long press on a visible row opens its context menu. The entries are 0 Track info, 1
     * ringtone, 2 notification, 3 alarm and 4 share.
     */
    AlertDialog menu(int row) {
        a.getListView().getChildAt(row).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void assertShare(Intent i, String text) {
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("text/plain", i.getType());
        assertEquals("Listening to " + text, i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() throws Exception {
        start(false);
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(SetRingtoneService.PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver listens for success and error alike, so a failure shows up as the wrong
        // action in the assertion rather than a timeout.
        host.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction());
            }
        }, filter);
        String[] files = {"chime.wav", "voice.wav", "tones.wav"};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Row g is used for menu group g + 1: chime as ringtone, voice as notification, tones as
        // alarm.
        for (int g = 0; g < 3; g++) {
            shadowOf(menu(g)).clickOnItem(g + 1);
            // n is an effectively final copy of g + 1 for the lambda, so each pass waits for one
            // more broadcast.
            int n = g + 1;
            host.waitUntil(() -> got.size() == n);
            assertEquals(SET, got.get(g));
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[g]), files[g]);
            // The copy in the public directory must have the same size as the asset's source file.
            assertEquals(new File("src/main/assets/" + DIR, files[g]).length(), copy.length());
            assertEquals(android.net.Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(host.app, types[g]));
        }
    }

    /**
     * The menu is opened before change runs, so the menu is built under normal conditions and the
     * refusal must come from checks made at click time.
     */
    void refuse(int row, int group, Runnable change, String toast) {
        AlertDialog d = menu(row);
        change.run();
        shadowOf(d).clickOnItem(group);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertNull(shadowOf(host.app).peekNextStartedService());
        mount();
    }

    @Test
    public void refusesWithLongToasts() throws Exception {
        start(true);
        // Row 1 is the live stream, and group 2 asks for it as the notification sound.
        refuse(1, 2, () -> {}, "A live stream can't be set as the notification sound");
        refuse(0, 3, () -> ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED),
            "No external storage to set the alarm sound");
        refuse(0, 1, () -> shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE),
            "The ringtone can't be set on this device");
        Playlist p = a.playlist;
        // The playlist is put back afterwards because the next refusal needs a real playlist.
        refuse(0, 1, () -> a.playlist = null, "No playlist");
        a.playlist = p;
        // Here the playlist is swapped for one from which the row's item can't be got.
        refuse(0, 1, () -> a.playlist = new Playlist(DIR, null), "Could not get the selected item");
    }

    @Test
    public void sharesRowThenCurrentItemThenNowPlaying() throws Exception {
        start(true);
        // Sharing row 0 from its menu appends album, artist and year in parentheses.
        shadowOf(menu(0)).clickOnItem(4);
        assertShare(shadowOf(a).getNextStartedActivity(), "Chime (A, B, 1999)");
        // Before anything plays, the options share uses the current item from the saved index.
        // That is the live stream, shared as its title followed by its uri.
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.share, 0);
        assertShare(shadowOf(a).getNextStartedActivity(), "Live http://localhost/live");
        // Once row 0 plays, the share text is the playing title alone, without tags.
        a.getListView().performItemClick(null, 0, 0);
        host.settle();
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.share, 0);
        assertShare(shadowOf(a).getNextStartedActivity(), "Chime");
    }

    @Test
    public void sharesAppNameFromOptionsMenu() throws Exception {
        Class<?> c = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        // getMethod finds only public methods, and setAccessible lets the calls go through even if
        // the class itself isn't public.
        Method get = c.getMethod("get", Context.class, String.class), set = c.getMethod("setIntent", Intent.class),
            intent = c.getMethod("getIntent");
        for (Method m : new Method[] {get, set, intent}) {
            m.setAccessible(true);
        }
        Object model = get.invoke(null, host.app, "share_history.xml");
        // The model's intent is blanked before start, so the assertion proves that start gave it
        // the app-name share intent.
        set.invoke(model, new Intent());
        start(false);
        assertShare((Intent)intent.invoke(model), "Audio68335");
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.share, 0);
        assertShare(shadowOf(a).getNextStartedActivity(), "Audio68335");
    }
}
