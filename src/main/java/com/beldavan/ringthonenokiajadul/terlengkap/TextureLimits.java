package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * The largest bitmap a hardware accelerated canvas takes, recorded by MaxTextureSizeLinearLayout.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
