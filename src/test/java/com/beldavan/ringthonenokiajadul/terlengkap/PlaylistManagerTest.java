/*
 * Drives the five generated playlist managers, Audio279814 to Audio279818, with the intents their
 * screens send. Each intent is handled synchronously through a freshly built IntentService. The
 * managers' static current playlist is set and read through private static methods, so it carries
 * over between instances. The tests check expansion, saving and loading, the NOT_FOUND, STALE and
 * FRESH cases of a load, error statuses for bad files and incomplete expand requests, and that an
 * unreachable feed is skipped. A check uses the last broadcast sent and, where noted, the STATUS
 * saved in the manager's shared preferences.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

import standin.ContentServer;

/**
 * The five playlist managers, driven with the intents their screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix for every extra key and for the STATUS extra the managers send back.
     */
    private static final String EXTRA = "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startContentServer() throws Exception {
        ContentServer.ensureRunning();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsScreensPlaylist() throws Exception {
        for (int nn = 14; nn <= 18; nn++) {
            String screen = "Audio2798" + nn;
            Class<? extends IntentService> manager = manager(screen);
            // Each manager gets its screen's template as its current playlist before EXPAND.
            setCurrentPlaylist(manager, template(screen));

            Intent expand = managerIntent(screen, "EXPAND");
            expand.putExtra(EXTRA + "FILES_RES_ID", resource(screen + "_track_files"));
            expand.putExtra(EXTRA + "TITLES_RES_ID", resource(screen + "_track_titles"));
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", resource(screen + "_track_descriptions"));
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", resource(screen + "_track_types"));
            expand.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            handle(manager, expand);

            // The greedy ".*(Audio)" strips everything before the screen name. For example, the
            // full action becomes "Audio279814.PlaylistManager.broadcast.PLAYLIST_SAVED", which
            // also checks that the screen name is in the action.
            assertEquals(screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast(screen).getAction().replaceFirst(".*(Audio)", "$1"));
            Playlist expanded = getCurrentPlaylist(manager);
            // Two asset tones, the live stream, and the feed's two remote tones.
            assertEquals(5, expanded.size());
            assertEquals(screen, expanded.folder);
            // Indexes 3 and 4 are the feed's tones, tones/NN_1.wav and tones/NN_2.wav. For
            // example, screen 15 gives tones/15_1.wav and tones/15_2.wav.
            assertEquals("http://localhost:8642/tones/" + nn + "_1.wav", expanded.getUri(3));
            assertEquals("http://localhost:8642/tones/" + nn + "_2.wav", expanded.getUri(4));
            assertEquals(true, expanded.getItem(2).streamInfo.isLive());

            // Clearing the current playlist means the loaded playlist can only come from the saved
            // file.
            setCurrentPlaylist(manager, null);
            Intent load = managerIntent(screen, "LOAD");
            load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
            // 86400000 ms is 24 hours, so the file just written is within the age limit.
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            handle(manager, load);

            // ".*\\." strips up to the last dot, leaving only "PLAYLIST_LOADED".
            assertEquals("PLAYLIST_LOADED", lastBroadcast(screen).getAction().replaceFirst(".*\\.", ""));
            Playlist loaded = getCurrentPlaylist(manager);
            assertEquals(expanded.size(), loaded.size());
            for (int i = 0; i < expanded.size(); i++) {
                assertEquals(true, AudioItem.isSameTrack(expanded.getItem(i), loaded.getItem(i)));
                assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
            }
            assertEquals(true, loaded.isSamePlaylist(expanded));
        }
    }

    @Test
    public void loadTellsAMissingAStaleAndAFreshFileApart() throws Exception {
        String screen = "Audio279814";
        setCurrentPlaylist(Audio279814_PlaylistManager.class, null);
        Intent load = managerIntent(screen, "LOAD");
        load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");

        handle(Audio279814_PlaylistManager.class, load);
        assertEquals(screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", shortAction(lastBroadcast(screen)));
        assertEquals("NOT_FOUND", lastBroadcast(screen).getStringExtra(EXTRA + "STATUS"));

        Playlist saved = template(screen);
        new Playlist.PlaylistFile(saved).write(app, screen + "_playlist.json");
        File file = app.getFileStreamPath(screen + "_playlist.json");
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        handle(Audio279814_PlaylistManager.class, load);
        assertEquals("STALE", lastBroadcast(screen).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio279814_PlaylistManager.getCurrentPlaylist());

        file.setLastModified(System.currentTimeMillis());
        handle(Audio279814_PlaylistManager.class, load);
        assertEquals(screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED", shortAction(lastBroadcast(screen)));
        assertEquals(true, saved.isSamePlaylist(Audio279814_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio279814_PlaylistManager.getStatus(app));
    }

    @Test
    public void aFileThatHoldsNoPlaylistEndsTheLoadAsALoadingError() throws Exception {
        for (int nn = 14; nn <= 18; nn++) {
            String screen = "Audio2798" + nn;
            // Two contents are tried for every screen: an empty file and a JSON object cut short.
            // Both must end as PLAYLIST_NOT_LOADED with ERROR_LOADING.
            for (String content : new String[]{"", "{\"id\":"}) {
                OutputStream out = app.openFileOutput(screen + "_playlist.json", 0);
                out.write(content.getBytes("UTF-8"));
                out.close();
                Intent load = managerIntent(screen, "LOAD");
                load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
                handle(manager(screen), load);
                assertAnswered(screen, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
            }
        }
    }

    @Test
    public void anExpandWithoutOneOfItsArraysEndsAsAnExpandingError() throws Exception {
        for (int nn = 14; nn <= 18; nn++) {
            String screen = "Audio2798" + nn;
            setCurrentPlaylist(manager(screen), template(screen));
            Intent expand = managerIntent(screen, "EXPAND");
            expand.putExtra(EXTRA + "FILES_RES_ID", resource(screen + "_track_files"));
            expand.putExtra(EXTRA + "TITLES_RES_ID", resource(screen + "_track_titles"));
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", resource(screen + "_track_descriptions"));
            handle(manager(screen), expand);
            assertAnswered(screen, "ERROR", "ERROR_EXPANDING");
        }
    }

    @Test
    public void anUnreachableFeedLeavesTheOtherEntries() throws Exception {
        // Binding to port 0 picks a free port, and closing it straight away leaves a port that
        // refuses connections.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        String nowhere = "http://localhost:" + closed.getLocalPort() + "/feed.xml";
        closed.close();

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio279815/test", "test");
        Playlist playlist = expander.expand(new String[]{"sms_tune.wav", nowhere, "http://localhost:8642/feeds/Audio279815.xml"},
                new String[]{"SMS Tune", "Nowhere", "More"}, new String[]{"", "", ""},
                new String[]{"asset", "feed", "feed"}).build();

        // 3 = 1 asset + 0 from the unreachable feed + 2 from the working feed, so index 1 is the
        // working feed's first tone.
        assertEquals(3, playlist.size());
        assertEquals("sms_tune.wav", playlist.getUri(0));
        assertEquals("http://localhost:8642/tones/15_1.wav", playlist.getUri(1));
    }

    /**
     * For example, "Audio279814" gives the path "Audio279814/playlist_765243_417767_279814",
     * because substring(5) drops "Audio". It also gives an AUTOMATIC source and the screen's class
     * name in this package.
     */
    private Playlist template(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = screen + "/playlist_765243_417767_" + screen.substring(5);
        expander.source = Playlist.Source.AUTOMATIC;
        expander.className = getClass().getPackage().getName() + "." + screen;
        return expander.build();
    }

    /**
     * The manager class is named after the screen with "_PlaylistManager" appended, in the test's
     * own package.
     */
    private Class<? extends IntentService> manager(String screen) throws Exception {
        return Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    /**
     * The manager's last broadcast and the status it stored.
     */
    private void assertAnswered(String screen, String broadcast, String status) {
        assertEquals(screen + ".PlaylistManager.broadcast." + broadcast, shortAction(lastBroadcast(screen)));
        assertEquals(status, lastBroadcast(screen).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, app.getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap." + screen + ".PlaylistManager", 0).getString("STATUS", null));
    }

    private int resource(String name) {
        // getIdentifier returns 0 when no array of that name exists.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    private static Intent managerIntent(String screen, String action) {
        return new Intent("com.beldavan.ringthonenokiajadul.terlengkap." + screen + ".PlaylistManager.action." + action);
    }

    /**
     * Each call builds a new instance, so only static state carries from one intent to the next.
     * onHandleIntent is invoked through reflection so it runs to completion on the test thread.
     */
    private static void handle(Class<? extends IntentService> manager, Intent intent) throws Exception {
        IntentService service = Robolectric.buildIntentService(manager, intent).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /**
     * The setter is private and static, so it is made accessible and invoked with a null receiver.
     * A null playlist clears it.
     */
    private static void setCurrentPlaylist(Class<?> manager, Playlist playlist) throws Exception {
        Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    private static Playlist getCurrentPlaylist(Class<?> manager) throws Exception {
        Method get = manager.getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        return (Playlist) get.invoke(null);
    }

    /**
     * Returns the most recent broadcast from the whole test's list, so it reflects whichever
     * intent was handled last. The get throws if nothing was broadcast.
     */
    private Intent lastBroadcast(String screen) {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertNotNull(broadcasts);
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String shortAction(Intent intent) {
        // Removes the package prefix, turning the full action into a form like
        // "Audio279814.PlaylistManager.broadcast.PLAYLIST_LOADED".
        return intent.getAction().replace("com.beldavan.ringthonenokiajadul.terlengkap.", "");
    }
}
