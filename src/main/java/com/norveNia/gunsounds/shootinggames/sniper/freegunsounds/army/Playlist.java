/*
 * Holds a list of AudioItems with a cursor, and moves that cursor forward or back through a play
 * order chosen by the shuffle and repeat modes. PlaylistExpander gathers tracks from parallel
 * string arrays, fetching .m3u or .pls files in place of playlist entries, and build turns them
 * into a Playlist. PlaylistLoader writes a Playlist as JSON and reads that JSON back; its load
 * must complete before the Playlist(PlaylistLoader, Context) constructor reads it. The shuffle
 * order is a permutation of item indexes, and it is rebuilt whenever its size stops matching the
 * items.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, a shuffle order and the shuffle, repeat and update
 * modes. It is built by PlaylistExpander and written to and read from a JSON file through
 * PlaylistLoader.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum UpdateMode {AUTOMATIC, MANUAL}

    /**
     * MANUAL is a press of next by the user; AUTOMATIC is the end of a track.
     */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    /**
     * Shared by all playlists; it starts null and is created on first need by ensureInitialized
     * under the class lock.
     */
    private static Random random;

    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public String playlistId;
    public String title;
    public String sourceUri;
    public String audioFolder;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    /**
     * Not written by PlaylistLoader.write, so a reloaded playlist starts at Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * The cursor a built playlist starts on, and the fallback when a saved file has no
     * currentIndex; -1 means none.
     */
    public int startIndex = -1;
    /**
     * setCurrentIndex keeps it at -1 or a valid index, and moveNext and movePrevious only assign
     * entries of the play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Rebuilds the playlist a loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        playlistId = json.optString("playlistId", null);
        title = json.optString("title", null);
        sourceUri = json.optString("sourceUri", null);
        audioFolder = json.optString("audioFolder", null);
        ownerClassName = json.optString("ownerClassName", null);
        // valueOf throws IllegalArgumentException for a name that is not a constant, so a file
        // with an unknown mode fails here, not later.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        updateMode = UpdateMode.valueOf(json.optString("updateMode", updateMode.name()));
        startIndex = json.optInt("startIndex", -1);
        JSONArray jsonItems = json.optJSONArray("items");

        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.optJSONObject(i);
            // A missing trackType falls back to ASSET, and a missing uri or title becomes an empty
            // string, not null.
            AudioItem item = new AudioItem(jsonItem.optString("uri"), jsonItem.optString("title"),
                    AudioItem.TrackType.valueOf(jsonItem.optString("trackType", AudioItem.TrackType.ASSET.name())));
            item.artist = jsonItem.optString("artist");
            item.album = jsonItem.optString("album");
            item.year = jsonItem.optString("year");
            item.description = jsonItem.optString("description");
            items.add(item);
        }

        // The order is restored as saved without checking its size; playOrder replaces it with a
        // fresh shuffle if it no longer matches the items.
        JSONArray order = json.optJSONArray("shuffleOrder");

        if (order != null) {
            shuffleOrder = new ArrayList<>();

            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }

        // This runs last because setCurrentIndex checks the index against the item count, which is
        // zero until the items are read. Example: a saved index of 5 with three items becomes -1.
        setCurrentIndex(json.optInt("currentIndex", startIndex));
    }

    /**
     * Must run before random is used, because the field starts null.
     */
    public static void ensureInitialized() {
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /**
     * True when the screen's track types name a playlist file, which must be fetched and expanded.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio231189_track_types)) {
            if (AudioItem.TrackType.PLAYLIST.name().equals(type)) {
                return true;
            }
        }

        return false;
    }

    public int getCount() {
        // items is public and can be set to null, which counts as an empty list here and in every
        // index check built on it.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the cursor.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when no track is current.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same playlist: the same id and owner, whether or not the same object.
     */
    public boolean isSameAs(Playlist other) {
        // ObjectUtils.equal makes two playlists with null ids and null owners count as the same.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId) &&
                ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /**
     * A new random order of all the indexes.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();

        for (int i = 0; i < getCount(); i++) {
            order.add(i);
        }

        // Example: three items might give [2, 0, 1]; an empty list gives an empty order.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The play order: the shuffle order in SHUFFLE mode, else the list's own order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one made before items were added or removed, is replaced; this
            // changes shuffleOrder itself, so later calls see the new order.
            if (shuffleOrder == null || shuffleOrder.size() != getCount()) {
                shuffle();
            }

            return shuffleOrder;
        }

        // In SEQUENTIAL mode the order is 0 to count-1, built anew on each call and never stored.
        List<Integer> order = new ArrayList<>();

        for (int i = 0; i < getCount(); i++) {
            order.add(i);
        }

        return order;
    }

    /**
     * Moves the cursor to the next track in play order. At the end of a track ONE_TRACK keeps the
     * track; past the last track only ALL_TRACKS wraps to the first. Returns false when the cursor
     * did not move on to a track.
     */
    public boolean moveNext(AdvanceMode advanceMode) {
        if (getCount() == 0) {
            return false;
        }

        // Only the end of a track repeats it, and only when a track is current; a manual next in
        // ONE_TRACK still moves on.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }

        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position is 0 and the first track in play
        // order is chosen. Example: order [2, 0, 1] and cursor 0 give position 2, so the next
        // track is 1.
        int position = order.indexOf(currentIndex) + 1;

        // Example: order [2, 0, 1] and cursor 1 give position 3. OFF or ONE_TRACK then returns
        // false with the cursor still on 1, and ALL_TRACKS wraps to 2.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }

            position = 0;
        }

        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order; before the first only ALL_TRACKS wraps
     * to the last.
     */
    public boolean movePrevious() {
        if (getCount() == 0) {
            return false;
        }

        List<Integer> order = playOrder();
        // With no current track indexOf gives -1 and position -2, which the branch below sends to
        // the last track in any repeat mode.
        int position = order.indexOf(currentIndex) - 1;

        if (position < 0) {
            // Example: order [0, 1, 2] and cursor 0 give position -1. OFF or ONE_TRACK returns
            // false with the cursor unchanged, and ALL_TRACKS wraps to 2.
            if (currentIndex != -1 && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }

            position = order.size() - 1;
        }

        currentIndex = order.get(position);
        return true;
    }

    /**
     * Reads a playlist file written by write, or writes one playlist.
     */
    public static class PlaylistLoader {
        public enum LoadState {PENDING, RUNNING, COMPLETED, FAILED, CANCELLED}

        /**
         * volatile, so a state set on another thread is seen by the read loop in load.
         */
        volatile LoadState state = LoadState.PENDING;
        long timestamp;
        /**
         * Set only when load completes; the Playlist constructor reads it, so it stays null after
         * a failed or cancelled load.
         */
        private JSONObject json;
        /**
         * Null for a loader made by the no-argument constructor, which can only load; write reads
         * this playlist.
         */
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file from the app's private storage. A missing file throws
         * FileNotFoundException, an unreadable one IOException with the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];

                // Cancellation is checked after each read, so a cancelled load stops within one
                // 8192-byte buffer.
                for (int n; (n = in.read(buffer)) != -1 && ! isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }

                // A cancelled load returns without an exception, leaving json unset and the state
                // CANCELLED.
                if (isCancelled()) {
                    return;
                }

                // Text that is not JSON, or has no numeric timestamp, throws JSONException, which
                // is rethrown below as an IOException.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoadState.COMPLETED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file also sets FAILED
                // here.
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the time of writing.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The timestamp is required: load reads it with getLong, which throws when it is
                // absent.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("sourceUri", playlist.sourceUri);
                json.put("audioFolder", playlist.audioFolder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("updateMode", playlist.updateMode.name());
                json.put("startIndex", playlist.startIndex);
                // The raw cursor is saved; the constructor checks it against the item count when
                // it is read back.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray jsonItems = new JSONArray();

                for (AudioItem item : playlist.items) {
                    jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("trackType", item.trackType.name()));
                }

                json.put("items", jsonItems);

                if (playlist.shuffleOrder != null) {
                    // Written only when an order exists, so on reading a missing key leaves
                    // shuffleOrder null.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }

                // Only the JSON bytes are written, with no length or framing, so load reads the
                // whole file as one document.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays. expand fetches each playlist-file entry (.m3u or
     * .pls) and puts its entries in its place; setTracks takes the arrays as they are.
     */
    public static class PlaylistExpander {
        public enum ExpandState {PENDING, RUNNING, EXPANDED, CANCELLED}

        /**
         * volatile, so a cancel called on another thread is seen by the loops in expand and
         * readPlaylistFile.
         */
        volatile ExpandState expandState = ExpandState.PENDING;
        String playlistId;
        String title;
        String audioFolder;
        String ownerClassName;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        List<Integer> shuffleOrder;
        int startIndex = -1;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();

            // The four arrays are parallel: each must be at least as long as files, and each type
            // must name a TrackType constant, or valueOf throws.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
        }

        /**
         * Like setTracks, with each playlist-file entry fetched and replaced by its entries. A file
         * that cannot be fetched adds nothing. Cancelling stops between entries.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expandState = ExpandState.RUNNING;
            items.clear();

            // Cancellation is checked between entries; the fetch of a playlist file already
            // running also checks it once per line.
            for (int i = 0; i < files.length && ! isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);

                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        readPlaylistFile(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        // readPlaylistFile adds its items only after reading the whole file, so a
                        // fetch that fails part way adds none of that file's entries.
                        e.printStackTrace();
                    }
                } else {
                    items.add(newItem(files[i], titles[i], descriptions[i], type));
                }
            }

            // A cancelled expand stays CANCELLED but keeps the items gathered so far, which build
            // still uses.
            if (! isCancelled()) {
                expandState = ExpandState.EXPANDED;
            }

            return this;
        }

        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.audioFolder = audioFolder;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.updateMode = updateMode;
            playlist.startIndex = startIndex;
            // Copied, so a later setTracks or expand on this expander does not change the built
            // playlist.
            playlist.items = new ArrayList<>(items);

            // A preset order is kept only if its size matches the items. Otherwise SHUFFLE mode
            // gets a fresh shuffle and SEQUENTIAL gets none.
            if (shuffleOrder != null && shuffleOrder.size() == items.size()) {
                playlist.shuffleOrder = new ArrayList<>(shuffleOrder);
            } else if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            // This runs after the items are set, so startIndex is checked against the real count;
            // an index out of range leaves no current track.
            playlist.setCurrentIndex(startIndex);
            return playlist;
        }

        private static AudioItem newItem(String uri, String title, String description, AudioItem.TrackType type) {
            AudioItem item = new AudioItem(uri, title, type);
            item.description = description;
            return item;
        }

        /**
         * An .m3u lists one URL a line, with "#EXTINF:length,title" before it; a .pls has
         * FileN= and TitleN= keys. Entries that name an audio file are URL tracks, the others
         * live streams.
         */
        private void readPlaylistFile(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            List<String> uris = new ArrayList<>();
            List<String> titles = new ArrayList<>();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String entryTitle = null;

                // A cancelled read stops here, but the entries already parsed are still added by
                // the loop after it.
                for (String line; (line = reader.readLine()) != null && ! isCancelled(); ) {
                    line = line.trim();
                    String lower = line.toLowerCase(Locale.US);

                    if (lower.startsWith("#extinf:")) {
                        // Example: "#EXTINF:123,Song A" keeps "Song A" for the next URL line. A
                        // line with no comma keeps the whole line, since indexOf gives -1 and
                        // substring starts at 0.
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (lower.matches("file\\d+=.*")) {
                        // Example: "File1=a.mp3" adds "a.mp3" with no title yet, which a later
                        // TitleN line can fill in.
                        uris.add(line.substring(line.indexOf('=') + 1).trim());
                        titles.add(null);
                    } else if (lower.matches("title\\d+=.*") && ! titles.isEmpty()) {
                        // TitleN sets the title of the last file read, whatever its number; a
                        // title before any file is dropped by the isEmpty check.
                        titles.set(titles.size() - 1, line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.length() > 0 && ! line.startsWith("#") && ! line.startsWith("[") &&
                            ! line.matches("[A-Za-z]+\\d*=.*")) {
                        // Any other non-blank line that is not a comment, a section such as
                        // [playlist] or a key line such as Version=2 counts as an m3u URL, and it
                        // takes the pending EXTINF title.
                        uris.add(line);
                        titles.add(entryTitle);
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }

            for (int i = 0; i < uris.size(); i++) {
                String uri = uris.get(i);
                // The extension is matched at the end of the path, before any query or fragment.
                // Example: "a.MP3?x=1" is an audio file, while "stream" is a live stream.
                boolean audioFile = uri.toLowerCase(Locale.US).matches(".*\\.(mp3|ogg|aac|m4a|wav)([?#].*)?");
                // An entry with no title, or an empty one, takes the title of the playlist-file
                // entry it replaces.
                String entryTitle = titles.get(i) != null && titles.get(i).length() > 0 ? titles.get(i) : title;
                items.add(newItem(uri, entryTitle, description,
                        audioFile ? AudioItem.TrackType.URL : AudioItem.TrackType.LIVE_STREAM));
            }
        }
    }
}
