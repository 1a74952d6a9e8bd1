package com.valvotia.blackpinksong;

import android.support.annotation.NonNull;

/**
 * One entry of an AudioCacheMap: the state of a track's download, keyed by its URL in the map.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True when the file at filename holds the whole download.
     */
    public boolean downloaded;

    /**
     * Never null; a new item starts at NONE.
     */
    @NonNull
    public ItemStatus status = ItemStatus.NONE;

    /**
     * Full path of the cache file, "" until a download is queued.
     */
    @NonNull
    public String filename = "";

    public int progress;

    public int playCount;

    /**
     * A fresh item, used wherever no stored item exists, so callers need no null checks.
     */
    @NonNull
    public static CacheItem empty() {
        // A new object on every call, so changing one empty item never changes another.
        return new CacheItem();
    }
}
