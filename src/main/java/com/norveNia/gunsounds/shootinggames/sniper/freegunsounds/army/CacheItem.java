package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

/**
 * The cache's entry for one track.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem NONE = new CacheItem();

    /** Whether the track's file is in the cache folder */
    public boolean downloaded;

    public CacheStatus status = CacheStatus.NONE;

    /** Download progress in percent */
    public int progress;

    /** The file a running download writes to, "" if none was set */
    public String tempPath = "";

    /**
     * The entry read for a key the cache does not hold.
     */
    public static CacheItem getNone() {
        return NONE;
    }
}
