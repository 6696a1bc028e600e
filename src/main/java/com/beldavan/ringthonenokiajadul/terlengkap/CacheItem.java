package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * One track's entry in the download cache.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is in the cache.
     */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /**
     * Where the track was left, for a restart from the cache.
     */
    public int progress;
    public String path = "";

    /**
     * The one item of a track that the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
