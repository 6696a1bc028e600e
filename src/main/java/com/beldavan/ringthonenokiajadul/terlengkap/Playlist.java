/*
 * Keeps a playlist's tracks with a current index and a shuffled order, and moves through them by
 * step, which reads either the identity order or the shuffled one depending on shuffleMode.
 * PlaylistExpander builds instances from resource arrays and fetched RSS feeds, putting each
 * feed's items in place of the feed entry. PlaylistFile saves and restores a playlist, with its
 * order and current index, as JSON in the app's private files. checkState guards the
 * main-thread-only sharing with the player.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the order that next() and previous() follow
 * and the repeat mode. The screen and AudioService share one instance, and so its current index.
 * <p>
 * A playlist is built from four parallel arrays (files, titles, descriptions, track types). A
 * track type is one of "asset" (a tone in the app's assets, in the playlist's folder), "remote"
 * (a file at a web address), "stream" (a live stream) or "feed" (a podcast feed whose entries
 * become remote tracks when the playlist is expanded).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Where the playlist's entries come from: the app's own resource arrays.
     */
    public enum Source {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum Trigger {
        MANUAL,
        END_OF_TRACK
    }

    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_FEED = "feed";

    public final String id;
    public final String name;
    /**
     * The assets folder of the playlist's asset tones.
     */
    public final String folder;
    public final String className;
    public final Source source;
    public final String[] files;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;
    /**
     * Chooses whether step follows the stored order or the identity order; switching it does not
     * reshuffle, shuffle() makes a new order.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Read by next and step: OFF stops at both ends, ONE_TRACK repeats only when a track ends,
     * ALL_TRACKS wraps.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The player's state when the playlist was last handed over; never null.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The public arrays hold the entries the items were built from; a feed entry can stand for
     * many items, so entry indices need not match item indices.
     */
    private final List<AudioItem> items;
    /**
     * The shuffled order: order[n] is the index of the n-th track to play.
     */
    private int[] order;
    /**
     * -1 means no current track; otherwise a valid item index, as setCurrentIndex and step keep it
     * in range.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, String folder, String className, Source source, String[] files,
             String[] titles, String[] descriptions, String[] trackTypes, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.className = className;
        this.source = source;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        this.items = items;
        // Starts as the identity permutation, so order is usable before any shuffle.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Playlists are shared with AudioService without locks: they are only touched on the main
     * thread.
     */
    public static void checkState() {
        // Throws instead of locking, so a call from a worker thread fails at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist shared with the player is used off the main thread");
        }
    }

    /**
     * True when the resource arrays name a feed, which the playlist manager must fetch.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so a type without a matching file is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * The track at index, or null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        // Unlike getItem, no range check: an invalid index throws IndexOutOfBoundsException.
        return items.get(index).uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Values out of range other than -1 are ignored and keep the old index.
        if (isValidIndex(index) || index == -1) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when the list holds the same track twice.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compared by exact uri; a null argument finds nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. When a track ends under ONE_TRACK it stays on that
     * track; past the last track it wraps unless repeat is OFF, when it stays and returns false.
     */
    public boolean next(Trigger trigger) {
        // A manual next always moves, and with no current track even ONE_TRACK steps to the first
        // track.
        if (currentIndex != -1 && trigger != Trigger.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order; before the first it wraps unless repeat is OFF,
     * when it stays and returns false.
     */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int direction) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, either direction starts at the first track in play order, so
        // previous() also begins at the top.
        if (currentIndex == -1) {
            currentIndex = playOrder()[0];
            return true;
        }
        // With 4 tracks in sequential order and current index 3, next gives position 4, which
        // equals size; ALL_TRACKS wraps it to (4+4)%4 = 0, while OFF returns false and stays on 3.
        // previous from position 0 gives -1, which wraps to (-1+4)%4 = 3.
        int position = positionOf(currentIndex) + direction;
        if (position < 0 || position == items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = (position + items.size()) % items.size();
        }
        currentIndex = playOrder()[position];
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        Random random = new Random();
        // Fisher-Yates: each position from the end swaps with a random one at or before it, so
        // every permutation is possible.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (currentIndex != -1) {
            // Swaps the current track into position 0, so after a shuffle next() plays the rest in
            // random order and previous() is already at the start.
            int position = 0;
            while (order[position] != currentIndex) {
                position++;
            }
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored orders even when shuffle is off, as the order is kept either way.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * True for another copy of the same playlist, such as the one the manager loaded or expanded.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Equal ids count as the same playlist even for different instances or contents; matches
        // needs the very instance.
        return other != null && id.equals(other.id);
    }

    /**
     * True for this very instance.
     */
    public boolean matches(Playlist other) {
        return this == other;
    }

    private int[] playOrder() {
        // Shuffle returns the stored array itself; sequential mode builds a new identity array on
        // every call.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private int positionOf(int index) {
        int[] playOrder = playOrder();
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist: a screen from its four resource arrays (addTracks), a playlist manager
     * from a template's entries and the resource arrays, fetching each feed (expand).
     */
    public static class PlaylistExpander {
        /**
         * The playlist's id: its assets folder, "/", its name.
         */
        public String path;
        public String name;
        public String className;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        /**
         * The remote tracks of each fetched feed, by the feed's entry index.
         */
        private final Map<Integer, List<AudioItem>> feedItems = new HashMap<>();
        private volatile boolean cancelled;
        /**
         * running and pending are volatile because expand runs on one thread while other threads
         * read them.
         */
        private volatile boolean running;
        private volatile boolean pending;
        /**
         * The feed connection being read, so that cancel on another thread can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            // An expander built from a screen records its class name and leaves path null; path
            // must be set before build, which splits it.
            this.className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int trackTypesResId) {
            Resources resources = context.getResources();
            append(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
            return this;
        }

        /**
         * Adds the entries and fetches every feed among them. A feed that cannot be fetched adds
         * no tracks; cancel() stops at once.
         */
        public PlaylistExpander expand(String[] newFiles, String[] newTitles, String[] newDescriptions,
                                       String[] newTrackTypes) {
            running = true;
            try {
                // Remembers where the new entries start, so only feeds among them are fetched and
                // earlier entries keep their results.
                int first = files.length;
                append(newFiles, newTitles, newDescriptions, newTrackTypes);
                for (int i = first; i < files.length && !cancelled; i++) {
                    if (TYPE_FEED.equals(trackTypes[i])) {
                        try {
                            // Keyed by the entry's index in the combined arrays, the same index
                            // that build walks.
                            feedItems.put(i, fetchFeed(files[i]));
                        } catch (IOException | XmlPullParserException e) {
                            // A failed feed is logged and left out of feedItems, so build adds
                            // nothing for it.
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                running = false;
                // pending is set only when the run was not cancelled; a cancelled expand leaves it
                // false.
                pending = !cancelled;
            }
            return this;
        }

        public Playlist build() {
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                // An entry without a type counts as remote; titles and descriptions missing at
                // that index become empty strings.
                String type = i < trackTypes.length ? trackTypes[i] : TYPE_REMOTE;
                if (TYPE_FEED.equals(type)) {
                    // A feed entry expands in place: its fetched items are inserted where the
                    // entry stood, keeping list order.
                    List<AudioItem> fetched = feedItems.get(i);
                    if (fetched != null) {
                        items.addAll(fetched);
                    }
                } else {
                    AudioItem item = new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            TYPE_ASSET.equals(type),
                            TYPE_STREAM.equals(type) ? AudioItem.StreamInfo.LIVE : AudioItem.StreamInfo.FILE);
                    item.description = i < descriptions.length ? descriptions[i] : "";
                    items.add(item);
                }
            }
            int slash = path.lastIndexOf('/');
            // The id splits at its last slash: "tones/classic" gives folder "tones" and, when name
            // is null, the name "classic"; an id without a slash gives an empty folder and the
            // whole id as name.
            Playlist playlist = new Playlist(path, name != null ? name : path.substring(slash + 1),
                    slash >= 0 ? path.substring(0, slash) : "", className, source, files, titles,
                    descriptions, trackTypes, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled while the current index is still -1, so the whole order is random.
                playlist.shuffle();
            }
            // Building consumes the pending result.
            pending = false;
            return playlist;
        }

        public void cancel() {
            // The flag stops the entry loop and the parser loop at their next check; the live
            // connection, if any, is also disconnected.
            cancelled = true;
            // Copied to a local so fetchFeed clearing the field on another thread cannot null it
            // between the check and the call.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True while feeds are being fetched.
         */
        public boolean isRunning() {
            return running;
        }

        /**
         * True once the feeds are fetched, until the playlist is built.
         */
        public boolean isPending() {
            return pending;
        }

        private void append(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTrackTypes) {
            files = concat(files, newFiles);
            titles = concat(titles, newTitles);
            descriptions = concat(descriptions, newDescriptions);
            trackTypes = concat(trackTypes, newTrackTypes);
        }

        private static String[] concat(String[] a, String[] b) {
            // A null first array counts as empty; the second must not be null.
            if (a == null) {
                a = new String[0];
            }
            String[] both = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, both, a.length, b.length);
            return both;
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes a remote track, with the item's
         * title and description.
         */
        private List<AudioItem> fetchFeed(String address) throws IOException, XmlPullParserException {
            List<AudioItem> fetched = new ArrayList<>();
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            connection = http;
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + address);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(http.getInputStream(), null);
                String uri = null, title = "", description = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Reset at each item start, so values from the channel header or the
                        // previous item do not carry over.
                        uri = null;
                        title = description = "";
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        // nextText reads the element's text and leaves the parser on its end tag.
                        title = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                        description = parser.nextText().trim();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && uri != null) {
                        AudioItem item = new AudioItem(uri, title, false, AudioItem.StreamInfo.FILE);
                        item.description = description;
                        fetched.add(item);
                    }
                }
            } finally {
                // Cleared before disconnecting, so cancel no longer sees this connection.
                connection = null;
                http.disconnect();
            }
            return fetched;
        }
    }

    /**
     * A playlist saved as JSON in the app's files.
     */
    public static class PlaylistFile {
        public enum AbortReason {
            NONE,
            CANCELLED
        }

        /**
         * Another thread sets this to CANCELLED to stop open between chunks.
         */
        public volatile AbortReason abortReason = AbortReason.NONE;
        /**
         * When the file was last written, in milliseconds since 1970.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * True until open reads a file that is not empty.
         */
        private boolean empty = true;
        private volatile boolean error;
        private volatile boolean reading;
        private volatile boolean writing;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; hasError() tells whether it was cut short or does not hold a playlist.
         */
        public void open(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                // A missing file throws rather than setting the error flag; error covers only a
                // cancelled read or bad JSON.
                throw new FileNotFoundException(file.getPath());
            }
            reading = true;
            try (InputStream in = new FileInputStream(file)) {
                // Taken before reading, so timestamp is the write time of the content being read.
                timestamp = file.lastModified();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked once per 8 KB chunk; a cancel sets error and leaves playlist as it
                    // was.
                    if (isCancelled()) {
                        error = true;
                        return;
                    }
                    content.write(buffer, 0, n);
                }
                // An empty file is not an error: empty is set and nothing is parsed, so read then
                // throws unless the constructor was given a playlist.
                empty = content.size() == 0;
                if (!empty) {
                    playlist = fromJson(new JSONObject(content.toString("UTF-8")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                error = true;
            } finally {
                reading = false;
            }
        }

        /**
         * The playlist that open() read.
         */
        public Playlist read(Context context) throws IOException {
            // The context is not used; the playlist comes from open or the constructor.
            if (playlist == null) {
                throw new IOException("No playlist has been read");
            }
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            writing = true;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON failures are rethrown as IOException, so callers handle one exception type.
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        public boolean isEmpty() {
            return empty;
        }

        public boolean hasError() {
            return error;
        }

        public boolean isCancelled() {
            return abortReason == AbortReason.CANCELLED;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // org.json drops a key whose value is null, so a null className is absent from the
            // file; fromJson reads it with optString for that reason.
            JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("className", playlist.className)
                    .put("source", playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("playerState", playlist.playerState.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("files", new JSONArray(Arrays.asList(playlist.files)))
                    .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                    .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                    .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
            JSONArray order = new JSONArray();
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                // order[i] is stored by position next to item i, one entry per item.
                order.put(playlist.order[i]);
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("asset", item.isAsset())
                        .put("streamInfo", item.streamInfo.name()));
            }
            return json.put("order", order).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                AudioItem item = new AudioItem(itemJson.getString("uri"), itemJson.getString("title"),
                        itemJson.getBoolean("asset"), AudioItem.StreamInfo.valueOf(itemJson.getString("streamInfo")));
                item.description = itemJson.getString("description");
                item.artist = itemJson.getString("artist");
                item.album = itemJson.getString("album");
                item.year = itemJson.getString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.getString("name"), json.getString("folder"),
                    json.optString("className", null), Source.valueOf(json.getString("source")),
                    strings(json.getJSONArray("files")), strings(json.getJSONArray("titles")),
                    strings(json.getJSONArray("descriptions")), strings(json.getJSONArray("trackTypes")), items);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            JSONArray order = json.getJSONArray("order");
            // A saved order of another length is ignored, and the identity order from the
            // constructor stays.
            if (order.length() == items.size()) {
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            // Goes through setCurrentIndex, so a saved index out of range leaves no current track.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }
}
