/*
 * Exercises the background tasks that fetch a live stream's status page and read a tone's tags.
 * They run against the local content server and sockets opened in the test. Each task reports
 * through a callback that stores what it got in this instance's fields. The tests block on the
 * task, then idle the main looper so whatever the task posted there has run before the asserts.
 * JUnit makes a new instance for each test, so those fields start empty every time.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamMetadata loaded;
    private String errorAddress;
    private int error;
    private TrackInfo trackInfo;
    private boolean trackInfoCalled;

    /**
     * Records either the loaded metadata or the failing address and error code; each test expects
     * one of the two paths per fetch.
     */
    private final MetadataTask.Callback metadataCallback = new MetadataTask.Callback() {
        @Override
        public void onLoaded(StreamMetadata metadata) {
            loaded = metadata;
        }

        @Override
        public void onLoadError(String address, int code) {
            errorAddress = address;
            error = code;
        }
    };

    /**
     * Also sets trackInfoCalled, so a test can tell a call that carried empty info from no call at
     * all.
     */
    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            trackInfo = info;
            trackInfoCalled = true;
        }
    };

    @BeforeClass
    public static void startContentServer() throws Exception {
        // Starts the server once for the class; ScreenHost and StartApp call ensureRunning too.
        ContentServer.ensureRunning();
    }

    private void fetch(String address) throws Exception {
        MetadataTask task = new MetadataTask(metadataCallback);
        // get waits for the background work; idling the main looper afterwards runs what the task
        // posted to it, where the callback is expected.
        task.execute(address).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheLiveStreamsStatusPage() throws Exception {
        // Holds a raw connection to the stream for the whole fetch and reads its first bytes, so
        // the status page counts at least one listener.
        try (Socket listener = new Socket("localhost", ContentServer.PORT)) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            listener.getInputStream().read(new byte[64]);

            fetch("http://localhost:" + ContentServer.PORT + "/stream");
        }

        assertNotNull(loaded);
        assertTrue(loaded.hasMetadata());
        // Other tests' listeners may not have gone yet; all of them are this machine.
        assertTrue(loaded.currentListeners >= 1);
        assertEquals(1, loaded.status);
        assertTrue(loaded.peakListeners >= loaded.currentListeners);
        // These exact values are the content server's fixed answers; the listener counts are only
        // bounded because other connections may still be open.
        assertEquals(32, loaded.maxListeners);
        assertEquals(1, loaded.uniqueListeners);
        assertEquals(64, loaded.bitrate);
        assertTrue(loaded.getSongTitle(), loaded.getSongTitle().equals("Nokia Tune") || loaded.getSongTitle().equals("Grande Valse"));
    }

    @Test
    public void anUnreachableOrMalformedPageIsAnErrorWithTheStreamsAddress() throws Exception {
        // Binding to port 0 gets a free port, and closing it leaves an address nothing listens on,
        // so the fetch cannot connect.
        ServerSocket closed = new ServerSocket(0);
        String nowhere = "http://localhost:" + closed.getLocalPort() + "/stream";
        closed.close();
        fetch(nowhere);
        assertEquals(MetadataTask.ERROR_UNREACHABLE, error);
        assertEquals(nowhere, errorAddress);

        // A one-shot server that reads the request and answers with an ordinary HTML page, which
        // the task must reject as not a status page.
        try (final ServerSocket notAStreamServer = new ServerSocket(0)) {
            Thread answer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (Socket client = notAStreamServer.accept()) {
                        InputStream in = client.getInputStream();
                        in.read(new byte[1024]);
                        OutputStream out = client.getOutputStream();
                        out.write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>Welcome</body></html>"
                                .getBytes(StandardCharsets.ISO_8859_1));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            answer.start();
            String elsewhere = "http://localhost:" + notAStreamServer.getLocalPort() + "/live";
            fetch(elsewhere);
            // join waits until the answer has been sent and the connection closed before the
            // asserts run.
            answer.join();
            assertEquals(MetadataTask.ERROR_MALFORMED, error);
            assertEquals(elsewhere, errorAddress);
        }
    }

    @Test
    public void aCancelledFetchLoadsNothing() throws Exception {
        MetadataTask task = new MetadataTask(metadataCallback);
        // Cancelling before execute must lead to ERROR_CANCELLED through onLoadError, and onLoaded
        // must never be called.
        task.cancel(true);
        task.execute("http://localhost:" + ContentServer.PORT + "/stream");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, loaded);
        assertEquals(MetadataTask.ERROR_CANCELLED, error);
    }

    @Test
    public void tonesWithoutTagsGiveEmptyInfo() throws Exception {
        new AssetTrackInfoTask(tagCallback).execute(app.getAssets().openFd("Audio279814/nokia_tune.wav")).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trackInfoCalled);
        assertFalse(trackInfo.hasTrackInfo());
        assertEquals("", trackInfo.artist);

        // Cleared so the next asserts see only what the local task reports; if it never calls
        // back, trackInfo stays null and the test fails.
        trackInfo = null;
        // The path is relative to the working directory the tests run in.
        new LocalTrackInfoTask(tagCallback).execute(new File("stubs/content/tones/14_1.wav").getAbsolutePath()).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(trackInfo.hasTrackInfo());
        // A local file carries no stream information, so streamInfo must equal the empty metadata.
        assertEquals(StreamMetadata.empty(), trackInfo.streamInfo);
    }
}
