/*
 * Opens HomeActivity and checks that its list has one row per home_entries string. It then taps
 * the preferences entry and checks that this starts PodcastPreferences.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsItsEntriesAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String[] entries = home.getResources().getStringArray(R.array.home_entries);
        assertEquals(entries.length, list.getAdapter().getCount());
        // The entry is found by its string rather than a fixed position, so reordering
        // home_entries does not break the test. If the string is missing, indexOf gives -1 and the
        // lookups that follow fail.
        int preferences = java.util.Arrays.asList(entries).indexOf(home.getString(R.string.options_menu_preferences));
        assertEquals(home.getString(R.string.options_menu_preferences), list.getAdapter().getItem(preferences));

        // Clicks with no view, using the position as the row id as well.
        list.performItemClick(null, preferences, preferences);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
    }
}
