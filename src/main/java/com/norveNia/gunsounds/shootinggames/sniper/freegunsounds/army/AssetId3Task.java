package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of an asset opened with AssetManager.openFd and hands it to the callback.
 */
public class AssetId3Task extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetId3Task(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * The stream closes the descriptor. An unreadable asset counts as having no tag.
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        try (InputStream in = params[0].createInputStream()) {
            return readId3(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
