/*
 * Keeps per-track state in a HashMap keyed by URI. Writes go through item(), which creates an
 * entry on first use. Reads go through getItem, which hands back a fresh empty CacheItem without
 * storing it. A status change reaches the single listener only when the value really differs. One
 * byte layout serves both the private file handled by AudioCacheSaver and AudioCacheLoader and the
 * Parcelable form in their intents, so the field order in write and read must stay in step.
 */
package com.ixnerio.pavdharia;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixnerio.pavdharia.CacheItem.CacheStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache: a map from a track's URI to its CacheItem, with the folder it downloads into.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /** A cache that holds nothing; the service replaces it with a new one when it starts. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the exact URI string, so two spellings of one address are two entries.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private String cachePath;
    private CacheListener listener;

    public AudioCacheMap()
    {
        // The app's folder on external storage, where Android puts its external cache.
        cachePath = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixnerio.pavdharia/cache/audio").getPath();
    }

    /**
     * Get-or-create: every setter passes through here, so setting any field of an unknown URI adds
     * it, and hasItem then reports it.
     */
    private CacheItem item(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // The fallback is not stored, so an unknown URI reads as status NONE, progress 0, path ""
        // and not downloaded, while hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public String getCachePath()
    {
        return cachePath;
    }

    @Override
    public void setListener(CacheListener cacheListener)
    {
        listener = cacheListener;
    }

    @Override
    public void setProgress(String fromUri, int progress)
    {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressWithStatus(String fromUri, int progress, CacheStatus status)
    {
        // Progress is set before status, so a listener fired by the status change already sees the
        // new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheStatus itemStatus)
    {
        CacheItem item = item(fromUri);
        // Setting the same status again does nothing and sends no event; with no listener set, a
        // change is silent.
        if (item.status != itemStatus)
        {
            item.status = itemStatus;
            if (listener != null)
                listener.onStatusChanged(fromUri, itemStatus);
        }
    }

    @Override
    public CacheStatus getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    @Override
    public void setFilePath(String fromUri, String filePath)
    {
        item(fromUri).filePath = filePath;
    }

    @Override
    public String getFilePath(String fromUri)
    {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(String fromUri)
    {
        String path = getFilePath(fromUri);
        // The default empty path gives "" instead of a name.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    @Override
    public String makeFilePath(String fromUri)
    {
        // The URI's hash keeps two files of the same name apart; the name keeps the extension.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cachePath, Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded)
    {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean isDownloaded(String fromUri)
    {
        return getItem(fromUri).downloaded;
    }

    /** Writes the folder and every item, as AudioCacheSaver keeps them in the cache file. */
    void write(DataOutputStream output) throws IOException
    {
        // writeUTF takes at most 65535 encoded bytes per string; a longer path or URI makes write
        // throw a UTFDataFormatException.
        output.writeUTF(cachePath);
        output.writeInt(items.size());
        // Each entry is written as URI, status name, progress, file path and downloaded flag, the
        // order read consumes them in.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            output.writeUTF(entry.getKey());
            output.writeUTF(item.status.name());
            output.writeInt(item.progress);
            output.writeUTF(item.filePath);
            output.writeBoolean(item.downloaded);
        }
    }

    /** Reads back what write wrote. */
    static AudioCacheMap read(DataInputStream input) throws IOException
    {
        AudioCacheMap cache = new AudioCacheMap();
        // The saved folder replaces the one the constructor computed.
        cache.cachePath = input.readUTF();
        // The count written first drives the loop; zero or a negative count yields an empty map.
        for (int count = input.readInt(); count > 0; count--)
        {
            // A URI repeated in the stream merges into one item, with later fields overwriting
            // earlier ones.
            CacheItem item = cache.item(input.readUTF());
            try
            {
                item.status = CacheStatus.valueOf(input.readUTF());
            }
            catch (IllegalArgumentException e)
            {
                // Turned into an IOException so the loader answers ERROR; the parcel path rethrows
                // it unchecked.
                throw new IOException(e);
            }
            // No download outlives the service that saved this; left QUEUED, a track could only
            // be removed from a queue that no longer holds it.
            if ((item.status == CacheStatus.QUEUED) || (item.status == CacheStatus.DOWNLOADING))
                item.status = CacheStatus.CANCELLED;
            item.progress = input.readInt();
            item.filePath = input.readUTF();
            item.downloaded = input.readBoolean();
        }
        return cache;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The parcel carries the same bytes as the cache file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            write(new DataOutputStream(bytes));
        }
        catch (IOException e)
        {
            // An IOException here can only come from write itself, such as an over-long string,
            // and is rethrown unchecked because writeToParcel declares no checked exceptions.
            throw new IllegalStateException(e);
        }
        // Sent as one length-prefixed byte array so that createFromParcel can take it back whole
        // with createByteArray.
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
            new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            try
            {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
