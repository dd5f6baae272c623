/*
 * Declares the cache operations a bound client can call: checking for and deleting cached files,
 * starting downloads, and reading or setting an entry's status, index, priority, flag, name and
 * path.
 */
package com.cyralor.ratibalhaddadlengkap;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls.
 */
public interface AudioCacheApi
{
    boolean isCached(String url);

    boolean deleteCachedFile(String url);

    boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    boolean downloadFile(String file);

    void setItemStatus(String file, CacheItem.Status status);

    /**
     * The index is the one a CacheItem keeps beside its status.
     */
    void setItemStatusAt(String file, int index, CacheItem.Status status);

    void setItemPriority(String file, int prio);

    void setItemFlag(String file, boolean flag);

    boolean containsItem(String file);

    CacheItem getCacheItem(String file);

    String getItemName(String file);

    String getFilePath(String file);

    String getCacheDirectory();
}
