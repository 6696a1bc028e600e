package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * How a remote track is played by default (the DEFAULT_PLAY_MODE preference): streamed, or
 * downloaded to the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
