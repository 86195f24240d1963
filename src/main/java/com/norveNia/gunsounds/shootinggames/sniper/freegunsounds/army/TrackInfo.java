package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

/**
 * What a track's ID3 tag says. A frame the tag lacks leaves its field empty.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
