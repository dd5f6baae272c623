package com.cyralor.ratibalhaddadlengkap;

/**
 * One entry of an AudioCacheMap: where the url's file is stored, its name, its status, whether it
 * is downloaded, its priority and the index that setStatusAt gave it.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public String name = "";
    public Status status = Status.READY;
    public boolean downloaded;
    public int priority;
    public int index;

    /**
     * The item an unknown url gives: no path or name, READY and not downloaded.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.path = path;
        item.name = name;
        item.status = status;
        item.downloaded = downloaded;
        item.priority = priority;
        item.index = index;
        return item;
    }
}
