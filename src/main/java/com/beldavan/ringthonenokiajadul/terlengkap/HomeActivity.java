/*
 * Shows the home_entries array as a list and, on a tap, looks up the class name at the same
 * position in home_classes, so the two arrays must be parallel.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen, parent of the audio screens: lists the app's entries and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_entries)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String className = getResources().getStringArray(R.array.home_classes)[position];
        // The entry naming Market236152 is not started as an activity; its runIntent is called
        // with this screen instead.
        if (Market236152.class.getName().equals(className)) {
            new Market236152().runIntent(this);
        } else {
            // Any other name is started as an activity in this app's own package.
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
