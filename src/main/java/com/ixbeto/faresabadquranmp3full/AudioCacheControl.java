/*
 * Contract a bound client uses to start and queue downloads, and to read or change cache items by
 * key. The StatusListener hears each status change as it is set.
 */
package com.ixbeto.faresabadquranmp3full;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheControl {

    /**
     * Hears each status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent intent);

    boolean enqueueDownload(String url);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCacheDirectory();

    String getItemPath(String key);

    String getTempPath(String key);

    void setItemProgress(String key, int prog);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgressStatus(String key, int prog, CacheItem.Status status);

    void setItemFlag(String key, boolean value);
}
