/*
 * Opens a store page for a link read from a string resource, checking in turn for the Amazon
 * store, a store override, and otherwise Google Play. Each branch hands MarketUtils.openLink a
 * pair of URIs built from the same link.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Context;
import android.widget.Toast;

public class Market236152 {

    /**
     * Opens the store link configured in the Market236152_sublink resource.
     *
     * @param context The context used to read the resource and start the store.
     */
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market236152_sublink);
        if (MarketUtils.isAmazonStore()) {
            String appId = MarketUtils.getAmazonAppId(link);
            // An empty app id gives the user a toast instead of opening anything.
            if (appId.length() > 0) {
                MarketUtils.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.hasStoreOverride()) {
            String uri = MarketUtils.getStoreOverrideUri(context, link);
            // A null or empty override URI opens nothing and shows no message.
            if (uri != null && !uri.equals("")) {
                MarketUtils.openLink(context, uri, uri);
            }
        } else {
            MarketUtils.openLink(context, "market://" + link,
                    link.startsWith("details?") || link.startsWith("developer?") ?
                            "http://play.google.com/store/apps/" + link :
                            link.startsWith("dev?") ?
                                    "https://play.google.com/store/apps/" + link :
                                    "http://play.google.com/store/" + link);
        }
    }
}
