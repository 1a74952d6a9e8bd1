package com.valvotia.blackpinksong;

import android.support.annotation.NonNull;

/**
 * What the audio cache offers its listeners.
 */
public interface AudioCacheApi {

    /**
     * Told each time an item of a cache map changes status.
     */
    interface AudioCacheListener {
        /**
         * Called only when the new status differs from the item's previous one.
         */
        void onStatusChanged(@NonNull String fromUri, @NonNull CacheItem.ItemStatus status);
    }
}
