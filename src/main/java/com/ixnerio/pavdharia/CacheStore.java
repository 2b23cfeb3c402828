package com.ixnerio.pavdharia;

import com.ixnerio.pavdharia.CacheItem.CacheStatus;

/**
 * The audio cache: for each track's URI, its download status, saved position and file.
 */
public interface CacheStore
{
    /**
     * AudioCacheMap returns an empty item for an unknown URI rather than null, and does not store
     * it.
     */
    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    /** The folder the downloads go into. */
    String getCachePath();

    void setListener(CacheListener cacheListener);

    void setProgress(String fromUri, int progress);

    void setProgressWithStatus(String fromUri, int progress, CacheStatus status);

    void setStatus(String fromUri, CacheStatus itemStatus);

    CacheStatus getStatus(String fromUri);

    void setFilePath(String fromUri, String filePath);

    String getFilePath(String fromUri);

    /**
     * AudioCacheMap gives the last part of the stored path, or "" when there is none.
     */
    String getFileName(String fromUri);

    /** The path a download of this URI goes to. */
    String makeFilePath(String fromUri);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean isDownloaded(String fromUri);
}
