package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * The download cache's entries, by the track's address. The setters add an entry that is missing.
 */
public interface CacheStore {

    interface CacheListener {
        void onStatusChanged(String fromURI, CacheItem.CacheState status);
    }

    CacheItem getItem(String fromURI);

    String getCacheFolder();

    void setListener(CacheListener listener);

    void setProgress(String fromURI, int progress);

    void setItemState(String fromURI, int progress, CacheItem.CacheState status);

    void setStatus(String fromURI, CacheItem.CacheState status);

    void setPath(String fromURI, String path);

    void setCached(String fromURI, boolean cached);

    boolean hasItem(String fromURI);

    boolean isCached(String fromURI);

    CacheItem.CacheState getStatus(String fromURI);

    String getPath(String fromURI);

    /**
     * The name of the track's file in the cache folder.
     */
    String getFileName(String fromURI);

    /**
     * The path that the track's file takes in the cache folder.
     */
    String createPath(String fromURI);
}
