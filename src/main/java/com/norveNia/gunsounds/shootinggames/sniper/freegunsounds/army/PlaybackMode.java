package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

/**
 * How URL tracks are played: streamed from the network.
 */
public enum PlaybackMode {
    STREAM
}
