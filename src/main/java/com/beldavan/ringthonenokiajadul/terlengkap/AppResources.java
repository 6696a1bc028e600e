package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * The app's resource arrays that custom views read by index.
 */
final class AppResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
