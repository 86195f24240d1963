package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's SHOUTcast server for its 7.html stats page. The page's text is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle", and the
 * title may itself hold commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * Receives the stream's figures on the main thread. After an error, onResultLoaded follows
     * with StreamMetadata.empty() so the track info can still be shown.
     */
    public interface AudioCallback {
        void onResultLoaded(StreamMetadata result);

        /**
         * errorCode is -1 when the server cannot be reached and -3 when its page cannot be read.
         */
        void onErrorStatus(String uri, int errorCode);
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final AudioCallback callback;
    private String uri;
    private int errorCode;

    public ShoutcastInfoTask(AudioCallback callback) {
        this.callback = callback;
    }

    /**
     * The page is asked as a browser asks it: such servers answer 7.html only to a browser's
     * User-Agent. Null when it fails, with errorCode set.
     */
    @Override
    protected StreamMetadata doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        errorCode = -1;

        try {
            URL streamUrl = new URL(uri);
            connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Mobile");
            int responseCode = connection.getResponseCode();
            errorCode = -3;

            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            ByteArrayOutputStream page = new ByteArrayOutputStream();

            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;

                while ((count = in.read(buffer)) > 0) {
                    page.write(buffer, 0, count);
                }
            }

            return parse(page.toString(StandardCharsets.ISO_8859_1.name()));
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Example: the body text "1,1,7,100,1,128,Band - Song". Null when fewer than seven figures
     * are found.
     */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
        String[] figures = text.split(",", 7);

        if (figures.length < 7) {
            return null;
        }

        StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(figures[0].trim());
        metadata.status = Integer.parseInt(figures[1].trim());
        metadata.peakListeners = Integer.parseInt(figures[2].trim());
        metadata.maxListeners = Integer.parseInt(figures[3].trim());
        metadata.uniqueListeners = Integer.parseInt(figures[4].trim());
        metadata.bitrate = Integer.parseInt(figures[5].trim());
        metadata.title = figures[6];
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result != null) {
            callback.onResultLoaded(result);
        } else {
            callback.onErrorStatus(uri, errorCode);
            callback.onResultLoaded(StreamMetadata.empty());
        }
    }
}
