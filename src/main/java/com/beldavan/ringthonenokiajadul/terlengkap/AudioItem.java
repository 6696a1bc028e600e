package com.beldavan.ringthonenokiajadul.terlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a tone in the app's assets (uri is its name in the playlist's folder),
 * or a remote file or live stream (uri is its address).
 */
public class AudioItem implements Parcelable {

    /**
     * Whether the track is a live stream, which has no end, no length and is never downloaded.
     */
    public enum StreamInfo {
        FILE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", false, StreamInfo.FILE);

    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public StreamInfo streamInfo;
    private final boolean asset;

    AudioItem(String uri, String title, boolean asset, StreamInfo streamInfo) {
        this.uri = uri;
        this.title = title;
        this.asset = asset;
        this.streamInfo = streamInfo;
    }

    /**
     * The one empty item; callers compare with it by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return asset;
    }

    /**
     * True for a track at a network address.
     */
    public boolean isDownloadable() {
        return !asset && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True when the address is worth sharing: the track is on the web.
     */
    public boolean showsUri() {
        return isDownloadable();
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && asset == other.asset && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeInt(asset ? 1 : 0);
        out.writeString(streamInfo.name());
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readInt() != 0,
                    StreamInfo.valueOf(in.readString()));
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
