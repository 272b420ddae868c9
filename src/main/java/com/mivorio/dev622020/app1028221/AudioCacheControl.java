/*
 * Gives a bound client read access to cache items by key, ways to start or delete downloads,
 * setters for a single item's fields, and one listener slot for status changes. In the tests each
 * cacheKey is the same string that download intents carry as FROM_URI.
 */
package com.mivorio.dev622020.app1028221;

import android.app.PendingIntent;

/**
 * What a client that binds to AudioCacheService can ask of it.
 */
public interface AudioCacheControl {
    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    boolean isCached(String cacheKey);

    String getFileName(String cacheKey);

    String getCachePath(String cacheKey);

    boolean hasItem(String cacheKey);

    CacheItem getItem(String cacheKey);

    boolean download(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String cacheKey);

    boolean downloadDefault(String cacheKey);

    void setPinned(String cacheKey, boolean pinned);

    void setStatus(String cacheKey, CacheItem.Status status);

    void setItemStatusAt(String cacheKey, int index, CacheItem.Status status);

    void setItemSize(String cacheKey, int size);

    String getCacheDirectory();
}
