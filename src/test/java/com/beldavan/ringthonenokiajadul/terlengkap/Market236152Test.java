/*
 * Tests the store entry in three cases. When no activity handles market links, tapping it on the
 * home screen starts the web details link. When a fake store activity with a market filter is
 * registered in Robolectric's package manager, runIntent starts the market link. With the store
 * flag set and a sublink that has no app id, runIntent starts nothing and shows the
 * unable_to_open_market_link toast. The flag is static, so it is reset after every test.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Market236152Test {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void storeSettingsOff() {
        // The third test sets this static flag, so it must be reset to keep other tests on the
        // default path.
        MarketUtils.amazonStore = false;
    }

    @Test
    public void theHomeScreensStoreEntryOpensTheWebLinkWhenNoStoreAppHandlesTheMarketLink() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The store entry is found by its title in home_entries, not by a fixed position.
        int store = Arrays.asList(home.getResources().getStringArray(R.array.home_entries))
                .indexOf(home.getString(R.string.Market236152_title));
        list.performItemClick(null, store, store);

        // No store activity is registered in this test, so the started intent must be ACTION_VIEW
        // on the http details link.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.beldavan.ringthonenokiajadul.terlengkap",
                intent.getDataString());
    }

    @Test
    public void opensTheMarketLinkWhenAStoreAppHandlesIt() {
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        // The activity and its VIEW, DEFAULT, market filter let the package manager resolve market
        // links, which is what switches runIntent to the market scheme.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);

        new Market236152().runIntent(app);

        assertEquals("market://details?id=com.beldavan.ringthonenokiajadul.terlengkap",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAmazonBuildWithoutAnAppIdOnlyShowsAToast() {
        MarketUtils.amazonStore = true;
        // This sublink names a developer page and has no id for an app, so with the flag set the
        // expected result is a toast and no started activity.
        new Market236152().runIntent(withSublink("developer?id=Beldavan"));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    /** The app as a build whose Market236152_sublink is the given link. */
    private Context withSublink(final String link) {
        // Returns the given link for Market236152_sublink and the app's own string for every other
        // id.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market236152_sublink ? link : super.getString(id);
            }
        };
        final ContextWrapper appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // The override reaches runIntent only through getApplicationContext().getResources().
        // Resources read from this outer context itself are still the app's own.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        };
    }
}
