package com.ixnerio.pavdharia;

/**
 * One track of the cache: its status, saved position, file path and whether it is downloaded.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        /**
         * Stored by name in the cache file; adding a constant is harmless, renaming one makes old
         * files unreadable.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    CacheStatus status = CacheStatus.NONE;
    int         progress;
    /**
     * Empty rather than null, so getFileName and write can use it as is.
     */
    String      filePath = "";
    boolean     downloaded;

    /** An item for a track the cache doesn't hold. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    public CacheStatus getStatus()
    {
        return status;
    }

    /** The saved play position, in milliseconds. */
    public int getProgress()
    {
        return progress;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public boolean isDownloaded()
    {
        return downloaded;
    }
}
