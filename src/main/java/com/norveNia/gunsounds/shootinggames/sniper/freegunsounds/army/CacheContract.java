package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheItem.CacheStatus;

/**
 * The audio cache: an entry per track URI with its cached flag, status and file location.
 */
public interface CacheContract {
    /**
     * Told of every status change of an entry.
     */
    interface CacheListener {
        void onCacheChange(String itemKey, CacheStatus status);
    }

    boolean contains(String key);

    boolean isCached(String key);

    CacheStatus getStatus(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getTempPath(String key);

    CacheItem getItem(String key);

    void setListener(CacheListener listener);

    void setProgress(String key, int percent);

    void setStatusWithProgress(String key, int percent, CacheStatus status);

    void setStatus(String key, CacheStatus status);

    void setTempPath(String key, String temppath);

    void setCached(String key, boolean cached);

    String getCacheDirectory();
}
