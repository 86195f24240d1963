package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.content.Context;

/**
 * Playback settings; this app has no settings screen, so tracks are always streamed.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
