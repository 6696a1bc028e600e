package com.beldavan.ringthonenokiajadul.terlengkap;

/**
 * A live stream's status, as its server's status page tells it.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while the server is streaming, 0 otherwise.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                   int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one empty instance, which callers compare with by identity: no status is known.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public boolean hasMetadata() {
        return this != EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the status line of the page: current listeners, stream status, peak listeners, max
     * listeners, unique listeners, bitrate, song title (which may hold commas).
     */
    static StreamMetadata parse(String page) {
        String line = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status line: " + line);
        }
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++) {
            numbers[i] = Integer.parseInt(fields[i].trim());
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}
