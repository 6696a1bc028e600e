/*
 * Keeps one CacheItem per source address in a HashMap. The setters create an entry on first use,
 * while the getters never add one. Only status changes reach the listener, through setStatus.
 * toJson and fromJson turn the map into an object keyed by address, each holding cached, state,
 * progress and path. The Parcelable methods carry that same JSON string, so a parcel round trip is
 * a JSON round trip.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's entries in memory. It travels to AudioCacheSaver in an intent and is
 * written to and read from a file as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * The one map that stands for no cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Not written to JSON or the parcel, so a map read back from either has no listener.
     */
    private CacheListener listener;

    @Override
    public CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        // An unknown address yields CacheItem.empty() rather than null and adds nothing to the
        // map; all writes go through entry().
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's own folder on the external storage, which needs no permission.
     */
    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.beldavan.ringthonenokiajadul.terlengkap/files/audio_cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the address's entry, putting a fresh CacheItem in the map first if there is none.
     */
    private CacheItem entry(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fromURI, item);
        }
        return item;
    }

    @Override
    public void setProgress(String fromURI, int progress) {
        entry(fromURI).progress = progress;
    }

    @Override
    public void setItemState(String fromURI, int progress, CacheItem.CacheState status) {
        entry(fromURI).progress = progress;
        setStatus(fromURI, status);
    }

    @Override
    public void setStatus(String fromURI, CacheItem.CacheState status) {
        CacheItem item = entry(fromURI);
        // Setting the state it already has does nothing, so the listener hears each change once.
        // setItemState reaches the listener the same way.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromURI, status);
            }
        }
    }

    @Override
    public void setPath(String fromURI, String path) {
        entry(fromURI).path = path;
    }

    @Override
    public void setCached(String fromURI, boolean cached) {
        entry(fromURI).cached = cached;
    }

    @Override
    public boolean hasItem(String fromURI) {
        return items.containsKey(fromURI);
    }

    @Override
    public boolean isCached(String fromURI) {
        return getItem(fromURI).cached;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromURI) {
        return getItem(fromURI).state;
    }

    @Override
    public String getPath(String fromURI) {
        return getItem(fromURI).path;
    }

    /**
     * The address's last part, after a hash of the whole address that keeps equal names apart.
     */
    @Override
    public String getFileName(String fromURI) {
        String name = fromURI.substring(fromURI.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hashCode of the whole address goes in front, so two addresses ending in the same
        // name usually get different files; addresses whose hashes collide and whose names match
        // would share one.
        return Integer.toHexString(fromURI.hashCode()) + "_" + name;
    }

    @Override
    public String createPath(String fromURI) {
        return new File(getCacheFolder(), getFileName(fromURI)).getPath();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("cached", item.cached)
                    .put("state", item.state.name())
                    .put("progress", item.progress)
                    .put("path", item.path));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            // Each entry must hold all four fields; a missing one makes the getter throw a
            // JSONException.
            JSONObject itemJson = json.getJSONObject(uri);
            CacheItem item = map.entry(uri);
            item.cached = itemJson.getBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(itemJson.getString("state"));
            item.progress = itemJson.getInt("progress");
            item.path = itemJson.getString("path");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole map goes into the parcel as one JSON string. A JSONException becomes an
            // IllegalStateException because writeToParcel declares no checked exceptions.
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads back the single string written by writeToParcel and rebuilds the map
                // through fromJson.
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
