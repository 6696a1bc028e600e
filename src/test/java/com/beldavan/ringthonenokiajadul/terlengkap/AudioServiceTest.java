/*
 * Drives AudioService with the screen's playlist. It binds with the START action, takes the
 * instance from the binder, sets the Audio279814 playlist from index 0 with autoplay off, and
 * sends each command through onStartCommand. After every command it idles the main looper so the
 * broadcasts the service posts arrive before the checks. The checks read the collected
 * STATE_CHANGED history, the latest broadcast of a given kind, and the service's own getters.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven as the screens drive it: bound with the START action, commands by intent.
 * The host tells Robolectric's MediaPlayer that every source lasts three seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE = "com.beldavan.ringthonenokiajadul.terlengkap";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithTheScreensPlaylist() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        // The binder's serviceRef gives back the instance the tests use, replacing the one built
        // here.
        Intent start = new Intent(PACKAGE + ".audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, start).create().get();
        service = ((ServiceBinder<AudioService>) service.onBind(start)).serviceRef.get();

        // Built from the same four resource arrays and path the screen uses, so indexes 0 to 2
        // match the screen's tones and stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio279814/playlist_765243_417767_279814";
        playlist = expander.addTracks(app, R.array.Audio279814_track_files, R.array.Audio279814_track_titles,
                R.array.Audio279814_track_descriptions, R.array.Audio279814_track_types).build();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        // With autoplay off, nothing plays until a play command is sent.
        service.setAutoPlay(false);
    }

    /**
     * A trackIndex of -2 sends no TRACK_INDEX extra. Any other value, even -1, is put in the
     * intent. The idle delivers the broadcasts that the command posted.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != -2) {
            intent.putExtra(PACKAGE + ".extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the STATE extra of every STATE_CHANGED broadcast, in the order sent, so the list
     * covers every command in the test so far.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(PACKAGE + ".broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(PACKAGE + ".extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the most recent broadcast with that suffix, or null if none was sent.
     */
    private Intent last(String broadcast) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(PACKAGE + ".broadcast." + broadcast)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void playsAnAssetTonePausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        // Playing item 0 must give exactly Preparing and then Playing, with no other states
        // between them.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Nokia Tune", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT"));
        assertEquals("Nokia Tune", service.getNowPlayingText());
        // The provider reports 3000 ms, and getDuration returns 3, so the duration is read in
        // seconds.
        assertEquals(3, service.getDuration());

        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        // The Paused broadcast carries the current item as a parcelable extra, and it must be the
        // same track as playlist item 0.
        AudioItem paused = last("STATE_CHANGED").getParcelableExtra(PACKAGE + ".extra.CURRENT_ITEM");
        assertTrue(paused.isSameTrack(playlist.getItem(0)));

        // The play button sends the current index.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        // A stopped service reports its position as -1, not 0.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem().isSameTrack(playlist.getItem(1)));
        send(service.getPreviousAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        send(service.getStopAction(), -2);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void seekingReportsTheNewPosition() {
        send(service.getPlayAction(), 0);
        // The position comes back as 2 both in the POSITION_CHANGED extra and from
        // getCurrentPosition, the same scale in which getDuration gave 3.
        service.seekTo(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, last("POSITION_CHANGED").getIntExtra(PACKAGE + ".extra.SEEK_POSITION", -1));
        assertEquals(2, service.getCurrentPosition());
    }

    @Test
    public void aSourceThatCannotBeOpenedGivesAnError() {
        // A one-item asset playlist whose file does not exist. Play must leave the service stopped
        // and broadcast ERROR with the unable_to_play text built from the title "Missing".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio279814/missing", "missing");
        service.setPlaylist(expander.expand(new String[]{"no_such_tone.wav"}, new String[]{"Missing"},
                new String[]{""}, new String[]{"asset"}).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play, "Missing"),
                last("ERROR").getStringExtra(PACKAGE + ".extra.ERROR_MESSAGE"));
    }
}
