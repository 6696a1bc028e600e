/*
 * Opens the Audio279818 screen through ScreenHost and checks that its first tone plays unasked and
 * that a tapped row replaces it. It also checks what the track-info dialog shows: tags registered
 * on Robolectric's metadata retriever for the remote tone on row 3, and the bitrate line in the
 * status for row 2.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Audio279818 where its code differs from Audio279814's, driven as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio279818Test {
    private ScreenHost host;
    private Audio279818 screen;

    @Before
    public void openFromHome() throws Exception {
        host = new ScreenHost();
        screen = host.openFromHome(Audio279818.class).get();
    }

    @Test
    public void opensFromHomePlaysTheFirstToneThenATappedOne() throws Exception {
        host.waitUntilPlaying();
        assertEquals("Chime", host.player.getCurrentItem().title);
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Bleep", host.player.getCurrentItem().title);
        assertEquals("Bleep", ((TextView) screen.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void trackInfoShowsTheTagsOfATone() throws Exception {
        // The host's tags for the remote tone.
        DataSource tone = DataSource.toDataSource("http://localhost:8642/tones/18_1.wav", new HashMap<String, String>());
        // ShadowMediaMetadataRetriever keys metadata by DataSource, so these tags are found only
        // if the dialog reads exactly this URL, the one row 3 plays.
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nokia");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1994");

        Dialog dialog = host.trackInfo(screen, 3);
        assertTrue(dialog.isShowing());
        // The expected title comes from the player's own playlist item 3, so the test does not
        // repeat the tone's title.
        assertEquals(host.player.getPlaylist().getItem(3).title, ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("Nokia", ((TextView) dialog.findViewById(R.id.artist_text)).getText());
        assertEquals("1994", ((TextView) dialog.findViewById(R.id.year_text)).getText());
    }

    @Test
    public void trackInfoShowsTheStreamsStatus() throws Exception {
        // Row 2 is the screen's stream entry, and its status goes into the shoutcast_text view.
        Dialog dialog = host.trackInfo(screen, 2);
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // Only containment is checked, so other status text may surround the metadata_bitrate line
        // formatted with 64. The status string is passed as the failure message to show what was
        // actually there.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
    }
}
