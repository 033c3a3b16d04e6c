/*
 * Robolectric tests of the context menu and the Track info dialog. A progress dialog shows while a
 * background task reads tags from the metadata retriever shadow, or fetches a live stream's status
 * page from a local HttpServer. The tests check which fields and headings show or hide, that OK
 * and cancel close the dialog, that cancelling mid-lookup drops the task, and that recreation
 * keeps or restarts the dialog. The release latch lets a test hold server responses, and info()
 * waits for the real dialog rather than the progress one.
 */
package com.norvirex.haribon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    final AppHost host = new AppHost();
    ActivityController<Audio68335> c;
    /**
     * A count of 0 lets handlers answer at once. cancelOnProgressStopsTaskAndDropsItem swaps in a
     * count of 1 to hold the response until after the cancel.
     */
    CountDownLatch release = new CountDownLatch(0);

    /**
     * With null, no save is written and the bundled rows Chime, Voice and Tones are used.
     * Otherwise a fresh save with folder "f" holds the given items.
     */
    Audio68335 start(String items) throws Exception {
        if (items != null) {
            Files.writeString(new File(host.app.getFilesDir(), "Audio68335_playlist.json").toPath(),
                "{\"folder\":\"f\",\"activityClass\":\"com.norvirex.haribon.Audio68335\",\"items\":[" + items + "]}");
        }
        c = host.start();
        return c.get();
    }

    /**
     * Values go in without escaping, so a Java "line\\n" becomes a JSON \n escape that the parser
     * turns into a newline.
     */
    static String item(String uri, String type, String title, String desc) {
        return "{\"uri\":\"" + uri + "\",\"type\":\"" + type + "\",\"title\":\"" + title + "\",\"description\":\"" + desc + "\"}";
    }

    AlertDialog menu(int row) {
        ListView list = c.get().getListView();
        list.getChildAt(row).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void trackInfo(int row) {
        shadowOf(menu(row)).clickOnItem(0);
    }

    /**
     * Requiring title_text means a progress dialog that is still showing doesn't satisfy the wait.
     */
    Dialog info() {
        host.waitUntil(() -> c.get().showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    static void assetTag(int key, String value) {
        // Every asset descriptor maps to the one data source "asset", so all bundled tracks share
        // these tags. The keys are MediaMetadataRetriever constants: 1 album, 2 artist, 7 title, 8
        // year.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), key, value);
    }

    static String text(Dialog d, int id) {
        TextView t = d.findViewById(id);
        // A hidden view gives null, so the asserts can check that a field was left out.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    @Test
    public void contextMenuShowsTitleAndEntries() throws Exception {
        start(null);
        AlertDialog d = menu(1);
        assertEquals("Voice", shadowOf(d).getTitle().toString());
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
            entries(d));
        d.dismiss();
        // The menu is rebuilt on each long press, so with no phone type the ringtone entry
        // disappears.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(menu(1)).contains("Set as ringtone"));
    }

    static List<String> entries(AlertDialog d) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
            out.add(d.getListView().getAdapter().getItem(i).toString());
        }
        return out;
    }

    @Test
    public void bundledTrackShowsProgressThenTagsAndOkCloses() throws Exception {
        assetTag(2, "Ann");
        assetTag(8, "2001");
        Audio68335 a = start(null);
        trackInfo(0);
        // Right after the click, the latest dialog is the progress dialog, shown while tags load.
        Dialog p = ShadowDialog.getLatestDialog();
        assertTrue(p instanceof ProgressDialog && p.isShowing());
        Dialog d = info();
        assertFalse(p.isShowing());
        assertEquals("Chime", text(d, R.id.title_text));
        assertEquals("Ann", text(d, R.id.artist_text));
        assertEquals("2001", text(d, R.id.year_text));
        // The description comes from the bundled playlist, not from the tags.
        assertEquals("A bell-like tone that fades out", text(d, R.id.description_text));
        // With no album tag, both the text and its heading are hidden.
        assertNull(text(d, R.id.album_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals(View.GONE, d.findViewById(R.id.album_heading).getVisibility());
        ((AlertDialog)d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(d.isShowing() || a.showingTrackInfo);
    }

    @Test
    public void fileItemReadsTagsAndCancelCloses() throws Exception {
        // File items are keyed by path. The title tag "Tagged" replaces the playlist title "Memo",
        // and the empty description hides that section.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/memo.wav", 7, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/memo.wav", 1, "Alb");
        Audio68335 a = start(item("/sdcard/memo.wav", "FILE", "Memo", ""));
        trackInfo(0);
        Dialog d = info();
        assertEquals("Tagged", text(d, R.id.title_text));
        assertEquals("Alb", text(d, R.id.album_text));
        assertNull(text(d, R.id.artist_text));
        assertNull(text(d, R.id.description_text));
        assertEquals(View.GONE, d.findViewById(R.id.description_heading).getVisibility());
        d.cancel();
        host.settle();
        assertFalse(d.isShowing() || a.showingTrackInfo);
    }

    @Test
    public void liveStreamShowsStatusPageAndBadPageIsSkippedNextTime() throws Exception {
        // Fields map by position: 12 listeners, 40 peak, 100 max, 9 unique, 128 kbps. A second
        // field of 1 gives "Stream is online". Everything after the sixth comma, "Song, Part 2",
        // stays whole.
        HttpServer good = server(200, "<html><body>12,1,40,100,9,128,Song, Part 2</body></html>", null);
        AtomicInteger badHits = new AtomicInteger();
        HttpServer bad = server(404, "", badHits);
        String badUri = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
        // The ";" on the uri doesn't matter, because the status page is requested at /7.html on
        // the stream's host.
        Audio68335 a = start(item("http://127.0.0.1:" + good.getAddress().getPort() + "/;", "LIVE_STREAM", "Radio", "")
            + "," + item(badUri, "LIVE_STREAM", "Dead", "Gone"));
        trackInfo(0);
        Dialog d = info();
        String nl = System.lineSeparator();
        // The title shows the item title, a blank line, then the song from the page.
        assertEquals("Radio" + nl + nl + "Song, Part 2", text(d, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
            "Max listeners: 100", "Bitrate: 128 kbps"), text(d, R.id.shoutcast_text));
        d.cancel();
        // The bad page is fetched once (badHits stays 1) and its uri kept in lastBadHtml. The
        // second lookup skips the fetch and shows only the description.
        for (int i = 1; i <= 2; i++) {
            trackInfo(1);
            d = info();
            assertEquals("Dead", text(d, R.id.title_text));
            assertNull(text(d, R.id.shoutcast_text));
            assertEquals("Gone", text(d, R.id.description_text));
            assertEquals(badUri, a.lastBadHtml);
            assertEquals(1, badHits.get());
            d.cancel();
        }
    }

    HttpServer server(int code, String body, AtomicInteger hits) throws Exception {
        // Port 0 binds any free loopback port, and only /7.html is served.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/7.html", x -> {
            if (hits != null) hits.incrementAndGet();
            try {
                // The latch is read when each request arrives, so a latch swapped in before start
                // applies.
                release.await();
            } catch (InterruptedException e) {
            }
            // A length of -1 sends no body, for the 404 case. Otherwise the declared length
            // matches the bytes only for ASCII bodies.
            x.sendResponseHeaders(code, body.isEmpty() ? -1 : body.length());
            x.getResponseBody().write(body.getBytes());
            x.close();
        });
        s.start();
        return s;
    }

    @Test
    public void cancelOnProgressStopsTaskAndDropsItem() throws Exception {
        release = new CountDownLatch(1);
        HttpServer s = server(200, "1,1,1,1,1,1,x", null);
        Audio68335 a = start(item("http://127.0.0.1:" + s.getAddress().getPort() + "/", "LIVE_STREAM", "Radio", ""));
        trackInfo(0);
        AsyncTask<?, ?, ?> t = (AsyncTask<?, ?, ?>)a.trackInfoTask;
        Dialog p = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog while the response is held must cancel the task. After
        // release the task finishes cancelled, the pending item and task are cleared, and no info
        // dialog replaces p.
        p.cancel();
        release.countDown();
        host.waitUntil(() -> t.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(t.isCancelled());
        assertNull(a.pendingTrackItem);
        assertNull(a.trackInfoTask);
        assertSame(p, ShadowDialog.getLatestDialog());
        assertFalse(p.isShowing() || a.showingTrackInfo);
    }

    @Test
    public void recreationKeepsDialogFieldsAndScroll() throws Exception {
        // "/nope" yields no tags, so the playlist fields show. The 80 lines make the description
        // long enough to scroll.
        start(item("/nope", "FILE", "Memo", "line\\n".repeat(80)));
        trackInfo(0);
        ((ScrollView)info().findViewById(R.id.scrollview)).scrollTo(0, 30);
        // After recreation the dialog is rebuilt for the new activity with the same text and a
        // scroll of 30.
        c.recreate();
        Dialog d = info();
        assertSame(c.get(), d.getOwnerActivity());
        assertEquals("Memo", text(d, R.id.title_text));
        assertEquals("line\n".repeat(80), text(d, R.id.description_text));
        assertEquals(30, ((ScrollView)d.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void recreationWhileLookupPendingRestartsIt() throws Exception {
        assetTag(1, "Alb");
        Audio68335 a = start(null);
        trackInfo(2);
        AsyncTask<?, ?, ?> t = (AsyncTask<?, ?, ?>)a.trackInfoTask;
        // Recreating with the lookup pending cancels the old task. The new activity runs the
        // lookup again and owns the resulting dialog.
        c.recreate();
        assertTrue(t.isCancelled());
        Dialog d = info();
        assertSame(c.get(), d.getOwnerActivity());
        assertEquals("Tones", text(d, R.id.title_text));
        assertEquals("Alb", text(d, R.id.album_text));
    }
}
