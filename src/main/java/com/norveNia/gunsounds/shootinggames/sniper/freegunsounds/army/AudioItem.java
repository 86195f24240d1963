package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file, a file at a URL or a live stream. The uri is relative
 * to the playlist's audio folder for assets.
 */
public class AudioItem implements Parcelable {
    /**
     * The names are the values of the track types array. PLAYLIST marks an .m3u or .pls file
     * that the expander replaces by its entries.
     */
    public enum TrackType {
        ASSET, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", TrackType.ASSET);

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String uri = "";
    public TrackType trackType = TrackType.ASSET;

    public AudioItem(String uri, String title, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return hasUrl() && ! trackType.isLiveStream();
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://a/b/" and "http://a/b" match.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri != null ? uri.trim() : "";

        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null &&
                normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
