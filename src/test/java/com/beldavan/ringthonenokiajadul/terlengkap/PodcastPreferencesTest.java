/*
 * Drives the PodcastPreferences screen under Robolectric. The play-mode list's summary and the
 * stored default must follow the user's choice, and the up item must finish the activity.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void aChosenPlayModeShowsAsSummaryAndIsTheDefault() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
        // Before any choice, the list shows the stream label and the default play mode reads
        // STREAM.
        assertEquals(activity.getString(R.string.play_mode_stream), playMode.getSummary());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // What the list dialog does with the user's choice.
        if (playMode.callChangeListener("DOWNLOAD")) {
            // The value is stored only if the change listener accepts it, the same gate the list
            // dialog applies before saving.
            playMode.setValue("DOWNLOAD");
        }

        // getSummary gives a CharSequence, so it is turned into a String to compare with the
        // label.
        assertEquals(activity.getString(R.string.play_mode_download), playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // android.R.id.home is the item id that the action bar's up button sends.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(up);
        assertTrue(activity.isFinishing());
    }
}
