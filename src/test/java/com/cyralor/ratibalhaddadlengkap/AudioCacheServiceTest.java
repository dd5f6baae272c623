/*
 * Tests the audio cache service under Robolectric, both by calling it directly through its local
 * binder and by sending it start intents built from fixed action and extra prefixes. A loopback
 * HTTP server returns one small fixed body for each registered path, so downloads run over real
 * sockets. Host records local broadcasts, runs any services the code starts and pumps the main
 * looper until an expected broadcast arrives. Before the service is created, setUp marks external
 * storage as mounted, and one error case later removes it.
 */
package com.cyralor.ratibalhaddadlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefixes for action, broadcast and extra names; each test appends the suffix, such as
     * "DOWNLOAD" or "FROM_URI".
     */
    private static final String ACTION = "com.cyralor.ratibalhaddadlengkap.AudioCache.action.";
    private static final String BROADCAST = "com.cyralor.ratibalhaddadlengkap.AudioCache.broadcast.";
    private static final String EXTRA = "com.cyralor.ratibalhaddadlengkap.extra.";
    /**
     * The body of every response; its length of nine is what the PROGRESS broadcast must report as
     * TOTAL_BYTES.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private ServiceController<AudioCacheService> host;
    private AudioCacheService service;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service is created but not started, so no start command runs until a test sends one.
        host = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns the service's local binder, which hands back the instance so tests can
        // call its methods directly on this thread.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) host.get().onBind(new Intent());
        service = binder.getService();

        // Port 0 lets the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg");
        // Same bytes as /a.mp3 but an HTML content type; failedDownloadsEndInError expects this
        // path to end in ERROR.
        serve("/page.mp3", "text/html; charset=utf-8");
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
        host.destroy();
    }

    /**
     * Registers a handler that answers every request to path with status 200, the given
     * Content-Type and exactly the AUDIO bytes.
     */
    private void serve(String path, final String type)
    {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
    }

    /**
     * Only a String or Boolean value becomes an extra, so any other value, such as null, sends the
     * bare action; startId is always 1.
     */
    private void start(String action, String extra, Object value)
    {
        Intent intent = new Intent(ACTION + action);
        if (value instanceof String) intent.putExtra(EXTRA + extra, (String) value);
        if (value instanceof Boolean) intent.putExtra(EXTRA + extra, (Boolean) value);
        host.withIntent(intent).startCommand(0, 1);
    }

    /** A file in the cache directory, as a download leaves it, recorded for url. */
    private File cachedFile(String url) throws Exception
    {
        // The path comes from the service's own generator, so the file sits where a download would
        // put it; the parent directories may not exist yet.
        File file = new File(service.cacheMap.generatePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cacheMap.setPath(url, file.getPath());
        // Setting the flag is what makes isCached report true for url.
        service.setItemFlag(url, true);
        return file;
    }

    /** A cache file as an earlier save left it, with url downloaded. */
    private static void saveCacheFile(String name, String url) throws Exception
    {
        // A separate map with capacity 1024, written to an app file under name so a later load or
        // merge can read it.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.markDownloaded(url, true);
        map.save(Host.app(), name);
    }

    /**
     * Keeps only STATUS_CHANGE broadcasts, in arrival order, and returns their STATUS extras.
     */
    private static List<String> statuses(List<Intent> changes)
    {
        List<String> result = new ArrayList<>();
        for (Intent change : changes) {
            if (change.getAction().equals(BROADCAST + "STATUS_CHANGE")) result.add(change.getStringExtra(EXTRA + "STATUS"));
        }
        return result;
    }

    @Test
    public void boundClientEditsAndQueriesEntries() throws Exception
    {
        List<Intent> changes = Host.record(BROADCAST + "STATUS_CHANGE");
        String a = "http://host/music/a.mp3";
        String b = "http://host/music/b.mp3";
        service.setItemFlag(a, true);
        // setItemStatus and setItemStatusAt are the calls here that broadcast STATUS_CHANGE; the
        // flag and priority setters do not, which is why the list holds only two entries.
        service.setItemStatus(a, CacheItem.Status.QUEUED);
        service.setItemStatusAt(b, 3, CacheItem.Status.ERROR);
        service.setItemPriority(b, 7);
        // Local broadcasts are delivered on the main looper, so it is run before the recorded list
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isCached(a));
        assertFalse(service.isCached(b));
        assertTrue(service.containsItem(b));
        assertFalse(service.containsItem("http://host/music/c.mp3"));
        CacheItem item = service.getCacheItem(b);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertEquals(3, item.index);
        assertEquals(7, item.priority);
        // An unknown URL still yields an item, whose status is READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem("http://host/music/c.mp3").status);
        assertEquals("a.mp3", service.getItemName(a));
        // a is flagged but no file path was ever recorded, so its path is empty, while its name
        // comes from the last segment of the URL.
        assertEquals("", service.getFilePath(a));
        assertEquals("", service.getItemName("http://host/music/c.mp3"));
        assertTrue(service.getCacheDirectory().startsWith(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath()));

        assertEquals(List.of("QUEUED", "ERROR"), statuses(changes));
        assertEquals(a, changes.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception
    {
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");
        String song = "http://host/music/a.mp3";
        File file = cachedFile(song);

        // An empty FROM_URI deletes nothing, so the entry stays cached.
        start("DELETE", "FROM_URI", "");
        assertTrue(service.isCached(song));

        start("DELETE", "FROM_URI", song);
        // Deletion finishes asynchronously; the DELETED broadcast marks its end.
        Host.pumpUntil(Host.arrived(deleted, BROADCAST + "DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(song));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(song).status);
        assertEquals(song, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void theEntryOverTheCapDropsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception
    {
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");
        File oldest = cachedFile("http://host/0.mp3");
        // With entry 0 created first, this adds 1..1024 for 1025 entries, one over the cap; entry
        // 0 is the least recently used, so it alone is evicted and its file removed.
        for (int i = 1; i <= 1024; i++) service.setItemPriority("http://host/" + i + ".mp3", i);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.containsItem("http://host/0.mp3"));
        assertTrue(service.containsItem("http://host/1.mp3"));
        assertFalse(oldest.exists());
        assertEquals("http://host/0.mp3", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void downloadLandsInTheCacheAndPlays() throws Exception
    {
        List<Intent> got = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "STATUS_CHANGE",
                "com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.PROGRESS");
        // Immutable pending intent whose broadcast action "play" shows that autoplay fired once
        // the download finished.
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play);
        host.withIntent(download).startCommand(0, 1);
        // The download runs through services and a worker; pumping ends when DOWNLOADED is
        // recorded.
        Host.pumpUntil(Host.arrived(got, BROADCAST + "DOWNLOADED"));

        String path = service.getFilePath(url);
        // The file is named after the last URL segment, in the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        Intent downloading = Host.find(got, BROADCAST + "DOWNLOADING");
        assertEquals(url, downloading.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloading.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(path, Host.find(got, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // A fresh download goes QUEUED, then DOWNLOADING, then DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(got));
        Intent progress = Host.find(got, "com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast.PROGRESS");
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("play", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.get()).isForegroundStopped());

        // The same intent again, with startId 2: the file is already cached, so the service
        // answers ALREADY_IN_CACHE, starts no other service and leaves the foreground.
        host.withIntent(download).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, Host.find(got, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(host.get()).isForegroundStopped());
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception
    {
        List<Intent> errors = Host.record(BROADCAST + "ERROR");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // "/missing.mp3" has no handler, so the server answers 404; "/page.mp3" answers with HTML.
        // The download must fail both ways.
        for (String failing : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
            errors.clear();
            // downloadFile returns true once the download is accepted, even though it fails later.
            assertTrue(service.downloadFile(failing));
            Host.pumpUntil(Host.arrived(errors, BROADCAST + "ERROR"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(failing).status);
            assertFalse(service.isCached(failing));
            // The path reported for a failed download points to no file.
            assertFalse(new File(service.getFilePath(failing)).exists());
            assertEquals(failing, errors.get(0).getStringExtra(EXTRA + "FILE"));
        }

        String gone = base + "/gone.mp3";
        // Switching the cache file while a download is running: once the service leaves the
        // foreground, the URL must no longer be pending.
        service.selectCache("a.cache", false);
        assertTrue(service.downloadFile(gone));
        service.selectCache("b.cache", false);
        Host.pumpUntil(() -> shadowOf(host.get()).isForegroundStopped());
        assertFalse(service.isPendingDownload(gone));

        // With storage removed, startDownload refuses at once and still leaves the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.startDownload(url, false, false, null));
        assertTrue(shadowOf(host.get()).isForegroundStopped());
    }

    @Test
    public void saveCacheWritesTheCurrentMapOnlyWhenAsked() throws Exception
    {
        List<Intent> got = Host.record(BROADCAST + "SAVED");
        service.selectCache("save.cache", false);
        service.setItemFlag("http://host/a.mp3", true);
        // An empty FILENAME saves under the cache file currently selected, as the SAVED extra
        // shows.
        start("SAVE_CACHE", "FILENAME", "");
        Host.pumpUntil(Host.arrived(got, BROADCAST + "SAVED"));
        assertEquals("save.cache", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(1024, null);
        saved.load(Host.app(), "save.cache");
        assertTrue(saved.isDownloaded("http://host/a.mp3"));

        // Nothing changed since the last save, so no saver service is started.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // A change made after the saver wrote the file, before SAVED arrives, is saved next time.
        got.clear();
        start("SAVE_CACHE", "FILENAME", "");
        // The saver is run by hand here instead of by pumpUntil, so the test can act between the
        // write and the delivery of its result.
        Robolectric.buildService(AudioCacheSaver.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to about 5 s (500 steps of 10 ms) until the main looper has work posted, which
        // is taken to mean the saver has written the file.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        Thread.sleep(10);
        service.setItemStatus("http://host/b.mp3", CacheItem.Status.QUEUED);
        Host.pumpUntil(Host.arrived(got, BROADCAST + "SAVED"));
        got.clear();
        // The change made at 263 still counts as unsaved, so ONLY_IF_CHANGED starts a save this
        // time and the file holds b as QUEUED.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        Host.pumpUntil(Host.arrived(got, BROADCAST + "SAVED"));
        saved.load(Host.app(), "save.cache");
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("http://host/b.mp3").status);
    }

    @Test
    public void selectCacheLoadsItsFileAndMergesWhatWasCurrent() throws Exception
    {
        List<Intent> got = Host.record(BROADCAST + "LOADED");
        saveCacheFile("load.cache", "http://host/a.mp3");
        AudioCacheService.registerCacheMap("load.cache", null);

        service.selectCache("load.cache", false);
        // Made before the load finishes; after LOADED both the file's entry and this in-memory
        // entry must be present.
        service.setItemPriority("http://host/b.mp3", 1);
        Host.pumpUntil(Host.arrived(got, BROADCAST + "LOADED"));
        assertEquals("load.cache", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://host/a.mp3"));
        assertTrue(service.containsItem("http://host/b.mp3"));
    }

    @Test
    public void unloadableCacheFilesAnswerError() throws Exception
    {
        List<Intent> errors = Host.record(BROADCAST + "ERROR");
        service.selectCache("missing.cache", false);
        Host.pumpUntil(Host.arrived(errors, BROADCAST + "ERROR"));

        // A file whose line is not a cache entry, so loading it must fail like a missing file.
        try (FileOutputStream out = Host.app().openFileOutput("bad.cache", 0)) {
            out.write("not a cache entry\n".getBytes("UTF-8"));
        }
        errors.clear();
        service.selectCache("bad.cache", false);
        Host.pumpUntil(Host.arrived(errors, BROADCAST + "ERROR"));
    }

    @Test
    public void mergeAndDeleteRetiresAnOlderCacheFile() throws Exception
    {
        List<Intent> got = Host.record(BROADCAST + "LOADED");
        saveCacheFile("old.cache", "http://host/old.mp3");
        service.setItemPriority("http://host/new.mp3", 1);

        // The loader is started directly, with MERGE_AND_DELETE; pumping ends once the old file is
        // gone.
        Host.app().startService(new Intent(Host.app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.pumpUntil(() -> ! Host.app().getFileStreamPath("old.cache").exists());
        assertEquals("old.cache", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://host/old.mp3"));
        assertTrue(service.containsItem("http://host/new.mp3"));
        // The deleted file is recorded as not found in the service's preferences, and its map is
        // no longer registered.
        assertTrue(Host.app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
        assertNull(AudioCacheService.getCacheMap("old.cache"));
    }

    @Test
    public void downloadEndingAfterItsCacheFileWasLeftIsRecordedThere() throws Exception
    {
        List<Intent> got = Host.record(BROADCAST + "DOWNLOADED");
        // The download starts while a.cache is selected and ends after b.cache replaces it.
        service.selectCache("a.cache", false);
        service.downloadFile(url);
        service.selectCache("b.cache", false);
        Host.pumpUntil(Host.arrived(got, BROADCAST + "DOWNLOADED"));

        AudioCacheMap a = new AudioCacheMap(1024, null);
        a.load(Host.app(), "a.cache");
        // The result is written to a.cache on disk, with the same path the broadcast reported, not
        // to the now current map.
        assertTrue(a.isDownloaded(url));
        assertEquals(got.get(0).getStringExtra(EXTRA + "TO_PATH"), a.getPath(url));
        assertFalse(service.isCached(url));
    }
}
