/*
 * Exercises AudioCacheService end to end under Robolectric against a local HttpServer. Each test
 * starts the service with START and binds it to get an AudioCacheControl. It then drives the
 * service through that control and through action intents. Checks cover the broadcasts recorded by
 * host, the cache state seen through control, and the files on disk. The server counts requests,
 * and worker services are also started directly to check how their answers come back as the
 * service's own broadcasts.
 */
package com.mivorio.dev622020.app1028221;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs, through AudioCacheService as Android starts it and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These action and extra strings must match the ones the main code uses. A mistyped one makes
     * a test hear nothing rather than fail to compile.
     */
    static final String START = "com.mivorio.dev622020.app1028221.AudioCache.action.START";
    static final String SAVE_CACHE = "com.mivorio.dev622020.app1028221.AudioCache.action.SAVE_CACHE";
    static final String LOAD_CACHE = "com.mivorio.dev622020.app1028221.AudioCache.action.LOAD_CACHE";
    static final String DOWNLOAD = "com.mivorio.dev622020.app1028221.AudioCache.action.DOWNLOAD";
    static final String DELETE = "com.mivorio.dev622020.app1028221.AudioCache.action.DELETE";
    static final String FILENAME = "com.mivorio.dev622020.app1028221.extra.FILENAME";
    static final String FROM_URI = "com.mivorio.dev622020.app1028221.extra.FROM_URI";
    static final String TO_PATH = "com.mivorio.dev622020.app1028221.extra.TO_PATH";
    static final String OVERWRITE = "com.mivorio.dev622020.app1028221.extra.OVERWRITE";
    static final String AUTOPLAY = "com.mivorio.dev622020.app1028221.extra.AUTOPLAY";
    static final String AUTOPLAY_INTENT = "com.mivorio.dev622020.app1028221.extra.AUTOPLAY_INTENT";
    static final String ONLY_IF_CHANGED = "com.mivorio.dev622020.app1028221.extra.ONLY_IF_CHANGED";
    static final String MERGE_AND_DELETE = "com.mivorio.dev622020.app1028221.extra.MERGE_AND_DELETE";
    static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev622020.app1028221.extra.AUDIO_CACHE_FILENAME";
    static final String STATUS_CHANGE = "com.mivorio.dev622020.app1028221.AudioCache.broadcast.STATUS_CHANGE";
    static final String DOWNLOADING = "com.mivorio.dev622020.app1028221.AudioCache.broadcast.DOWNLOADING";
    static final String DOWNLOADED = "com.mivorio.dev622020.app1028221.AudioCache.broadcast.DOWNLOADED";
    static final String ALREADY_IN_CACHE = "com.mivorio.dev622020.app1028221.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String DELETED = "com.mivorio.dev622020.app1028221.AudioCache.broadcast.DELETED";
    static final String LOADED = "com.mivorio.dev622020.app1028221.AudioCache.broadcast.LOADED";
    static final String SAVED = "com.mivorio.dev622020.app1028221.AudioCache.broadcast.SAVED";
    static final String CANCELLED = "com.mivorio.dev622020.app1028221.AudioCache.broadcast.CANCELLED";
    static final String ERROR = "com.mivorio.dev622020.app1028221.AudioCache.broadcast.ERROR";

    /**
     * The test body: its bytes are compared with the downloaded file, and its length sets
     * Content-Length.
     */
    private static final byte[] AUDIO = "ID3 not much of a song".getBytes(StandardCharsets.UTF_8);

    /**
     * Counts every HTTP request the server handles, so a test can tell a skipped download from a
     * repeated one.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;
    private AudioCacheControl control;

    @Before
    public void setUp() throws Exception {
        // .mp3 is audio, .html a page, cut.mp3 breaks off, anything else is not found.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            boolean cut = path.endsWith("cut.mp3");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is the body's length, or twice that for cut.mp3, so the client
            // expects more bytes than it gets. A 404 still sends the body.
            exchange.sendResponseHeaders(page || path.endsWith(".mp3") ? 200 : 404, AUDIO.length * (cut ? 2 : 1));
            exchange.getResponseBody().write(AUDIO);
            exchange.getResponseBody().flush();
            // Throwing here ends the connection before the promised length is sent, so the
            // download either fails on read or comes up short.
            if (cut) throw new IOException("the server drops the connection half way");
            exchange.close();
        });
        server.start();
        host = new ServiceHost();
        service = host.send(host.action(START));
        // onBind's result is cast to ServiceBinder, and its getService gives the control the tests
        // call.
        control = ((ServiceBinder<AudioCacheControl>) service.onBind(host.action(START))).getService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Turns each recorded STATUS_CHANGE into "FILE STATUS", in the order heard, for comparison
     * with expected lists.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.heard(STATUS_CHANGE)) {
            statuses.add(intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FILE") + " "
                + intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.STATUS"));
        }
        return statuses;
    }

    // A cache file as an earlier run of the app left it.
    private void writeCacheFile(String name, String key) throws Exception {
        // Size 7 marks the item, so a test can prove after loading that it came from this file.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setSize(key, 7);
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String name) throws Exception {
        // Reads a private cache file directly, to check what the service or its workers wrote,
        // separately from the in-memory cache.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        try (InputStream in = host.app.openFileInput(name)) {
            cache.read(in);
        }
        return cache;
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() {
        // The audio_cache channel is the one AudioCacheSaver.foregroundNotification posts to, so
        // it has to exist once START is handled.
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // Each worker's receiver turns one of its broadcasts into the service's own.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(host.app);
        manager.sendBroadcast(new Intent("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.DOWNLOADING")
            .putExtra(FROM_URI, "k").putExtra(AUDIO_CACHE_FILENAME, ""));
        manager.sendBroadcast(new Intent("com.mivorio.dev622020.app1028221.AudioCacheSaver.broadcast.SAVED").putExtra(FILENAME, ""));
        // AudioCacheLoader itself never sends CANCELLED, so this broadcast is sent by hand to
        // check only the mapping.
        manager.sendBroadcast(new Intent("com.mivorio.dev622020.app1028221.AudioCacheLoader.broadcast.CANCELLED").putExtra(FILENAME, ""));
        // An updater SAVED is expected to come out as the service's DOWNLOADED, the last entry in
        // the loop below.
        manager.sendBroadcast(new Intent("com.mivorio.dev622020.app1028221.AudioCacheUpdater.broadcast.SAVED")
            .putExtra("com.mivorio.dev622020.app1028221.extra.KEY", "k"));
        host.run();
        // Exactly one of each: the four worker broadcasts map to four service broadcasts, and none
        // is heard twice.
        for (String action : new String[] {DOWNLOADING, SAVED, CANCELLED, DOWNLOADED}) {
            assertEquals(action, 1, host.heard(action).size());
        }
    }

    @Test
    public void boundControlChangesItemsAndTellsEveryStatusChange() {
        List<String> heard = new ArrayList<>();
        // The listener is called directly, and the same changes are also expected as STATUS_CHANGE
        // broadcasts, which are checked at the end.
        control.setStatusListener((key, status) -> heard.add(key + " " + status));
        control.setStatus("k", CacheItem.Status.QUEUED);
        // Pinning is expected to show up as isCached true.
        control.setPinned("k", true);
        control.setItemSize("k", 42);
        control.setItemStatusAt("k", 2, CacheItem.Status.ERROR);
        control.setStatus("k", CacheItem.Status.QUEUED);
        control.setStatus("k", CacheItem.Status.READY);
        host.run();
        assertTrue(control.hasItem("k"));
        assertTrue(control.isCached("k"));
        CacheItem item = control.getItem("k");
        assertEquals(CacheItem.Status.READY, item.status);
        assertEquals(42, item.size);
        assertEquals(CacheItem.Status.ERROR, item.statuses.get(2));
        // An unknown key reads as the empty item: not present, not cached, and path "".
        assertFalse(control.hasItem("other"));
        assertFalse(control.isCached("other"));
        assertEquals("", control.getCachePath("other"));
        // An unchanged status is not a change.
        assertEquals(Arrays.asList("k QUEUED", "k READY"), heard);
        // The broadcasts must match the listener's calls exactly and in the same order.
        assertEquals(heard, statuses());
    }

    @Test
    public void downloadFetchesIntoTheCacheOnce() throws Exception {
        String uri = uri("a.mp3");
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android. The test only checks
        // the action of what gets sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.send(host.action(DOWNLOAD).putExtra(FROM_URI, uri).putExtra(AUTOPLAY, true).putExtra(AUTOPLAY_INTENT, autoplay));
        // For a fresh download the expected order is QUEUED when accepted, DOWNLOADING when the
        // worker starts, and DOWNLOADED once the file is in place.
        assertEquals(Arrays.asList(uri + " QUEUED", uri + " DOWNLOADING", uri + " DOWNLOADED"), statuses());
        assertEquals(uri, host.heard(DOWNLOADING).get(0).getStringExtra(FROM_URI));
        Intent downloaded = host.heard(DOWNLOADED).get(0);
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        String path = downloaded.getStringExtra(TO_PATH);
        // The file name comes from getFileName of the URI, so the same URI always lands in the
        // same file under getCacheDirectory.
        assertEquals(new File(control.getCacheDirectory(), control.getFileName(uri)).getPath(), path);
        assertEquals(path, control.getCachePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(control.isCached(uri));
        // The autoplay PendingIntent is expected to be the first intent broadcast through the app
        // context once the download is done.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // With no job left, the service is expected to have dropped the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // In the cache: nothing is fetched.
        assertTrue(control.downloadDefault(uri));
        host.run();
        assertEquals(1, host.heard(ALREADY_IN_CACHE).size());
        // Still one request, so the call above must not have reached the server.
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
        // OVERWRITE fetches anew.
        host.send(host.action(DOWNLOAD).putExtra(FROM_URI, uri).putExtra(OVERWRITE, true));
        // The second request shows that OVERWRITE got past both the cache check and the
        // downloader's existing-file check.
        assertEquals(2, requests.get());
        // Not cached, but its file is there: the downloader keeps that file.
        control.setPinned(uri, false);
        // True means the download was started. The request count below staying at 2 shows that
        // FileDownloader answered from the file already at TO_PATH.
        assertTrue(control.download(uri, false, false, null));
        host.run();
        assertEquals(2, requests.get());
        // Three DOWNLOADED broadcasts: the first fetch, the overwrite and the existing-file
        // answer. The ALREADY_IN_CACHE case sent none.
        assertEquals(3, host.heard(DOWNLOADED).size());
        assertTrue(control.isCached(uri));
    }

    @Test
    public void failedDownloadsAreErrorsAndLeaveNoFile() {
        // An empty URI starts nothing, not even the foreground.
        host.send(host.action(DOWNLOAD).putExtra(FROM_URI, ""));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Three failure paths: a text/html page the test expects to be refused by type, an HTTP
        // 404, and a body shorter than its Content-Length.
        for (String name : new String[] {"page.html", "missing.ogg", "cut.mp3"}) {
            String uri = uri(name);
            assertTrue(control.downloadDefault(uri));
            host.run();
            assertEquals(name, CacheItem.Status.ERROR, control.getItem(uri).status);
            // Neither the target nor the .part file may remain, since FileDownloader deletes the
            // part on any IOException.
            assertFalse(name, new File(control.getCachePath(uri)).exists());
            assertFalse(name, new File(control.getCachePath(uri) + ".part").exists());
            assertFalse(control.isCached(uri));
        }
        // One ERROR for each failed URI, and the empty URI above adds none.
        assertEquals(3, host.heard(ERROR).size());
        assertEquals(0, host.heard(DOWNLOADED).size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutNetworkNothingIsDownloadedButFilesAreDeleted() {
        String uri = uri("a.mp3");
        control.downloadDefault(uri);
        host.run();
        String path = control.getCachePath(uri);
        // A null active network makes ConnectivityUtil.isAvailable false for the rest of the test.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // false means no job was started, which is why requests stays at 1 below.
        assertFalse(control.download(uri("b.mp3"), false, false, null));
        assertTrue(control.delete(uri));
        host.run();
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(new File(path).exists());
        assertEquals(1, host.heard(DELETED).size());
    }

    @Test
    public void deleteRemovesACachedFile() {
        String uri = uri("a.mp3");
        control.downloadDefault(uri);
        host.run();
        String path = control.getCachePath(uri);
        // A URI the cache has never seen gives false and sends no DELETED, as the count at the end
        // confirms.
        assertFalse(control.delete(uri("other.mp3")));
        host.send(host.action(DELETE).putExtra(FROM_URI, uri));
        assertFalse(new File(path).exists());
        assertFalse(control.isCached(uri));
        // After a delete the item is expected back at READY and no longer cached.
        assertEquals(CacheItem.Status.READY, control.getItem(uri).status);
        Intent deleted = host.heard(DELETED).get(0);
        assertEquals(uri, deleted.getStringExtra(FROM_URI));
        // DELETED names both the URI and the path of the removed file.
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertEquals(1, host.heard(DELETED).size());
    }

    @Test
    public void theLeastRecentlyUsedFileIsEvicted() {
        String uri = uri("a.mp3");
        control.downloadDefault(uri);
        host.run();
        String path = control.getCachePath(uri);
        // With a cache of n items, the download is 1 item and n new keys make n+1. So the
        // download's item, the least recently used, is evicted, and k0 becomes the eldest left.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            control.setStatus("k" + i, CacheItem.Status.QUEUED);
        }
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(control.hasItem(uri));
        assertTrue(control.hasItem("k0"));
        // Eviction is expected to reach clients as a DELETED broadcast carrying the URI.
        assertEquals(uri, host.heard(DELETED).get(0).getStringExtra(FROM_URI));
    }

    @Test
    public void saveWritesTheCurrentOrNamedCacheWhenChanged() throws Exception {
        // save.cache does not exist yet, but the next save without a name is still expected to
        // write to it.
        host.send(host.action(LOAD_CACHE).putExtra(FILENAME, "save.cache"));
        control.setStatus("k", CacheItem.Status.QUEUED);
        host.send(host.action(SAVE_CACHE));
        assertEquals("save.cache", host.heard(SAVED).get(0).getStringExtra(FILENAME));
        assertTrue(readCacheFile("save.cache").hasItem("k"));
        // Unchanged: skipped; changed, in the same millisecond: saved.
        host.send(host.action(SAVE_CACHE).putExtra(ONLY_IF_CHANGED, true));
        assertEquals(1, host.heard(SAVED).size());
        control.setStatus("k2", CacheItem.Status.QUEUED);
        host.send(host.action(SAVE_CACHE).putExtra(ONLY_IF_CHANGED, true));
        assertEquals(2, host.heard(SAVED).size());
        assertTrue(readCacheFile("save.cache").hasItem("k2"));
        // A named save writes the current cache to copy.cache, while the unnamed saves above went
        // to save.cache.
        host.send(host.action(SAVE_CACHE).putExtra(FILENAME, "copy.cache"));
        assertEquals("copy.cache", host.heard(SAVED).get(2).getStringExtra(FILENAME));
        assertTrue(readCacheFile("copy.cache").hasItem("k2"));
        // A change while a save runs, whose repeat is dropped, is left for the next save.
        service.onStartCommand(host.action(SAVE_CACHE), 0, 1);
        control.setStatus("late", CacheItem.Status.QUEUED);
        service.onStartCommand(host.action(SAVE_CACHE).putExtra(ONLY_IF_CHANGED, true), 0, 2);
        host.run();
        host.send(host.action(SAVE_CACHE).putExtra(ONLY_IF_CHANGED, true));
        // Five SAVED in all: three earlier ones, the first of the two overlapping saves, and this
        // last one, which picks up the late change.
        assertEquals(5, host.heard(SAVED).size());
        // onDestroy saves a changed cache to the current file.
        control.setStatus("k3", CacheItem.Status.QUEUED);
        service.onDestroy();
        // host.run lets the save started by onDestroy finish before the file is read.
        host.run();
        assertTrue(readCacheFile("save.cache").hasItem("k3"));
    }

    @Test
    public void loadMakesAFileTheCurrentCache() throws Exception {
        // load.cache holds item old with size 7, so the size seen after loading proves it came
        // from this file.
        writeCacheFile("load.cache", "old");
        host.send(host.action(LOAD_CACHE).putExtra(FILENAME, "load.cache"));
        assertEquals("load.cache", host.heard(LOADED).get(0).getStringExtra(FILENAME));
        assertEquals(7, control.getItem("old").size);
        // Later saves without a name go to it.
        host.send(host.action(SAVE_CACHE));
        assertEquals("load.cache", host.heard(SAVED).get(0).getStringExtra(FILENAME));
        // missing.cache does not exist, so the loader answers FILE_NOT_FOUND, and the test expects
        // one ERROR from the service.
        host.send(host.action(LOAD_CACHE).putExtra(FILENAME, "missing.cache"));
        assertEquals(1, host.heard(ERROR).size());
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() throws Exception {
        control.setStatus("k", CacheItem.Status.QUEUED);
        // Both requests go straight to onStartCommand, so the load arrives while the save of the
        // same file is still pending.
        service.onStartCommand(host.action(SAVE_CACHE).putExtra(FILENAME, "busy.cache"), 0, 1);
        service.onStartCommand(host.action(LOAD_CACHE).putExtra(FILENAME, "busy.cache"), 0, 2);
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        // Only the saver may have started so far, because the loader is expected to wait until the
        // save answers.
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        host.run();
        assertEquals(1, host.heard(SAVED).size());
        assertEquals(1, host.heard(LOADED).size());
        // SAVED must be broadcast before LOADED, so that the load reads the file the save just
        // wrote.
        assertTrue(host.broadcasts.indexOf(host.heard(SAVED).get(0)) < host.broadcasts.indexOf(host.heard(LOADED).get(0)));
        assertTrue(control.hasItem("k"));
    }

    @Test
    public void mergeFoldsAnotherFileInAndDeletesIt() throws Exception {
        writeCacheFile("old.cache", "old");
        control.setStatus("k", CacheItem.Status.QUEUED);
        // Starts AudioCacheLoader itself with MERGE_AND_DELETE. The service is expected to merge
        // the loaded map into the current cache and delete the file.
        Intent merge = new Intent(host.app, AudioCacheLoader.class).putExtra(MERGE_AND_DELETE, true);
        host.send(new Intent(merge).putExtra(FILENAME, "old.cache"));
        assertEquals("old.cache", host.heard(LOADED).get(0).getStringExtra(FILENAME));
        assertTrue(control.hasItem("old"));
        // k was already in memory, so the merge added old without replacing the current items.
        assertTrue(control.hasItem("k"));
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        // A merged file and a missing one are recorded as gone and not read again.
        host.send(new Intent(merge).putExtra(FILENAME, "gone.cache"));
        // Both files are written again with item again, so if either were read, again would appear
        // in the cache.
        writeCacheFile("old.cache", "again");
        writeCacheFile("gone.cache", "again");
        host.send(new Intent(merge).putExtra(FILENAME, "old.cache"));
        host.send(new Intent(merge).putExtra(FILENAME, "gone.cache"));
        assertFalse(control.hasItem("again"));
        // Still one LOADED, because AudioCacheService.wasNotFound makes the loader skip both
        // repeat merges before any read.
        assertEquals(1, host.heard(LOADED).size());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoIt() throws Exception {
        String uri = uri("a.mp3");
        String path = new File(host.app.getFilesDir(), "a.mp3").getPath();
        // Carries AUDIO_CACHE_FILENAME other.cache, so the finished download is expected to be
        // recorded in that file by AudioCacheUpdater rather than in the current map.
        host.send(new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, uri).putExtra(TO_PATH, path)
            .putExtra(AUDIO_CACHE_FILENAME, "other.cache"));
        Intent downloaded = host.heard(DOWNLOADED).get(0);
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        assertEquals(path, downloaded.getStringExtra(TO_PATH));
        AudioCacheMap other = readCacheFile("other.cache");
        // Checks the record AudioCacheUpdater writes: cached, the given path, and status
        // DOWNLOADED.
        assertTrue(other.isCached(uri));
        assertEquals(path, other.getCachePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(uri).status);
        assertFalse(control.hasItem(uri));
    }
}
