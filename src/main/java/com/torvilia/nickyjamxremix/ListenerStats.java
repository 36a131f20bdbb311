package com.torvilia.nickyjamxremix;

/**
 * A live stream's listener figures, as its SHOUTcast status page (7.html) gives them.
 */
final class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream's source is connected. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String streamTitle;

    /** The arguments come in the order of the 7.html fields. */
    ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The one empty instance; screens compare with it by reference. */
    static ListenerStats empty() {
        return EMPTY;
    }

    /** The song now playing on the stream, "" when none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
