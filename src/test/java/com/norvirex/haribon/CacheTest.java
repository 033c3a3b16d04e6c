/*
 * Tests AudioCacheService end to end through Audio68335 against a local HTTP server. setUp serves
 * three paths, writes a playlist naming them as rows 0 to 2 (a.mp3, page.mp3, slow.mp3), and
 * records every cache broadcast in got. It then starts the activity and waits for the startup
 * cache load. Each test acts through the context menu or explicit cache intents, then waits on
 * service state or broadcast counts, because downloads and saves finish on other threads.
 */
package com.norvirex.haribon;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * X prefixes every action and extra name. CACHE is the file the service has loaded once
     * startup finishes, and DEF is the file that SAVE_CACHE and LOAD_CACHE use when FILENAME is
     * empty.
     */
    static final String X = "com.norvirex.haribon.", CACHE = "Audio68335_cache.dat", DEF = "com.example.milfat1_cache.dat";
    static final byte[] BODY = "ID3 audio bytes".getBytes();
    /**
     * Holds the slow.mp3 response after its first chunk until counted down.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every matching broadcast in arrival order; the receiver runs only when the host idles the
     * main looper.
     */
    final List<Intent> got = new ArrayList<>();
    HttpServer server;
    String base;
    AppHost host;
    Audio68335 a;
    AudioCacheService s;

    @Before
    public void setUp() throws Exception {
        // Port 0 has the system pick a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a slow.mp3 handler blocked on release leave other requests
        // unhindered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            // page.mp3 is served as text/html, and its download is expected to end in ERROR with
            // no file kept.
            ex.getResponseHeaders().set("Content-Type", p.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
            // A length of 0 means chunked transfer, so the client never learns the body size in
            // advance.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(BODY);
            out.flush();
            // The first BODY is already flushed, so a download of slow.mp3 can be seen in
            // DOWNLOADING before the second chunk arrives.
            if (p.endsWith("slow.mp3")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
                out.write(BODY);
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JSONArray items = new JSONArray();
        for (String n : new String[] {"a.mp3", "page.mp3", "slow.mp3"}) {
            items.put(new JSONObject().put("uri", base + n).put("type", "REMOTE").put("title", n));
        }
        // Created before the playlist is written because it provides the application and its files
        // dir.
        AppHost first = new AppHost();
        Files.write(new File(first.app.getFilesDir(), "Audio68335_playlist.json").toPath(),
            new JSONObject().put("folder", "f").put("items", items).toString().getBytes());
        IntentFilter filter = new IntentFilter();
        // An intent matches only when each of its categories is in the filter, so adding DEFAULT
        // lets broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String n : "SAVED LOADED ERROR STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + n);
        }
        // The save made when the service is destroyed is announced under this separate prefix.
        filter.addAction(X + "AudioCacheSaver.broadcast.SAVED");
        first.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        start(first);
    }

    @After
    public void tearDown() {
        // Released first so any handler still blocked on slow.mp3 can finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private void start(AppHost h) {
        host = h;
        a = h.start().get();
        s = h.service(AudioCacheService.class);
        // Waits out the startup load, so later status changes cannot be overwritten by it.
        h.waitUntil(() -> CACHE.equals(s.loadedFile));
    }

    private List<Intent> got(String action) {
        return got.stream().filter(i -> (X + action).equals(i.getAction())).collect(toList());
    }

    /**
     * The group picks the action and RoboMenuItem's id is the playlist row: 11 and 12 download, 13
     * cancels and 19 deletes.
     */
    private void menu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        a.onContextItemSelected(item);
    }

    /**
     * Queued like an app start intent and delivered on the next settle or waitUntil.
     */
    private void cacheAction(String action, String extra, String value) {
        host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
            .putExtra(X + "extra." + extra, value));
    }

    @Test
    public void startBindsCacheAndDestroyKeepsItForNextStart() {
        assertTrue(a.cacheServiceBound);
        assertSame(s, a.audioCacheService);
        assertFalse(s.contains(base + "a.mp3"));
        // Set on the service directly, so only a save and reload can bring it back.
        s.setStatus(base + "a.mp3", CacheStatus.CANCELLED);
        // Destroying the cache service triggers the save that the next start reads back.
        host.services.get(AudioCacheService.class).destroy();
        host.waitUntil(() -> got("AudioCacheSaver.broadcast.SAVED").size() == 1);
        // A fresh host builds new service instances, so CANCELLED can only come from the saved
        // file.
        start(new AppHost());
        assertEquals(CacheStatus.CANCELLED, s.getStatus(base + "a.mp3"));
    }

    @Test
    public void downloadWritesCacheFileThenAnswersAlreadyInCache() throws Exception {
        String u = base + "a.mp3", html = base + "page.mp3";
        // Group 11 downloads row 0 with AUTOPLAY set on the DOWNLOADED broadcast.
        menu(11, 0);
        host.waitUntil(() -> s.getStatus(u) == CacheStatus.DOWNLOADED);
        // The cached file takes the last path segment of the URI as its name inside the cache
        // directory.
        File file = new File(s.getCacheDirectory(), "a.mp3");
        assertEquals(file.getPath(), s.getFilePath(u));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The status broadcasts arrive in QUEUED, DOWNLOADING, DOWNLOADED order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), got("AudioCache.broadcast.STATUS_CHANGE").stream()
            .map(i -> i.getStringExtra(X + "extra.STATUS")).collect(toList()));
        assertTrue(got("AudioCache.broadcast.DOWNLOADED").get(0).getBooleanExtra(X + "extra.AUTOPLAY", false));
        assertTrue(a.isCached(u));

        // A second download of a cached URI answers ALREADY_IN_CACHE instead of fetching again.
        menu(12, 0);
        host.settle();
        assertEquals(u, got("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(X + "extra.FROM_URI"));

        // The text/html response ends in ERROR; getFilePath still names a path, but no file is
        // there.
        cacheAction("DOWNLOAD", "FROM_URI", html);
        host.waitUntil(() -> s.getStatus(html) == CacheStatus.ERROR);
        assertFalse(new File(s.getFilePath(html)).exists());
        assertFalse(s.isCached(html));
    }

    @Test
    public void cancelStopsDownloadInProgress() {
        String u = base + "slow.mp3";
        // Group 12 on row 2 downloads slow.mp3, which stalls after its first chunk.
        menu(12, 2);
        host.waitUntil(() -> s.getStatus(u) == CacheStatus.DOWNLOADING);
        // Cancels while the server is still held, so the status must come from the cancel, not
        // from completion.
        menu(13, 2);
        host.settle();
        // Lets the connection end so the downloader can observe the cancel and clean up.
        release.countDown();
        host.waitUntil(() -> s.getStatus(u) == CacheStatus.CANCELLED);
        assertFalse(new File(s.getFilePath(u)).exists());
        assertTrue(got("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesFileAndMakesEntryUnavailable() {
        String u = base + "a.mp3", v = base + "slow.mp3";
        // Released up front, so slow.mp3 downloads in full here.
        release.countDown();
        menu(12, 0);
        menu(12, 2);
        host.waitUntil(() -> got("AudioCache.broadcast.DOWNLOADED").size() == 2);
        File f = new File(s.getFilePath(u)), g = new File(s.getFilePath(v));
        // Deletes row 0 through the activity menu, while slow.mp3 goes through a DELETE intent;
        // both routes must send DELETED.
        menu(19, 0);
        cacheAction("DELETE", "FROM_URI", v);
        host.waitUntil(() -> got("AudioCache.broadcast.DELETED").size() == 2);
        assertFalse(f.exists() || g.exists());
        assertFalse(s.isCached(u) || s.isCached(v) || a.isCached(u));
        assertEquals(g.getPath(), got("AudioCache.broadcast.DELETED").stream()
            .filter(i -> v.equals(i.getStringExtra(X + "extra.FROM_URI"))).findFirst().get().getStringExtra(X + "extra.TO_PATH"));
    }

    @Test
    public void offlineDownloadsNothing() {
        // With no active network the download request is dropped before any cache entry is made.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(12, 0);
        host.settle();
        assertFalse(s.contains(base + "a.mp3"));
    }

    @Test
    public void saveLoadAndSwitchCache() throws Exception {
        String u = base + "a.mp3";
        s.setStatus(u, CacheStatus.ERROR);
        // An empty FILENAME saves to DEF.
        cacheAction("SAVE_CACHE", "FILENAME", "");
        host.waitUntil(() -> got("AudioCache.broadcast.SAVED").size() == 1);
        s.setStatus(u, CacheStatus.CANCELLED);
        // Loading DEF must restore ERROR over the CANCELLED set just before.
        cacheAction("LOAD_CACHE", "FILENAME", "");
        host.waitUntil(() -> DEF.equals(s.loadedFile));
        assertEquals(CacheStatus.ERROR, s.getStatus(u));

        s.setStatus(u, CacheStatus.QUEUED);
        // switchCache first saves the current cache under its own name, then loads the new one.
        s.switchCache("b.dat");
        // The switch finishes on the worker thread, so right after the call the old file is still
        // loaded.
        assertEquals(DEF, s.loadedFile);
        host.waitUntil(() -> "b.dat".equals(s.loadedFile));
        // The second SAVED carries DEF, the file left behind, not b.dat.
        assertEquals(DEF, got("AudioCache.broadcast.SAVED").get(1).getStringExtra(X + "extra.FILENAME"));
        assertFalse(s.contains(u));
        assertTrue(new String(Files.readAllBytes(new File(host.app.getFilesDir(), DEF).toPath())).contains("QUEUED"));

        // A directory at b.dat makes saving it fail, so leaving b.dat sends one ERROR yet still
        // loads c.dat.
        new File(host.app.getFilesDir(), "b.dat").mkdir();
        s.switchCache("c.dat");
        host.waitUntil(() -> "c.dat".equals(s.loadedFile));
        assertEquals(1, got("AudioCache.broadcast.ERROR").size());

        // Unparseable JSON makes the load fail with ERROR while the loaded file stays c.dat.
        Files.write(new File(host.app.getFilesDir(), "bad.dat").toPath(), "{".getBytes());
        cacheAction("LOAD_CACHE", "FILENAME", "bad.dat");
        host.waitUntil(() -> got("AudioCache.broadcast.ERROR").size() == 2);
        assertEquals("c.dat", s.loadedFile);
    }

    @Test
    public void cacheMapSurvivesParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("u", CacheStatus.DOWNLOADED);
        map.setPath("u", "/p");
        map.setAvailable("u", true);
        map.setProgress("u", 7);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the first byte written.
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("u");
        assertEquals(List.of(CacheStatus.DOWNLOADED, "/p", true, 7), List.of(item.status, item.path, item.available, item.progress));
    }
}
