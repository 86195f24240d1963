package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheItem.CacheStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to its entry. An unknown key reads as the none item;
 * a setter creates the entry. Each track's file lies in the cache folder under its URI's last
 * path segment. The map methods are synchronized because CacheSyncTask changes entries from its
 * background thread.
 */
public class AudioCacheMap implements CacheContract, Parcelable {
    /** Stands for no cache */
    public static final AudioCacheMap NONE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    private CacheListener listener;

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getFilePath(String key) {
        return getCacheDirectory() + "/" + getFileName(key);
    }

    /**
     * The URI's last path segment (the whole URI if it has none), with every character other
     * than letters, digits, '.', '_' and '-' replaced by '_'.
     */
    @Override
    public String getFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        String name = (segment != null) ? segment : key;
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The temp path set for the entry, else the file path with ".tmp".
     */
    @Override
    public String getTempPath(String key) {
        String temppath = getItem(key).tempPath;
        return (temppath.length() > 0) ? temppath : getFilePath(key) + ".tmp";
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.getNone();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String key, int percent) {
        itemFor(key).progress = percent;
    }

    @Override
    public void setStatusWithProgress(String key, int percent, CacheStatus status) {
        CacheItem item = itemFor(key);
        item.progress = percent;
        item.status = status;
        reportChange(key, status);
    }

    @Override
    public void setStatus(String key, CacheStatus status) {
        itemFor(key).status = status;
        reportChange(key, status);
    }

    @Override
    public void setTempPath(String key, String temppath) {
        itemFor(key).tempPath = temppath;
    }

    @Override
    public void setCached(String key, boolean cached) {
        itemFor(key).downloaded = cached;
    }

    /**
     * The "audio" folder in the app's external cache folder, or in its internal one when there
     * is no external storage.
     */
    @Override
    public String getCacheDirectory() {
        Context context = AndromoApplication.getAppContext();
        File base = context.getExternalCacheDir();

        if (base == null) {
            base = context.getCacheDir();
        }

        return new File(base, "audio").getPath();
    }

    /**
     * The entry of the key, created if the map does not hold it.
     */
    private synchronized CacheItem itemFor(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    private void reportChange(String key, CacheStatus status) {
        CacheListener current = listener;

        if (current != null) {
            current.onCacheChange(key, status);
        }
    }

    /**
     * Write the entries for AudioCacheSaver.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.tempPath);
        }
    }

    /**
     * Read a map written by write, for AudioCacheLoader.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();

        for (int i = 0; i < count; i += 1) {
            CacheItem item = map.itemFor(in.readUTF());
            item.downloaded = in.readBoolean();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.tempPath = in.readUTF();
        }

        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The entries travel as write makes them; the listener does not.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
