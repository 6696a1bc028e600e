/*
 * Checks how Playlist moves between tracks under its repeat and shuffle modes, and that an
 * AudioItem survives a Parcel round trip. Each test builds its playlist through PlaylistExpander.
 * The expander takes parallel arrays of files, titles, descriptions and source types. The tests
 * then read positions back through next, previous and getCurrentIndex.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three asset tones with empty descriptions at indexes 0 to 2, built with no repeat or shuffle
     * mode set.
     */
    private static Playlist threeTones() {
        return new Playlist.PlaylistExpander("Audio279814/test", "test")
                .expand(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                        new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"})
                .build();
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist playlist = threeTones();
        // A fresh playlist sits before its first track, so the first manual next succeeds and
        // lands on index 0.
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // With repeat off, previous at index 0 has nowhere to go and returns false.
        assertFalse(playlist.previous());
        playlist.next(Playlist.Trigger.MANUAL);
        playlist.next(Playlist.Trigger.END_OF_TRACK);
        assertEquals(2, playlist.getCurrentIndex());
        // At the last track, an end-of-track next returns false and leaves the index at 2 instead
        // of wrapping.
        assertFalse(playlist.next(Playlist.Trigger.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneReplaysOnlyWhenATrackEnds() {
        Playlist playlist = threeTones();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.Trigger.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 when the track ends, but a manual next still moves on,
        // wrapping from 2 to 0.
        assertTrue(playlist.next(Playlist.Trigger.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTones();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        // next returns false once the shuffled order is used up. Set.add returns false on a
        // repeat, so an index seen twice fails the test. Three entries therefore mean each track
        // came exactly once.
        while (playlist.next(Playlist.Trigger.END_OF_TRACK)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
    }

    @Test
    public void anAudioItemCrossesAParcel() {
        // Item 3 is the stream, the only entry whose source type is not asset.
        AudioItem stream = threeTonesAndAStream().getItem(3);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(stream, 0);
        // Rewinds to the start so the read begins where the write began; reading from the end
        // would find no data.
        parcel.setDataPosition(0);
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());

        assertTrue(read.isSameTrack(stream));
        assertTrue(read.streamInfo.isLive());
        assertTrue(read.isDownloadable());
        assertFalse(read.isAsset());
        assertEquals("Live tones", read.description);
    }

    @Test
    public void aListWithAFeedIsExpandable() {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio279814_track_types, R.array.Audio279814_track_files));
    }

    private static Playlist threeTonesAndAStream() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio279814/test", "test");
        // The fourth entry is a live stream at a local address, with source type "stream" and its
        // own description.
        expander.expand(new String[]{"a.wav", "b.wav", "c.wav", "http://localhost:8642/stream"},
                new String[]{"A", "B", "C", "Live"}, new String[]{"", "", "", "Live tones"},
                new String[]{"asset", "asset", "asset", "stream"});
        return expander.build();
    }
}
