package com.cyralor.ratibalhaddadlengkap;

/**
 * Told each time an AudioCacheMap entry's status is set.
 */
public interface StatusListener
{
    void onStatusChanged(String file, CacheItem.Status status);
}
