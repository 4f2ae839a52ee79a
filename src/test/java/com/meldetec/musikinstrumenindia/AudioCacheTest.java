/*
 * Tests for the audio cache that drive downloads, deletes, saves and loads through start intents
 * while a local HTTP server supplies the files. setUp serves three paths: a 20000-byte audio body,
 * an HTML page named like an mp3, and a slow body of 1000 chunks of 100 bytes with 10 ms pauses.
 * It also creates the four services unstarted and registers a receiver that records every cache
 * broadcast. Each test sends intents with start, then waitUntil repeatedly delivers pending
 * intents, idles the main looper and sleeps until a condition holds. deliver routes each intent by
 * short class name to one of the services through onStartCommand.
 */
package com.meldetec.musikinstrumenindia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService through its start intents and its bound API, with the real FileDownloader,
 * AudioCacheSaver and AudioCacheLoader; the test does the system's part (delivers the recorded
 * start intents) and serves HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.meldetec.musikinstrumenindia.";
    /**
     * Filled in setUp with a repeating pattern, so a download that drops or reorders bytes fails
     * the array comparison.
     */
    private static final byte[] AUDIO = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    /**
     * The cache as reached through the bound API, taken from the binder returned by onBind.
     */
    private AudioCacheService cache;
    private Service downloader, saver, loader;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> started = new ArrayList<>();
    /**
     * Raised for each delivered intent, so every onStartCommand call gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; i++) {
            // The cast keeps the low 8 bits, so 300 stores 44 and 128 stores -128.
            AUDIO[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> send(exchange, "audio/mpeg", AUDIO));
        // An HTML content type on an .mp3 path, for checking that downloads are refused by content
        // type rather than by file name.
        server.createContext("/page.mp3", exchange -> send(exchange, "text/html", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends a chunked body; 1000 chunks with 10 ms pauses take about 10 s,
            // so a cancel arrives mid-download.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The services are only created and never started; deliver plays the system's part by
        // calling onStartCommand.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        cache = (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).service.get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        loader = Robolectric.buildService(AudioCacheLoader.class).create().get();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter must list every category of an intent it accepts, so broadcasts carrying
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Robolectric hands broadcasts to this receiver on the main looper, which is why waitUntil
        // idles that looper each round.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (Service s : new Service[] {service, downloader, saver, loader}) {
            s.onDestroy();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Every start intent asks for autoplay, so download can check that the flag comes back on
     * DOWNLOADED.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
        app.startService(intent.putExtra(P + "extra." + extra, value).putExtra(P + "extra.AUTOPLAY", true));
    }

    /** The system's part: hands each recorded start intent to its service. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A short class name such as ".FileDownloader" loses its dots and becomes
            // "FileDownloader"; any other name, AudioCacheService included, goes to service.
            String name = intent.getComponent().getShortClassName().replace(".", "");
            started.add(name);
            Service target = name.equals("FileDownloader") ? downloader
                    : name.equals("AudioCacheSaver") ? saver : name.equals("AudioCacheLoader") ? loader : service;
            target.onStartCommand(intent, 0, ++startId);
        }
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of about 10 ms each; the condition is checked once more afterwards, so
        // a timeout fails as an assertion.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            deliver();
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefix, so "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    /** Waits for the count-th broadcast of the action and returns it. */
    private Intent waitFor(String action, int count) throws InterruptedException {
        waitUntil(() -> actions().stream().filter(action::equals).count() >= count);
        // Returns the latest broadcast of that action, which is the count-th one only if no later
        // one arrived before the check.
        return broadcasts.get(actions().lastIndexOf(action));
    }

    private File download(String url) throws InterruptedException {
        start("DOWNLOAD", "FROM_URI", url);
        Intent downloaded = waitFor("DOWNLOADED", 1);
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        return new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadFetchesIntoCacheFolder() throws Exception {
        String url = base + "/a.mp3";
        File file = download(url);
        // Exactly these two broadcasts, in this order, with nothing else.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));

        // A second request for a cached URL is answered with ALREADY_IN_CACHE and the same path,
        // with no new download.
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), waitFor("ALREADY_IN_CACHE", 1).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadRefusesHtmlAndNeedsNetwork() throws Exception {
        String page = base + "/page.mp3";
        start("DOWNLOAD", "FROM_URI", page);
        Intent error = waitFor("ERROR", 1);
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(page));
        assertFalse(new File(cache.getItemPath(page)).exists());
        // The HTML page is rejected before any DOWNLOADING broadcast goes out.
        assertFalse(actions().contains("DOWNLOADING"));

        // No active network; started is cleared so that only the deliveries after this point are
        // counted.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        started.clear();
        start("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        deliver();
        // Only the cache service received an intent, so without a network FileDownloader is never
        // started and no item is added.
        assertEquals(List.of("AudioCacheService"), started);
        assertFalse(cache.containsItem(base + "/a.mp3"));
    }

    @Test
    public void cancelDownloadLeavesNoFile() throws Exception {
        String url = base + "/slow.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        // The slow body keeps the download running, so the path is taken from DOWNLOADING before
        // the cancel.
        File file = new File(waitFor("DOWNLOADING", 1).getStringExtra(P + "extra.TO_PATH"));
        cache.cancelDownload(url);
        // The cancel is only observed once the item reaches CANCELLED, and then the partial file
        // must be gone.
        waitUntil(() -> cache.getItemStatus(url) == CacheItem.CacheState.CANCELLED);
        assertFalse(file.exists());
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = base + "/a.mp3";
        File file = download(url);
        start("DELETE", "FROM_URI", url);
        assertEquals(url, waitFor("DELETED", 1).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        String url = base + "/a.mp3";
        // The entry is set directly through the bound API, without any download, before the save.
        cache.setItemPath(url, "/cached/a.mp3");
        cache.setItemFlag(url, true);
        start("SAVE_CACHE", "FILENAME", "Audio_cache.dat");
        waitFor("SAVED", 1);
        assertTrue(new File(app.getFilesDir(), "Audio_cache.dat").exists());

        // Clearing the flag in memory means the isCached check after loading proves the value came
        // back from the saved file.
        cache.setItemFlag(url, false);
        start("LOAD_CACHE", "FILENAME", "Audio_cache.dat");
        waitFor("LOADED", 1);
        assertTrue(cache.isCached(url));
        assertEquals("/cached/a.mp3", cache.getItemPath(url));

        // Switching to a file that was never saved triggers a second load, after which the earlier
        // entry is absent.
        cache.switchCacheFile("Other_cache.dat");
        waitFor("LOADED", 2);
        assertFalse(cache.containsItem(url));
    }
}
