/*
 * Settings screen that hosts PodcastPreferencesFragment in its layout, sets up a toolbar as the
 * action bar with an up button, and reports stops to AdManager. getDefaultPlayMode reads the play
 * mode that the fragment's DEFAULT_PLAY_MODE list preference stores in the default shared
 * preferences.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when no value is stored; valueOf throws if the stored string names no
     * PlayMode constant.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            playMode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // Replacing the container's content means a recreated activity ends up with one fragment
        // in it rather than a stack of them.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the layout has one; otherwise the theme's
        // action bar, if any, is set up below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.invalidateOptionsMenu();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The activity closes, but the call still falls through to super and returns its result.
        if (item.getItemId() == android.R.id.home) {
            // up button in the action bar closes this screen
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop so AdManager sees each stop of this screen.
        AdManager.onActivityStop(this);
    }
}
