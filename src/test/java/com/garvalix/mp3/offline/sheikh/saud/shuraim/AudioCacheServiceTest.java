/*
 * Tests AudioCacheService under Robolectric by creating it, taking it from its binder and driving
 * it through start intents and direct calls. Each worker service it starts (loader, saver,
 * downloader, updater) is then run by hand in an asserted order, so a test fails if another
 * service comes next. A local HttpServer on a free port serves one fixed song. The static cache
 * maps are cleared to mimic a new process. Controllers and downloaded files are collected in lists
 * so that tearDown destroys and deletes them.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.garvalix.mp3.offline.sheikh.saud.shuraim.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService through its start intents and its binder, with its workers run as the system
 * would run the services it starts, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * P prefixes the action, broadcast and service names. X, built from it, prefixes the extras,
     * as in X + "FROM_URI".
     */
    private static final String P = "com.garvalix.mp3.offline.sheikh.saud.shuraim";
    private static final String X = P + ".extra.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * A second cache file name, used as the cache that is merged in or switched away from.
     */
    private static final String OLD_CACHE = "Audio450647_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] song = new byte[20000];
    /**
     * Holds back the second half of every /slow response until cancelStopsTheRunningDownload
     * counts it down. If it is never released, the handler sends the rest after 20 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<File> downloads = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Byte i holds the low 8 bits of i*7 (byte 40 is 24). This pattern lets assertArrayEquals
        // notice a lost, repeated or shifted chunk, which uniform data would hide.
        for (int i = 0; i < song.length; i++) song[i] = (byte) (i * 7);
        // the cache maps are static: a new process starts without them
        AudioCacheService.putCache(CACHE, null);
        AudioCacheService.putCache(OLD_CACHE, null);
        // Port 0 lets the system choose a free port, which is read back into base, so no fixed
        // port has to be free.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets a blocked /slow response run beside other requests instead of
        // stalling them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // a service left running would still answer the next test's broadcasts
        for (ServiceController<AudioCacheService> service : services) service.destroy();
        server.stop(0);
        for (File f : downloads) {
            f.delete();
            // The .part file that a download writes into is removed too.
            new File(f.getPath() + ".part").delete();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // .html answers 200 with the song's bytes but a text/html type, so only the type can make
        // that download fail. Any other suffix gets 404 with no body.
        if (path.endsWith(".html")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        } else if (path.endsWith(".mp3")) {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The declared length is always the full 20000 bytes, so a /slow response stays incomplete
        // until it is released.
        exchange.sendResponseHeaders(200, song.length);
        try (OutputStream body = exchange.getResponseBody()) {
            if (path.startsWith("/slow")) {
                // half now, the rest once the test lets it go
                body.write(song, 0, song.length / 2);
                body.flush();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupted wait ends the response with only half the bytes sent.
                    return;
                }
                body.write(song, song.length / 2, song.length - song.length / 2);
            } else {
                body.write(song);
            }
        }
    }

    private static void idle() {
        // Runs what is posted to the main looper, such as local broadcasts, which
        // LocalBroadcastManager delivers through a main-thread handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s, idling the main looper each turn so that
        // results posted from worker threads arrive. The final idle and assert make a timeout fail
        // the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private ServiceController<AudioCacheService> startService() {
        // Only onCreate runs, so the service does nothing until an intent or a binder call reaches
        // it. The controller is recorded for tearDown.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    private void stopService(ServiceController<AudioCacheService> controller) {
        // Removed first, so that tearDown does not destroy it a second time.
        services.remove(controller);
        controller.destroy();
    }

    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind is called directly, and the service is taken from the LocalBinder's
        // serviceReference. Tests can then call its methods without a ServiceConnection.
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(P + ".AudioCache.action.START"));
        return (AudioCacheService) binder.serviceReference.get();
    }

    private Intent cacheIntent(String action) {
        // The intent names AudioCacheService explicitly, so controller.withIntent can deliver it
        // as a start command.
        return new Intent(P + ".AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** Runs the next service the app started, which must be cls, to its end. */
    private <S extends Service> void runNext(Class<S> cls) throws InterruptedException {
        // getNextStartedService takes the intent off the queue, so each call uses up one start.
        // The assert fails when the app started a different service first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1. The worker is waited on until it calls stopSelf and is then
        // destroyed.
        ServiceController<S> worker = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        await(() -> shadowOf(worker.get()).isStoppedBySelf());
        worker.destroy();
    }

    private List<String> recordStates() {
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + ".AudioCache.broadcast.STATUS_CHANGE");
        // An intent matches only a filter that lists every one of its categories, so broadcasts
        // that carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
        // The list fills as idle() delivers broadcasts, and only states sent after registration
        // are recorded.
        return states;
    }

    /**
     * Covers a full download with autoplay. The service goes to the foreground with a downloading
     * notification, broadcasts QUEUED, DOWNLOADING and DOWNLOADED, starts the autoplay intent and
     * leaves the foreground. The cache is then saved, and after the static map is cleared, a
     * reload from the file restores the item's state, path and position.
     */
    @Test
    public void downloadEndsDownloadedAndSurvivesSaveAndLoad() throws Exception {
        String url = base + "song.mp3";
        ServiceController<AudioCacheService> controller = startService();
        AudioCacheService service = bind(controller);
        // Switching to a named cache starts an AudioCacheLoader, and runNext requires it to be the
        // next started service.
        service.switchCache(CACHE);
        runNext(AudioCacheLoader.class); // no file yet
        List<String> states = recordStates();

        // The autoplay intent names AudioService and the PLAY action. The test checks only that it
        // is started once the download has finished.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(P + ".audio.action.PLAY").setClassName(app, P + ".AudioService"), 0);
        controller.withIntent(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
        runNext(FileDownloader.class);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        // The PendingIntent has been sent: its service intent is the next one queued.
        assertEquals(P + ".audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        File file = new File(service.getFilePath(url));
        downloads.add(file);
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(url));
        // The position is set before the saver runs, so the saved file, and with it the reload,
        // holds 1500.
        service.setProgress(url, 1500);

        // the last download to finish saves the cache
        runNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath(CACHE).exists());
        stopService(controller);
        // Drops the PLAY intent and anything else still queued, so the new service's loader is the
        // next start.
        shadowOf(app).clearStartedServices();

        // With the static entry gone, the loader has to rebuild the cache from the file instead of
        // reusing the one in memory.
        AudioCacheService.putCache(CACHE, null);
        AudioCacheService loaded = bind(startService());
        loaded.switchCache(CACHE);
        runNext(AudioCacheLoader.class);
        assertTrue(loaded.isCached(url));
        assertEquals(CacheState.DOWNLOADED, loaded.getItem(url).state);
        assertEquals(file.getPath(), loaded.getFilePath(url));
        assertEquals(1500, loaded.getItem(url).position);
    }

    /**
     * Covers merging. An item saved into the old file as DOWNLOADED and pinned is folded into the
     * current cache beside that cache's own item, and the old file is deleted. Merging the same
     * name again starts nothing.
     */
    @Test
    public void mergeFoldsOldCacheFileInAndDeletesIt() throws Exception {
        String oldUrl = base + "old.mp3";
        String newUrl = base + "new.mp3";
        ServiceController<AudioCacheService> controller = startService();
        AudioCacheService service = bind(controller);
        // No switchCache here: the items go into the cache the new service starts with, which the
        // SAVE_CACHE intent then writes under OLD_CACHE.
        service.setStatus(oldUrl, CacheState.DOWNLOADED);
        service.setPinned(oldUrl, true);
        controller.withIntent(cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", OLD_CACHE)).startCommand(0, 1);
        runNext(AudioCacheSaver.class);
        File oldFile = app.getFileStreamPath(OLD_CACHE);
        assertTrue(oldFile.exists());
        stopService(controller);
        shadowOf(app).clearStartedServices();
        // The old cache is also dropped from the static map, so only its file remains as a source
        // for the merge.
        AudioCacheService.putCache(OLD_CACHE, null);

        AudioCacheService merged = bind(startService());
        merged.switchCache(CACHE);
        runNext(AudioCacheLoader.class);
        merged.setStatus(newUrl, CacheState.QUEUED);
        // Merging starts another loader, and the deletion of the old file is then polled for.
        merged.mergeAndDelete(OLD_CACHE);
        runNext(AudioCacheLoader.class);
        await(() -> !oldFile.exists());

        assertTrue(merged.isCached(oldUrl));
        assertEquals(CacheState.DOWNLOADED, merged.getItem(oldUrl).state);
        assertEquals(CacheState.QUEUED, merged.getItem(newUrl).state);
        // The merged item also shows in the static map under CACHE, and OLD_CACHE has no entry
        // left.
        assertTrue(AudioCacheService.getCache(CACHE).isCached(oldUrl));
        assertNull(AudioCacheService.getCache(OLD_CACHE));
        // a merged file is never looked for again
        merged.mergeAndDelete(OLD_CACHE);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A download started while OLD_CACHE is current and finished after switching to CACHE is
     * recorded in OLD_CACHE's file, not in the cache that is current when it ends.
     */
    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String url = base + "early.mp3";
        AudioCacheService service = bind(startService());
        service.switchCache(OLD_CACHE);
        runNext(AudioCacheLoader.class);
        // download returns true and queues a FileDownloader request, which is kept back here until
        // after the switch.
        assertTrue(service.download(url, false, false, null));
        Intent request = shadowOf(app).getNextStartedService();
        downloads.add(new File(service.getFilePath(url)));

        service.switchCache(CACHE);
        // Leaving OLD_CACHE starts a saver and then a loader, and both run before the download
        // goes on.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // The downloader is driven by hand, and the wait ends once it has started its next
        // service, the AudioCacheUpdater run below.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        downloader.destroy();
        runNext(AudioCacheUpdater.class);
        // The finished item is absent from the current cache, yet the service still leaves the
        // foreground.
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // the file of the first cache holds the download
        AudioCacheService.putCache(OLD_CACHE, null);
        // Switching back starts a saver and a loader. With the static entry cleared, the loader
        // has to rebuild OLD_CACHE from its file.
        service.switchCache(OLD_CACHE);
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertTrue(service.isCached(url));
        assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
        assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }

    /**
     * An item that is already DOWNLOADED, with its file at the service's path, makes download
     * return at once with state READY and start no service. A DELETE intent then removes the file
     * while the item stays, still READY.
     */
    @Test
    public void cachedItemIsNotFetchedAgainAndDeleteRemovesItsFile() throws Exception {
        String url = base + "kept.mp3";
        ServiceController<AudioCacheService> controller = startService();
        AudioCacheService service = bind(controller);
        service.setStatus(url, CacheState.DOWNLOADED);
        service.setPinned(url, true);
        // The file is written at the path the service itself gives for the URL, so item and file
        // agree, as a finished download would leave them.
        File file = new File(service.getFilePath(url));
        downloads.add(file);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);

        // answered from the cache: no download, and the service leaves the foreground again
        assertTrue(service.download(url, false, false, null));
        assertEquals(CacheState.READY, service.getItem(url).state);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        controller.withIntent(cacheIntent("DELETE").putExtra(X + "FROM_URI", url)).startCommand(0, 1);
        // isCached turns false once the deletion is done. The wait allows it to finish after
        // startCommand returns.
        await(() -> !service.isCached(url));
        assertFalse(file.exists());
        assertEquals(CacheState.READY, service.getItem(url).state);
    }

    /**
     * Both a 404 and a 200 with text/html end in ERROR, with no file left and nothing cached. Each
     * URL gets its own FileDownloader run.
     */
    @Test
    public void httpErrorAndHtmlPageEndInError() throws Exception {
        AudioCacheService service = bind(startService());
        for (String url : new String[] {base + "missing", base + "page.html"}) {
            assertTrue(service.download(url, false, false, null));
            downloads.add(new File(service.getFilePath(url)));
            runNext(FileDownloader.class);
            // The URL is the assert message, so a failure names the case that broke.
            assertEquals(url, CacheState.ERROR, service.getItem(url).state);
            assertFalse(url, new File(service.getFilePath(url)).exists());
            assertFalse(service.isCached(url));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A download blocked half way shows progress in its notification. cancelDownload then sends a
     * second start command to the same downloader. Once the server is released, the item ends
     * CANCELLED with neither the file nor its .part left.
     */
    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String url = base + "slow.mp3";
        AudioCacheService service = bind(startService());
        assertTrue(service.download(url, false, false, null));
        File file = new File(service.getFilePath(url));
        downloads.add(file);
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);

        // half the file has come: the notification shows it
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> {
            // Progress above 0 in the download notification means that the first half has arrived.
            Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(CacheState.DOWNLOADING, service.getItem(url).state);

        service.cancelDownload(url);
        // Start id 2 goes to the downloader that is still running, as the system delivers a second
        // intent to a live service.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Unblocks the server's handler, so the connection's pending read can return.
        release.countDown();
        await(() -> service.getItem(url).state == CacheState.CANCELLED);
        await(() -> shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
