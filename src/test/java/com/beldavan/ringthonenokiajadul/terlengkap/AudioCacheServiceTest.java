/*
 * Drives AudioCacheService as the screens do. The service is bound and switched to a screen's
 * cache file, then the services it starts are built by their component class name and run
 * synchronously through onHandleIntent, with the main looper idled between them. Results are read
 * back through the cache's status, path and item queries and through the broadcasts it sent. The
 * live-stream test instead runs the downloader on its own thread so it can be cancelled while
 * busy. The ContentServer is started once for the whole class.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import standin.ContentServer;

/**
 * AudioCacheService driven as the screens drive it: bound, then told what to do; the services it
 * starts are run in turn, as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String TONE = "http://localhost:8642/tones/14_1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;

    @BeforeClass
    public static void startContentServer() throws Exception {
        ContentServer.ensureRunning();
    }

    @Before
    public void bindAndSwitchToTheScreensCache() throws Exception {
        // Storage is reported as mounted before the service is built, so the mounted state is
        // already in place when the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent bind = new Intent(app, AudioCacheService.class);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, bind).create().get();
        // The cast assumes onBind returns a ServiceBinder. Its serviceRef gives the instance that
        // the tests then call directly.
        cache = ((ServiceBinder<AudioCacheService>) service.onBind(bind)).serviceRef.get();
        cache.switchCache("Audio279814_cache.dat");
        // Drains the services that switchCache started, so each test begins with the screen's
        // cache loaded.
        runStartedServices();
    }

    /**
     * The class is taken from the started intent's component, so no list of helper services is
     * needed. asSubclass throws ClassCastException if that class is not an IntentService.
     */
    private IntentService create(Intent started) throws Exception {
        Class<? extends IntentService> type =
                Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
        return Robolectric.buildIntentService(type, started).create().get();
    }

    /**
     * onHandleIntent is protected, so it is invoked through reflection. This runs it on the
     * calling thread, to completion, instead of on the service's worker thread.
     */
    private static void handle(IntentService service, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /**
     * Idles first, then repeats three steps until no started intent is left: take the next one,
     * handle it, idle. Services started while handling are picked up by the same loop.
     */
    private void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            handle(create(started), started);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Looks at every broadcast sent so far in the test, so a match from an earlier step also
     * counts.
     */
    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.broadcast." + action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsARemoteToneThenDeletesIt() throws Exception {
        // The file and DOWNLOADED state are asserted only after runStartedServices has run the
        // service that download started.
        assertTrue(cache.download(TONE, false, false));
        runStartedServices();

        assertTrue(cache.isCached(TONE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(TONE));
        assertTrue(broadcastSent("DOWNLOADING"));
        assertTrue(broadcastSent("DOWNLOADED"));
        File file = new File(cache.getPath(TONE));
        // The cached copy must match the served stub byte for byte, so a partial or altered file
        // fails.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/tones/14_1.wav").toPath()), Files.readAllBytes(file.toPath()));

        assertTrue(cache.deleteItem(TONE));
        // Deletion is not drained through started services. waitForDeleted polls for the DELETED
        // broadcast instead.
        waitForDeleted();
        assertFalse(file.exists());
        assertFalse(cache.isCached(TONE));
        // After the delete, the tone is still known to the cache but is back at READY, not
        // removed.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(TONE));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneStillTellsOfIt() throws Exception {
        cache.download(TONE, false, false);
        runStartedServices();
        File file = new File(cache.getPath(TONE));

        assertTrue(cache.deleteItem(TONE));
        // Destroying the service right after the delete request checks that the deletion still
        // completes and broadcasts DELETED.
        cache.onDestroy();
        waitForDeleted();
        assertFalse(file.exists());
    }

    private void waitForDeleted() throws Exception {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s. If DELETED never
        // arrives, the assert below fails.
        for (int wait = 0; wait < 500 && !broadcastSent("DELETED"); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(broadcastSent("DELETED"));
    }

    @Test
    public void aWebPageIsNotTakenForATone() throws Exception {
        // This path is a web page rather than audio. The expected result is the ERROR state, no
        // file at getPath and an ERROR broadcast.
        String page = "http://localhost:8642/7.html";
        cache.download(page, false, false);
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getPath(page)).exists());
        assertTrue(broadcastSent("ERROR"));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        // The live stream never ends, so the download runs until it is cancelled.
        final String stream = "http://localhost:8642/stream";
        cache.download(stream, false, false);
        // The downloader is taken and built by hand instead of through runStartedServices, whose
        // synchronous handling would never return on an endless stream.
        final Intent download = shadowOf(app).getNextStartedService();
        final IntentService downloader = create(download);
        // Handling runs on a separate thread so the test thread stays free to poll the status and
        // deliver the cancel. A failure inside is rethrown unchecked on that thread.
        Thread running = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(downloader, download);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        running.start();
        File part = new File(cache.getPath(stream) + ".part");
        // Waits up to about 5 s for DOWNLOADING, idling the main looper each round so posted state
        // changes arrive. The .part file must exist by then.
        for (int wait = 0; wait < 500 && cache.getStatus(stream) != CacheItem.CacheState.DOWNLOADING; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(part.exists());

        cache.cancelDownload(stream);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertNotNull(cancel);
        // The cancel intent goes to the already running downloader instance through onStartCommand
        // with start id 2, as a second start of the same service would arrive.
        downloader.onStartCommand(cancel, 0, 2);
        // Waits at most 5 s for the handler thread to return after the cancel.
        running.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        // Both the .part file and the final file must be gone once the state is CANCELLED.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(stream));
        assertFalse(part.exists());
        assertFalse(new File(cache.getPath(stream)).exists());
    }

    @Test
    public void switchingCachesSavesOneAndLoadsTheOther() throws Exception {
        // Sets a STOPPED state at progress 7 with no download. It reappears after the round trip
        // below only if the cache file was saved and then reloaded.
        cache.setItemState(TONE, 7, CacheItem.CacheState.STOPPED);

        cache.switchCache("Audio279815_cache.dat");
        runStartedServices();
        assertTrue(broadcastSent("SAVED"));
        // The other screen's cache must not contain this tone.
        assertFalse(cache.hasItem(TONE));

        cache.switchCache("Audio279814_cache.dat");
        runStartedServices();
        // Switching back restores the tone along with both its state and its progress value.
        assertTrue(cache.hasItem(TONE));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(TONE));
        assertEquals(7, cache.getItem(TONE).progress);
    }
}
