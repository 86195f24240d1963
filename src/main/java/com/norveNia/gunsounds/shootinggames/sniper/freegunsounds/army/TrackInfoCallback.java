package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

/**
 * Receives the result of an ID3 lookup on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * trackInfo is null when the file has no tag or could not be read.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
