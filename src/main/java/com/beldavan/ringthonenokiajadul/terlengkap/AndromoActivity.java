package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: sets the screen's layout through its setContentView() hook, makes
 * R.id.toolbar the action bar, and takes Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which looks this device can show.
     */
    public static class ActivityHelper {
        public boolean supportsStyle(Context context, String style) {
            return !"material".equals(style) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * The screen has inflated its menu; the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A toolbar colour taken from the screen's art, and the text colour that reads on it.
     */
    protected void onToolbarSwatchReady(int swatchColorRgb, int textColorRgb) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
