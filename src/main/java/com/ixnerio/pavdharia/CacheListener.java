package com.ixnerio.pavdharia;

import com.ixnerio.pavdharia.CacheItem.CacheStatus;

/**
 * Told when a cached track's status changes.
 */
public interface CacheListener
{
    /**
     * AudioCacheMap calls this only on an actual change, not when the same status is set again.
     */
    void onStatusChanged(String fromUri, CacheStatus status);
}
