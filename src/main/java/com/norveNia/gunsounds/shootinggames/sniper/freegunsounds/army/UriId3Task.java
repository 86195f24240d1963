package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tag from the first bytes of a file at a URL and hands it to the callback.
 */
public class UriId3Task extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public UriId3Task(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the tag is read; the connection is dropped after it. A URL that cannot be read counts
     * as having no tag.
     */
    @Override
    protected TrackInfo doInBackground(String... params) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();

            try (InputStream in = connection.getInputStream()) {
                return readId3(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
