package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

/**
 * The figures of a SHOUTcast server's 7.html page. empty() stands for "no stream data".
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 1 while the server has a source, 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String title = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now on the stream, or "" when unknown.
     */
    public String getTitle() {
        return title != null ? title : "";
    }
}
